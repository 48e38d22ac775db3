/*
 * When metadata arrives for one AudioItem, replaces dialog 3 with dialog 2 showing its track info,
 * taking title and description from the item and artist, album and year from the metadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71269$16
  implements MetadataCallback
{
  final Radio71269 radio;
  
  final AudioItem item;
  
  Radio71269$16(Radio71269 paramRadio71269, AudioItem paramAudioItem)
  {
    this.radio = paramRadio71269;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // Null metadata gives blank artist, album and year rather than leaving them unset.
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
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    // Fields and views are filled and the dialog prepared before showDialog(2) displays it.
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
