/*
 * Fills the radio's track-info fields for one captured item once its metadata arrives, then shows
 * dialog 2 and logs an analytics event labelled MediaMetadata; Radio71332$17 runs the same steps
 * with empty metadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71332$16 implements MetadataCallback
{
  final Radio71332 radio;
  final AudioItem item;

  Radio71332$16(Radio71332 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.prepareTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null metadata leaves artist, album and year as empty strings rather than null.
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Shoutcast text is cleared on this path whatever the metadata holds.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.prepareTrackOptions();
    this.radio.showingTrackInfo = true;
    Radio71332.access$5400(this.radio);
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
