/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71331$18 implements Runnable {
    final Radio71331 radio;

 Radio71331$18(Radio71331 paramRadio71331) {
  this.radio = paramRadio71331;
}

 @Override
 public final void run() {
  radio.removeDialog(3);
  Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
}
}
