/*
 * Receives the outcome of a track-info download for one audio item: on success the activity shows
 * the info, and on error codes -3 or -1 the returned HTML is kept on the activity.
 */
package com.mivorio.dev396765.app385832;

final class Radio82457$15 implements Downloader.TrackListener
{
  final Radio82457 activity;
  final AudioItem item;

  Radio82457$15(Radio82457 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
