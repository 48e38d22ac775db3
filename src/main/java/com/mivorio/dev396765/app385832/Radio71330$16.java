/*
 * Handles metadata for one item: closes the progress dialogs, fills the radio's track-info fields
 * from the item and the metadata, refreshes and shows dialog 2, and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71330$16
  implements MetadataCallback
{
  final Radio71330 radio;
  final AudioItem item;

  Radio71330$16(Radio71330 radio, AudioItem item)
  {
    this.radio=radio;
    this.item=item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.dismissTrackInfoProgress();
    this.radio.trackInfoTitle = this.item.title;
    // Null metadata blanks artist, album and year instead of keeping values from an earlier track.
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
    // The Shoutcast field is always cleared on this path.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.checkImageCache();
    this.radio.showingTrackInfo = true;
    this.radio.updateTrackInfo();
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
