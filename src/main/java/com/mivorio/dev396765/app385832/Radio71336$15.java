/*
 * Stream-info listener bound to a Radio71336 and an AudioItem: success hands the item and the
 * loaded StreamInfo to Radio71336.access$3100, and a failure with error code -3 or -1 keeps the
 * returned HTML in lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71336$15 implements com.mivorio.dev396765.app385832.StreamInfoTask.LoadListener {
   final Radio71336 this$0;
   final AudioItem val$item;

   Radio71336$15(Radio71336 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onStreamInfoLoaded(StreamInfo streamInfo) {
      Radio71336.access$3100(this.this$0, this.val$item, streamInfo);
   }

   @Override
   public final void onLoadFailed(String html, int errorCode) {
      // Any other error code is ignored and leaves lastBadHtml unchanged.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
