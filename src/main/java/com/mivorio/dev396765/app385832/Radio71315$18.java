/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71315$18 implements Runnable {
    final Radio71315 this$0;

    Radio71315$18(Radio71315 radio71315) {
        this.this$0 = radio71315;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
