/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 * Duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71304$18 implements Runnable
{
    final Radio71304 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio71304$18(Radio71304 radio)
    {
        this.radio = radio;
    }
}
