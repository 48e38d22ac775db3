/*
 * Passes stream info for one item to the radio's track-info display, and keeps the returned HTML
 * only for error codes -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class Radio71330$15
  implements Downloader.TrackListener
{
  final Radio71330 radio;
  final AudioItem item;

  Radio71330$15(Radio71330 radio, AudioItem item)
  {
    this.radio=radio;
    this.item=item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.radio.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Any other code leaves lastBadHtml as it was.
    if ((errorCode != -3) && (errorCode != -1))
      return;
    radio.lastBadHtml = html;
  }
}
