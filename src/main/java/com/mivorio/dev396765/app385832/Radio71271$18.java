/*
 * Runnable that dismisses dialog 3 and shows a toast saying track info could not be got; a
 * duration of 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71271$18 implements Runnable {
  final Radio71271 radio;

  Radio71271$18(Radio71271 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
