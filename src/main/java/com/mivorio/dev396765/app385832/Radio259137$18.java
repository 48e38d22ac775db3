/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

// Inner class
final class Radio259137$18
    implements Runnable
{
    final Radio259137 outer;
            
    Radio259137$18(Radio259137 r)
    {
        outer = r;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
