/*
 * Listener for a ShoutcastInfoTask that hands loaded stream info, together with the captured item,
 * to Radio71335.access$3100.
 */
package com.mivorio.dev396765.app385832;

final class Radio71335$15 implements ShoutcastInfoTask.LoadListener
{   
  final Radio71335 radio;
  final AudioItem item;
  
  Radio71335$15(Radio71335 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfoLoaded(StreamInfo info)
  {
    Radio71335.access$3100(radio, item, info);
  }
  
  @Override
  public final void onStreamInfoError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      radio.lastBadHtml = html;
    }
  }
}
