package com.mivorio.dev396765.app385832;

import android.widget.Toast;

/**
 * Runnable to notify the user that we couldn't get Track Info.
 */
final class Radio71294$18 implements Runnable {

    /**
     * The Radio object.
     */
    final Radio71294 radio;

    Radio71294$18(final Radio71294 aRadio) {
        super();
        radio = aRadio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast is shown instead of the track info dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
