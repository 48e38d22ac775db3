/*
 * Runnable that closes dialog 3 and tells the user with a long toast that track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71327$18 implements Runnable {
	final Radio71327 activity;

	Radio71327$18(final Radio71327 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
