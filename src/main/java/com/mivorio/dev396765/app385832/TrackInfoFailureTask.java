/*
 * Runnable that removes dialog 3 from the radio activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
    final Radio71276 radio;

    TrackInfoFailureTask(Radio71276 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
