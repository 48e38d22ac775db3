/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched, where 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71283$18
    implements Runnable
{
    final Radio71283 this$0;

    Radio71283$18(Radio71283 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
