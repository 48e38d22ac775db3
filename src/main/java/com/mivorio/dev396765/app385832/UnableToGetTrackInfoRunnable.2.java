/*
 * Runnable that removes dialog 3 on Radio114680 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio114680 radio;

	UnableToGetTrackInfoRunnable(final Radio114680 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
