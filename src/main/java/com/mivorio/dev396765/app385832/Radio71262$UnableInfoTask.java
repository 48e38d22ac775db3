/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71262$UnableInfoTask
    implements Runnable
{
    final Radio71262 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio71262$UnableInfoTask(Radio71262 radio71262)
    {
        this$0 = radio71262;
    }
}
