/*
 * Removes dialog 3 from the radio and shows the unable_to_get_track_info string as a toast with
 * duration 1, Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
  final Radio114677 radio;

  UnableToGetInfoRunnable(Radio114677 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
