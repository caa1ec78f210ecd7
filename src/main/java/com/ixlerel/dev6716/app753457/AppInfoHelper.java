/*
 * Reads the application's name in two steps: getAppNameId takes the label's string resource id
 * from the application info, and getAppName turns that id into text.
 */
package com.ixlerel.dev6716.app753457;

import android.content.Context;

/**
 * The application's name, from the label in its manifest.
 */
public final class AppInfoHelper {

	private AppInfoHelper() {
	}

	/**
	 * The string resource id of the application's label.
	 */
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The application's name, from the id getAppNameId returned.
	 */
	public static String getAppName(Context context, int id) {
		return context.getString(id);
	}
}
