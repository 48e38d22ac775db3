/*
 * Removes dialog 3 on the Radio71270 activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class ShowUnableToGetTrackInfoTask implements Runnable {

	final Radio71270 radio;
	
	ShowUnableToGetTrackInfoTask(Radio71270 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
