/*
 * Runnable that removes dialog 3 and shows a toast saying that track info is unavailable.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71341$18 implements Runnable {
	final Radio71341 activity;

	Radio71341$18(final Radio71341 radio71341) {
		this.activity = radio71341;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);

		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
