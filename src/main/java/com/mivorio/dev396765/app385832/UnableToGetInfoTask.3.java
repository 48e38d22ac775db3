/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
  UnableToGetInfoTask(Radio71324 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }

  final Radio71324 radio;
}
