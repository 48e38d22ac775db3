/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string when track info
 * cannot be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71316$18
    implements Runnable
{

    Radio71316$18(Radio71316 radio71316)
    {
        radio = radio71316;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio71316 radio;
}
