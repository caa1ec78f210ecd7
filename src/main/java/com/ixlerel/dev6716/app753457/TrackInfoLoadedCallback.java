/*
 * Fills the owner's track-info fields from a fetched TrackInfo plus the item's title and
 * description, rebuilds the now-playing text, then swaps dialog 3 for dialog 2.
 */
package com.ixlerel.dev6716.app753457;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    TrackInfoLoadedCallback(final Audioplayer_1590204568_246cfa4089 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoFields();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year blank, so the dialog still opens with
        // title and description.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.buildNowPlayingText();
        outer.showingTrackInfo = true;
        // Runs after every field is assigned, unlike ShowTrackInfoRunnable, where it runs before
        // the fields are filled.
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }

    final Audioplayer_1590204568_246cfa4089 outer;
    private final AudioItem item;
}
