package com.ixlerel.dev6716.app753457;

/**
 * Fallback that shows dialog 2 for the item with only its path and description; the other fields
 * are left empty.
 */
final class Audioplayer_1590204571_2e9b932fbb$18 implements Runnable {
   final Audioplayer_1590204571_2e9b932fbb owner;
   final AudioItem item;

   Audioplayer_1590204571_2e9b932fbb$18(Audioplayer_1590204571_2e9b932fbb activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audioplayer_1590204571_2e9b932fbb.clearTrackInfoState(this.owner);
      // Called before the fields are set and before showingTrackInfo becomes true, which is the
      // reverse of the order used in the callback.
      Audioplayer_1590204571_2e9b932fbb.updateTrackInfoDisplay(this.owner);
      this.owner.trackInfoPath = this.item.path;
      this.owner.trackInfoTitle = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audioplayer_1590204571_2e9b932fbb.refreshTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
