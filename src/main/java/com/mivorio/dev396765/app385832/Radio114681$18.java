/*
 * Runnable that removes dialog 3 on its Radio114681 and shows the unable_to_get_track_info message
 * as a toast.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio114681$18 implements Runnable
{
    final Radio114681 this$0;
    
    Radio114681$18(Radio114681 radio)
    {
        this.this$0 = radio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
