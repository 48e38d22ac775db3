/*
 * Runnable that removes dialog 3 from the outer Radio190605 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio190605 outer;
    TrackInfoErrorToast(Radio190605 radio) {
      this.outer = radio;
    }
    @Override
    public final void run() {
      outer.removeDialog(3);
      // 1 is the value of Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
