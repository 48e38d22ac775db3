/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio190593$18 implements Runnable
{
	final Radio190593 this$0;

	Radio190593$18(Radio190593 radio190593)
	{
		this$0 = radio190593;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
