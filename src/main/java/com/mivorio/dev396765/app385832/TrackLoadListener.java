/*
 * Passes a stream-info load result to the owner: a success shows the item's track info, error
 * codes -3 and -1 keep the returned HTML in lastBadHtml, and other errors are ignored.
 */
package com.mivorio.dev396765.app385832;

final class TrackLoadListener implements StreamInfoLoader.LoadListener {
  final Radio114683 owner;
  final AudioItem item;

  TrackLoadListener(Radio114683 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamInfo info) {
    Radio114683.showTrackInfo(this.owner, this.item, info);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = html;
  }
}
