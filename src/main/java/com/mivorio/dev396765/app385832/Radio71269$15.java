/*
 * Passes a downloader's track info for one AudioItem to radio.showTrackInfo and keeps certain HTML
 * results on the radio.
 */
package com.mivorio.dev396765.app385832;

final class Radio71269$15
  implements Downloader.TrackListener
{
  final Radio71269 radio;
  
  final AudioItem item;
  
  Radio71269$15(Radio71269 paramRadio71269, AudioItem paramAudioItem)
  {
    this.radio = paramRadio71269;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.radio.showTrackInfo(this.item, paramTrackInfo);
  }
  
  @Override
  public final void onHtmlLoaded(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the HTML, overwriting any earlier value; other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.radio.lastBadHtml = paramString;
    }
  }
}
