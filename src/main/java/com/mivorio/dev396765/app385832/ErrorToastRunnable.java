/*
 * Dismisses the radio screen's dialog 3 and then shows a long toast built from the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	/* Reports that track info could not be obtained */

	ErrorToastRunnable(Radio71309 radio) {
		this.radio = radio;
	}

	final Radio71309 radio;
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.
                unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
