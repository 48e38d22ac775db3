/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * couldn't be got.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71342$18
  implements Runnable
{
  final Radio71342 outer;

  Radio71342$18(Radio71342 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
