/*
 * Removes dialog 3 and shows a toast saying track info is unavailable; 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio190612$18 implements Runnable {
    final /* synthetic */ Radio190612 radio;
    Radio190612$18(Radio190612 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
