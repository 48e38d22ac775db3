/*
 * Forwards track info for one AudioItem to Radio71324.showTrackInfo and keeps the HTML from some
 * warnings.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements Downloader.TrackListener {
  TrackInfoListener(Radio71324 radio, AudioItem audioItem) {
    this.radio = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onWarning(String html, int warning) {
    // Only codes -3 and -1 are stored; each match replaces the earlier HTML.
    if (warning == -3 || warning == -1)
      this.radio.lastBadHtml = html;
  }

  final Radio71324 radio;
  final AudioItem item;
}
