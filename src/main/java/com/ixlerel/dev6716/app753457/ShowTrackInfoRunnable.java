package com.ixlerel.dev6716.app753457;

/**
 * Shows the info dialog with only the title and description and blank other fields. Unlike
 * TrackInfoLoadedCallback, updateTrackInfoViews runs before the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {

    ShowTrackInfoRunnable(final Audioplayer_1590204568_246cfa4089 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoFields();
        outer.updateTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.buildNowPlayingText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audioplayer_1590204568_246cfa4089 outer;
    private final AudioItem item;
}
