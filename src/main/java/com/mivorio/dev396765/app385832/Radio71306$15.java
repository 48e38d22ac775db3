/*
 * Passes a loaded StreamInfo to Radio71306.access$3100, together with the AudioItem captured at
 * construction. On an error, it stores the message text only for two codes.
 */
package com.mivorio.dev396765.app385832;

final class Radio71306$15
  implements ShoutcastInfoTask.LoadListener
{
  final Radio71306 radio;
  final AudioItem item;

  Radio71306$15(Radio71306 paramRadio71306, AudioItem paramAudioItem)
  {
    this.radio = paramRadio71306;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(StreamInfo paramStreamInfo)
  {
    Radio71306.access$3100(this.radio, this.item, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are kept. Any other code leaves lastBadHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.radio.lastBadHtml = paramString;
    }
  }
}
