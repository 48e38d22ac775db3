/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio114676ToastRunnable implements Runnable {

    final Radio114676 activity;

    Radio114676ToastRunnable(Radio114676 radio114676) {
        super();
        activity = radio114676;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
