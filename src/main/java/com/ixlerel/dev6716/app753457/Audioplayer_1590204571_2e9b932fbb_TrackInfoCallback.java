/*
 * Receives the TrackInfo for the captured item and writes its title, artist, album, year,
 * shoutcast and description into the owner. It then rebuilds the now-playing text and sets
 * showingTrackInfo. Finally it refreshes the views and opens dialog 2 after removing dialog 3.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Fills the track info fields for one item and swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1590204571_2e9b932fbb_TrackInfoCallback implements TrackInfoCallback {
   final Audioplayer_1590204568_246cfa4089 owner;
   final AudioItem item;

   Audioplayer_1590204571_2e9b932fbb_TrackInfoCallback(Audioplayer_1590204568_246cfa4089 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      // The fields are assigned after this call, so whatever it resets is then replaced with this
      // item's values.
      this.owner.clearTrackInfoFields();
      this.owner.trackInfoTitle = this.item.title;
      // With info null the dialog still opens, showing empty artist, album and year instead of
      // failing.
      if (info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.buildNowPlayingText();
      // The flag is set before updateTrackInfoViews runs, so the view refresh already sees it as
      // true.
      this.owner.showingTrackInfo = true;
      this.owner.updateTrackInfoViews();
      this.owner.showDialog(2);
   }
}
