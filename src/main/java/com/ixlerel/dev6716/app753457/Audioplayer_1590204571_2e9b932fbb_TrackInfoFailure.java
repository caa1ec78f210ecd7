/*
 * Runnable for a failed track-info request. It removes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast over the owner activity.
 */
package com.ixlerel.dev6716.app753457;

import android.widget.Toast;

final class Audioplayer_1590204571_2e9b932fbb_TrackInfoFailure implements Runnable {
   final Audioplayer_1590204568_246cfa4089 owner;

   Audioplayer_1590204571_2e9b932fbb_TrackInfoFailure(Audioplayer_1590204568_246cfa4089 activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
