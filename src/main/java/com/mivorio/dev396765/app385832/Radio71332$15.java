/*
 * Passes a Shoutcast info result for one captured item back to its Radio71332 instance: loaded
 * stream info goes with the item to Radio71332.access$3100, and invalid contents are kept in
 * lastInvalidHtml only for some reasons.
 */
package com.mivorio.dev396765.app385832;

final class Radio71332$15 implements ShoutcastInfoTask.LoadListener
{
  final Radio71332 radio;
  final AudioItem item;

  Radio71332$15(Radio71332 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfoLoaded(StreamInfo streamInfo)
  {
    Radio71332.access$3100(this.radio, this.item, streamInfo);
  }

  @Override
  public final void onInvalidContents(String contents, int invalidReason)
  {
    // Only reasons -3 and -1 reach the assignment below; -2 and every other value return without
    // storing the contents.
    switch (invalidReason)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastInvalidHtml = contents;
  }
}
