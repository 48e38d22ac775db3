/*
 * Listens to a ShoutcastInfoTask for one AudioItem and passes the loaded StreamInfo on to the
 * owning Radio71331 through a static accessor.
 */
package com.mivorio.dev396765.app385832;

final class Radio71331$15 implements ShoutcastInfoTask.LoadListener {
    final Radio71331 radio;
final AudioItem item;

 Radio71331$15(Radio71331 paramRadio71331, AudioItem paramAudioItem) {
  this.radio = paramRadio71331;
this.item = paramAudioItem;
}
 @Override
 public final void onLoaded(StreamInfo param) {
  Radio71331.access$3100(this.radio, this.item, param);
}
 @Override
 public final void onStatus(String html, int total) {
  // Only totals of -3 or -1 store the HTML; any other status leaves lastBadHtml as it was.
  if (total == -3 || total == -1) {
    radio.lastBadHtml = html;
  }
}
}
