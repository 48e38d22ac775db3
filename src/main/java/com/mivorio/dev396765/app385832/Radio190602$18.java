/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string when no track
 * info can be shown.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

/** Custom runnable for displaying error. */
final class Radio190602$18 implements Runnable {
	final Radio190602 radio;

	Radio190602$18(Radio190602 radio2) {
		radio = radio2;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
