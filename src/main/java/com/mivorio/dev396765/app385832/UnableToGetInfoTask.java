/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying track info
 * could not be loaded.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Radio114543 activity;

    UnableToGetInfoTask(Radio114543 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast
                .makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
