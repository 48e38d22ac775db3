/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; the duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio82457$18
  implements Runnable
{
  final Radio82457 activity;

  Radio82457$18(Radio82457 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
