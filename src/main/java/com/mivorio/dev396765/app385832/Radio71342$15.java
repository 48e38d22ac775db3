/*
 * Receives the outcome of resolving a track's stream. A resolved stream is handed, with the track,
 * to the outer object; for error codes -3 and -1 the message is kept in the outer object's
 * lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio71342$15
  implements StreamResolver.Callback
{
  final Radio71342 outer;
  final AudioItem track;

  Radio71342$15(Radio71342 outer, AudioItem track)
  {
    this.outer = outer;
    this.track = track;
  }

  @Override
  public final void onResolved(ResolvedStream stream)
  {
    Radio71342.access$3100(this.outer, this.track, stream);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = message;
  }
}
