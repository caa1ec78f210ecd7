/*
 * A broadcast receiver whose onReceive is empty, so every delivered intent is ignored.
 */
package com.ixlerel.dev6716.app753457;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
