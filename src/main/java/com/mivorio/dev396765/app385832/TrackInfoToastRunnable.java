/*
 * Removes dialog 3 from the owner and shows a toast saying track info couldn't be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
  final Radio114683 owner;

  TrackInfoToastRunnable(Radio114683 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
