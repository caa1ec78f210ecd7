package com.ixlerel.dev6716.app753457;

/**
 * Shows the info dialog with only the title and path and blank other fields. Unlike
 * TrackInfoLoadedCallback, refreshUi runs before the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {

    ShowTrackInfoRunnable(final Audioplayer_1590204573_f815069fd4 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshUi();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoDetails = "";
        outer.infoExtra = "";
        outer.infoPath = item.path;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    private final Audioplayer_1590204573_f815069fd4 outer;
    private final AudioItem item;
}
