/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Radio71307 owner;
	
	UnableToGetInfoRunnable(Radio71307 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
	}
}
