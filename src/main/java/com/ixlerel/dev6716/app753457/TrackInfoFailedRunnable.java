/*
 * Removes dialog 3 from the owning activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlerel.dev6716.app753457;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(final Audioplayer_1590204568_246cfa4089 outer) {
        this.outer = outer;
    }

    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer_1590204568_246cfa4089 outer;
}
