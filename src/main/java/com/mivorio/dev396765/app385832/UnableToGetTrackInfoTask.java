/*
 * Removes dialog 3 from the radio, then shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	
	final Radio71300 radio;
	
	UnableToGetTrackInfoTask(Radio71300 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3); // Cancelling WAITING_DIALOG_ID
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
