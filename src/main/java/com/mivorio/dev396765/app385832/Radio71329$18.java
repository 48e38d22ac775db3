/*
 * Runnable that closes dialog 3 and shows a long toast, duration 1, saying track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71329$18
  implements Runnable
{
  final Radio71329 radio;

  Radio71329$18(Radio71329 paramRadio71329)
  {
    this.radio = paramRadio71329;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
