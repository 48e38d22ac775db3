/*
 * Runnable that removes dialog 3 and shows a toast built from the unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71267$18 implements Runnable {
    final /* synthetic */ Radio71267 this$0;

    Radio71267$18(Radio71267 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
