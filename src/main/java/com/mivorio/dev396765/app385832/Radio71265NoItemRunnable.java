package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71265NoItemRunnable implements Runnable {
    final Radio71265 owner;
    Radio71265NoItemRunnable(Radio71265 radio) {
        super();
        this.owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // No track info dialog is shown on this path.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
