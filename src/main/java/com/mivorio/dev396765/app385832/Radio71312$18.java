/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71312$18 implements Runnable {
    final Radio71312 outer;

    Radio71312$18(Radio71312 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
