/*
 * Runnable that removes dialog 3 from a Radio71336 and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71336$18 implements Runnable {
   final Radio71336 this$0;

   Radio71336$18(Radio71336 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
