/*
 * Removes dialog 3 from the Radio71278 and shows the unable_to_get_track_info message as a toast;
 * a duration of 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71278$18 implements Runnable {
    final Radio71278 outer;

    Radio71278$18(Radio71278 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
