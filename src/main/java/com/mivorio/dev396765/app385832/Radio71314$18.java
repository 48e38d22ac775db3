/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71314$18 implements Runnable {
    final Radio71314 activity;

    Radio71314$18(Radio71314 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
