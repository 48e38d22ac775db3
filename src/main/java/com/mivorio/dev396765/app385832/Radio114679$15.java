/*
 * Forwards track info for one AudioItem to Radio114679, and for error codes -3 and -1 keeps the
 * message in lastBad7Html; other codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio114679$15
  implements TrackInfoRetriever.TrackListener
{
  final Radio114679 radio;
  final AudioItem item;
  
  Radio114679$15(Radio114679 paramRadio1, AudioItem paramAudioItem)
  {
    radio = paramRadio1;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    radio.showTrackInfo(item, paramTrackInfo);
  }
  
  @Override
  public final void onError(String paramMessage, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
		radio.lastBad7Html = paramMessage;
    }
  }
}
