/*
 * Handles metadata for one audio item by filling the radio's track-info fields, showing the
 * track-info dialog and logging an analytics event. The title and description come from the item.
 * Artist, album and year come from the metadata, or become empty strings when it is null.
 */
package com.mivorio.dev396765.app385832;

final class Radio71340$16 implements MetadataCallback
{
  private final Radio71340 radio;
  private final AudioItem item;

  Radio71340$16(Radio71340 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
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
    this.radio.updateTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showTrackInfoDialog();
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
