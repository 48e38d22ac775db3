/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71297$18
implements Runnable
{

    final Radio71297 radio;

    Radio71297$18(Radio71297 _radio)
    {
        radio = _radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
