package com.ixlerel.dev6716.app753457;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network: the build has no ad library, so no ad is ever loaded or shown.
 * The screen's calls stay as they are and the ad container is hidden.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/**
	 * Hides the ad container; there is no ad to put in it.
	 */
	public static void loadNativeAd(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	/**
	 * Does nothing: there is no ad session to reset.
	 */
	public static void resetSession() {
	}
}
