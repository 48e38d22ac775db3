/*
 * Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71263$18 implements Runnable {
   final Radio71263 radio;

   Radio71263$18(Radio71263 r) {
      this.radio = r;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
