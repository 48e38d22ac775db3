/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71277$18
        implements Runnable
{
    final Radio71277 radio;

    Radio71277$18(Radio71277 paramRadio71277)
    {
        this.radio = paramRadio71277;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
