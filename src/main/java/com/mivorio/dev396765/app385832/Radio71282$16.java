/*
 * Fills the Radio71282 track-info fields when metadata for one AudioItem arrives. Title and
 * description always come from the item; artist, album and year come from the metadata, or are
 * blanked when it is null, and the Shoutcast field is always cleared. Dialog 3 is removed first,
 * dialog 2 is shown only after the fields are set and refreshed, and an analytics event records
 * the source.
 */
package com.mivorio.dev396765.app385832;

final class Radio71282$16
  implements MetadataCallback
{
  final Radio71282 radio;
  final AudioItem audioItem;

  Radio71282$16(Radio71282 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    Radio71282.resetTrackInfo(this.radio);
    this.radio.trackInfoTitle = this.audioItem.title;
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
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    Radio71282.refreshTrackInfo(this.radio);
    this.radio.showingTrackInfo = true;
    Radio71282.prepareTrackInfo(this.radio);
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
