/*
 * Runnable that removes dialog 3 from the held Radio82456 and shows a toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio82456_ErrorToast implements Runnable {
    final Radio82456 this$0;

    Radio82456_ErrorToast(Radio82456 radio82456) {
        this$0 = radio82456;
    }

    @Override
    public final void run() {
        byte byte0 = 3;
        this$0.removeDialog(byte0);
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
