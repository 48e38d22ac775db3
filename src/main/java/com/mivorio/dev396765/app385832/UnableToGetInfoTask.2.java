/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
	
	final Radio71299 owner;
	
	UnableToGetInfoTask(Radio71299 o) {
		owner = o;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
