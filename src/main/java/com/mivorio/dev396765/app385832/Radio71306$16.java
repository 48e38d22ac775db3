/*
 * Runs once an AudioItem's metadata arrives. It removes dialog 3, fills the radio's track-info
 * fields from the item and its metadata, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71306$16
  implements MetadataCallback
{
  final Radio71306 radio;
  final AudioItem item;

  Radio71306$16(Radio71306 paramRadio71306, AudioItem paramAudioItem)
  {
    this.radio = paramRadio71306;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.radio.removeDialog(3);
    Radio71306.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null metadata result still shows the dialog. Artist, album and year are set to empty
    // strings, so values from an earlier track cannot remain.
    if (paramTrackMetadata != null)
    {
      this.radio.trackInfoArtist = paramTrackMetadata.artist;
      this.radio.trackInfoAlbum = paramTrackMetadata.album;
      this.radio.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The Shoutcast field is always emptied on this path, so nothing from an earlier stream lookup
    // stays visible.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio71306.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio71306.access$5400(this.radio);
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
