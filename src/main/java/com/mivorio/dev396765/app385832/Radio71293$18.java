/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string over the
 * Radio71293 instance.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71293$18 implements Runnable {
Radio71293$18(final Radio71293 this$0) {
this.radio = this$0;
}
final Radio71293 radio;

@Override
public final void run() {
radio.removeDialog(3);
Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
