/*
 * Runnable that removes dialog 3 on the outer Radio71338 and shows a toast with the
 * unable_to_get_track_info string instead of track info.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71338$18
	implements Runnable
{

	final Radio71338 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

	Radio71338$18(Radio71338 this$0)
	{
		super();
		outer = this$0;
	}
}
