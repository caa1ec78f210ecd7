/*
 * Forwards the outcome of a single fetch to the activity. A loaded result is handed to
 * onTrackInfoFetched with the captured item. An error of type -3 or -1 stores its message in the
 * owner's lastBadHtml field, and other errors are dropped.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Listener for one item's fetch. A result goes to onTrackInfoFetched together with the item
 * captured when the listener was created.
 */
final class Audioplayer_1590204571_2e9b932fbb_FetchListener implements StreamMetadataTask.FetchListener {
   /**
    * The owner is typed as Audioplayer_1590204568_246cfa4089, so this listener writes into that
    * activity's fields and calls its methods.
    */
   final Audioplayer_1590204568_246cfa4089 owner;
   final AudioItem item;

   Audioplayer_1590204571_2e9b932fbb_FetchListener(Audioplayer_1590204568_246cfa4089 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onAudioLoaded(FetchResult result) {
      this.owner.onTrackInfoFetched(this.item, result);
   }

   @Override
   public final void onAudioError(String message, int code) {
      // Only codes -3 and -1 keep the reported text.
      if (code == -3 || code == -1) {
         this.owner.lastBadHtml = message;
      }
   }
}
