/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71328$18 implements Runnable {
    final Radio71328 activity;

    Radio71328$18(Radio71328 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
