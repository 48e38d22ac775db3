/*
 * Shows track info for one AudioItem when no metadata could be read. It uses the same dialog swap
 * as the metadata callback, fills only the item's title and description, and logs a different
 * analytics label.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final AudioItem item;
  final Radio190596 radio;

  TrackInfoErrorRunnable(Radio190596 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.updateControls();
    // Fields are set after resetTrackInfo so that the reset does not clear them.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateNowPlaying();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
