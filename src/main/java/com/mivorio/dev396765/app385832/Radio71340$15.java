/*
 * Listens to a download for one audio item: it passes track info to the radio for display, and for
 * error codes -3 or -1 it stores the error string in lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71340$15 implements Downloader.TrackListener
{
  private final Radio71340 radio;
  private final AudioItem item;

  Radio71340$15(Radio71340 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.showTrackInfo(this.item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
