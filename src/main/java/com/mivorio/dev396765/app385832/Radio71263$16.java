/*
 * Fills the Radio71263 track fields from the item and its loaded metadata, then swaps dialog 3 for
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71263$16 implements MetadataCallback {
   final Radio71263 radio;
   final AudioItem item;

   Radio71263$16(Radio71263 r, AudioItem item) {
      this.radio = r;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.radio.removeDialog(3);
      Radio71263.access$5200(this.radio);
      this.radio.trackTitle = this.item.title;
      // Null metadata blanks artist, album and year, so values from a previous track are never
      // shown.
      if(metadata != null) {
         this.radio.trackArtist = metadata.artist;
         this.radio.trackAlbum = metadata.album;
         this.radio.trackYear = metadata.year;
      } else {
         this.radio.trackArtist = "";
         this.radio.trackAlbum = "";
         this.radio.trackYear = "";
      }

      this.radio.trackShoutcast = "";
      // Title and description always come from the AudioItem, never from the metadata.
      this.radio.trackDescription = this.item.description;
      Radio71263.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio71263.access$5400(this.radio);
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
