/*
 * Forwards track info for one AudioItem to Radio71282.showTrackInfo, and keeps status messages
 * whose code is -3 or -1 in the activity's lastBadHtml, ignoring any other code.
 */
package com.mivorio.dev396765.app385832;

final class Radio71282$15
  implements Downloader.TrackListener
{
  final Radio71282 radio;
  final AudioItem audioItem;

  Radio71282$15(Radio71282 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    Radio71282.showTrackInfo(this.radio, this.audioItem, trackInfo);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = message;
  }
}
