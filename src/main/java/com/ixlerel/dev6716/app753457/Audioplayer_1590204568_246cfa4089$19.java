package com.ixlerel.dev6716.app753457;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1590204568_246cfa4089$19 implements Runnable {
	
	final com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089 this$0;
	
	Audioplayer_1590204568_246cfa4089$19(com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089 audioplayer1590204568246cfa4089) {
		this$0 = audioplayer1590204568246cfa4089;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
    	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
