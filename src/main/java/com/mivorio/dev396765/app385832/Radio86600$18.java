/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio86600$18 implements Runnable {
	final Radio86600 r8600;
	
	Radio86600$18(Radio86600 r8600) {
		this.r8600 = r8600;
	}
	@Override
	public final void run() {
		r8600.removeDialog(3);
		Toast.makeText(r8600, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
