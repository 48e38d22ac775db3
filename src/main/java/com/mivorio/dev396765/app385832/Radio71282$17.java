/*
 * Shows track info for one AudioItem with no metadata: title and description come from the item,
 * and artist, album, year and Shoutcast are blanked. Here prepareTrackInfo runs before the fields
 * are set; the fields are then refreshed, dialog 2 is shown, and an analytics event names the
 * error source.
 */
package com.mivorio.dev396765.app385832;

final class Radio71282$17
  implements Runnable
{
  final Radio71282 radio;
  final AudioItem audioItem;

  Radio71282$17(Radio71282 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio71282.resetTrackInfo(this.radio);
    Radio71282.prepareTrackInfo(this.radio);
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    Radio71282.refreshTrackInfo(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
