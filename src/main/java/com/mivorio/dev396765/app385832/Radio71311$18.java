/*
 * Runnable that removes dialog 3 from the owning Radio71311 screen and shows a toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71311$18
    implements Runnable
{

    final Radio71311 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio71311$18(Radio71311 radio71311)
    {
        this$0 = radio71311;
    }
}
