/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio259138$18 implements Runnable {
    final Radio259138 outer;

    Radio259138$18(Radio259138 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
