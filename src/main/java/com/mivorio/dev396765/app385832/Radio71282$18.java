/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71282$18
  implements Runnable
{
  final Radio71282 radio;

  Radio71282$18(Radio71282 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
