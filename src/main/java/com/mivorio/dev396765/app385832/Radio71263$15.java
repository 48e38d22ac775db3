/*
 * Listener tied to one Radio71263 and one AudioItem. Track info is passed with both to
 * Radio71263.access$3100, and on a download error with result -3 or -1 the HTML is kept in
 * lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71263$15 implements Downloader.TrackListener {
   final Radio71263 radio;
   final AudioItem item;

   Radio71263$15(Radio71263 r, AudioItem item) {
      this.radio = r;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      Radio71263.access$3100(this.radio, this.item, info);
   }

   @Override
   public final void onDownloadError(String html, int trackinforesult) {
      if(trackinforesult == -3 || trackinforesult == -1) {
         this.radio.lastBadHtml = html;
      }
   }
}
