/*
 * Runnable that shows track info for an AudioItem without metadata: it removes dialog 3, fills
 * only title and description from the item, clears the other track-info fields and shows dialog 2.
 */
package com.mivorio.dev396765.app385832;

final class Radio71336$17 implements Runnable {
   final Radio71336 this$0;
   final AudioItem val$item;

   Radio71336$17(Radio71336 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Radio71336.access$5200(this.this$0);
      // Here access$5400 runs before the fields are filled and before showingTrackInfo is set.
      Radio71336.access$5400(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio71336.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      // The analytics label tells this path apart from the metadata path.
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
