/*
 * Metadata callback that fills the track-info fields of a Radio71336 from an AudioItem and the
 * loaded metadata, then removes dialog 3, shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71336$16 implements MetadataCallback {
   final Radio71336 this$0;
   final AudioItem val$item;

   Radio71336$16(Radio71336 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.this$0.removeDialog(3);
      Radio71336.access$5200(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // Null metadata clears artist, album and year so no values from an earlier track remain in
      // the shared fields.
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Shoutcast text is always cleared on this path; title and description always come from the
      // item.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio71336.access$5000(this.this$0);
      // The flag is set before access$5400 runs and before dialog 2 is shown.
      this.this$0.showingTrackInfo = true;
      Radio71336.access$5400(this.this$0);
      this.this$0.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
