/*
 * Forwards a loaded StreamInfo with its audio item to the radio; on failure, only codes -3 and -1
 * store the returned HTML in the radio's lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements StreamInfoLoader.LoadListener {
  final Radio114677 radio;
  final AudioItem item;

  TrackInfoListener(Radio114677 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamInfo info) {
    Radio114677.access$3100(this.radio, this.item, info);
  }

  @Override
  public final void onFailed(String html, int code) {
    if(code == -3 || code == -1) {
      this.radio.lastBadHtml = html;
    }

  }
}
