/*
 * Callback for one AudioItem that, once track metadata arrives, closes dialog 3 and fills the
 * radio's trackInfo fields from the item and the metadata. It then sets showingTrackInfo, opens
 * dialog 2 and records an analytics event. The helper calls are made in a fixed order around the
 * field assignments.
 */
package com.mivorio.dev396765.app385832;

final class Radio71329$16
  implements MetadataCallback
{
  final Radio71329 radio;
  final AudioItem item;

  Radio71329$16(Radio71329 paramRadio71329, AudioItem paramAudioItem)
  {
    this.radio = paramRadio71329;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.radio.removeDialog(3);
    Radio71329.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Null metadata leaves artist, album and year as empty strings, while the title and
    // description still come from the item.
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
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio71329.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio71329.access$5400(this.radio);
    // Every trackInfo field is assigned before showDialog(2) is called.
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
