/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, without changing
 * any of the track-info fields.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

    final class Radio259136$18
            implements Runnable {
        final Radio259136 radio;

        Radio259136$18(Radio259136 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast t = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            t.show();
        }
    }
