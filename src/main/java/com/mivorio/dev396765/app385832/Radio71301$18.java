/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

// class Radio71301.18
final class Radio71301$18 implements Runnable
{
	final Radio71301 owner;
	
	Radio71301$18(final Radio71301 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
