package com.ixlerel.dev6716.app753457;

/**
 * Fills the owner's track info fields, replacing dialog 3 with dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    TrackInfoLoadedCallback(final Audioplayer_1590204573_f815069fd4 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Clearing first keeps values from a previous track from leaking into fields this method
        // does not set.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoDetails = trackInfo.details;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoDetails = "";
        }
        outer.infoExtra = "";
        outer.infoPath = item.path;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.refreshUi();
        outer.showDialog(2);
    }

    final Audioplayer_1590204573_f815069fd4 outer;
    private final AudioItem item;
}
