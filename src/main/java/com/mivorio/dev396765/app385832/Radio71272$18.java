/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71272$18
	implements Runnable
{

	final Radio71272 owner;

	Radio71272$18(Radio71272 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
