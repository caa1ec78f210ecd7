/*
 * Opens dialog 2 for the captured item when there is no TrackInfo. After removing dialog 3 and
 * clearing the fields, it refreshes the views. It then writes the item's title and description,
 * puts empty strings in the other four fields and builds the now-playing text.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Fallback that shows dialog 2 for the item with only its title and description; the other fields
 * are left empty.
 */
final class Audioplayer_1590204571_2e9b932fbb_TrackInfoFallback implements Runnable {
   final Audioplayer_1590204568_246cfa4089 owner;
   final AudioItem item;

   Audioplayer_1590204571_2e9b932fbb_TrackInfoFallback(Audioplayer_1590204568_246cfa4089 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfoFields();
      // Called before the fields are set and before showingTrackInfo becomes true, which is the
      // reverse of the order used in the callback.
      this.owner.updateTrackInfoViews();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // Built after every field is assigned, so the text uses the item's title and description
      // with empty artist, album and year.
      this.owner.buildNowPlayingText();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
