/*
 * Removes dialog 3 and shows a long toast, using the owner as context, saying track info could not
 * be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio114678 owner;

	UnableToGetTrackInfoRunnable(final Radio114678 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
