/*
 * Copies received track metadata into the radio's track-info fields, taking title and description
 * from the held audio item, then shows dialog 2 and logs an analytics event. Null metadata blanks
 * artist, album and year, so values from an earlier track are not left in place.
 */
package com.mivorio.dev396765.app385832;

final class MetadataInfoCallback implements MetadataCallback {
  final Radio114677 radio;
  final AudioItem item;

  MetadataInfoCallback(Radio114677 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.radio.removeDialog(3);
    Radio114677.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if(metadata != null) {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }

    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio114677.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio114677.access$5400(this.radio);
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
