/*
 * Routes download results for one AudioItem to Radio190596. Track info is passed to showTrackInfo,
 * and for two error codes the returned HTML is kept.
 */
package com.mivorio.dev396765.app385832;

final class TrackLoadCallback
  implements Downloader.TrackListener
{
  final AudioItem item;
  final Radio190596 radio;

  TrackLoadCallback(Radio190596 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml holding its previous
    // value.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = html;
  }
}
