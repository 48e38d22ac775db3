/*
 * Runnable that shows track info from the AudioItem alone. It clears the artist, album, year and
 * shoutcast fields, copies the item's title and description, swaps dialog 3 for dialog 2, and logs
 * the error path to analytics.
 */
package com.mivorio.dev396765.app385832;

final class Radio71263$17 implements Runnable {
   final Radio71263 radio;
   final AudioItem item;

   Radio71263$17(Radio71263 r, AudioItem item) {
      this.radio = r;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio71263.access$5200(this.radio);
      Radio71263.access$5400(this.radio);
      this.radio.trackTitle = this.item.title;
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      Radio71263.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
