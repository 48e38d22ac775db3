/*
 * Listener given to ShoutcastInfoTask for one AudioItem: when stream info is ready, it passes the
 * radio, item and info to Radio71329.access$3100; an error with code -3 or -1 stores its text in
 * lastBadTrackHtml, and any other code is ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio71329$15
  implements ShoutcastInfoTask.LoadListener
{
  final Radio71329 radio;
  final AudioItem item;

  Radio71329$15(Radio71329 paramRadio71329, AudioItem paramAudioItem)
  {
    this.radio = paramRadio71329;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackReady(StreamInfo paramStreamInfo)
  {
    Radio71329.access$3100(this.radio, this.item, paramStreamInfo);
  }

  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadTrackHtml = paramString;
  }
}
