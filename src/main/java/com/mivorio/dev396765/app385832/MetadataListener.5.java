/*
 * Fills the track-info fields of a Radio71324 from an AudioItem and the metadata reported for it,
 * then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class MetadataListener implements MetadataCallback {
  MetadataListener(Radio71324 radio, AudioItem audioItem) {
    this.radio = radio;
    this.item = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    this.radio.removeDialog(3);
    this.radio.removeVisibleCovers();
    this.radio.trackInfoTitle = this.item.title;
    // Null metadata sets artist, album and year to empty strings, so values left from an earlier
    // track are overwritten.
    if (trackMetadata != null) {
      this.radio.trackInfoArtist = trackMetadata.artist;
      this.radio.trackInfoAlbum = trackMetadata.album;
      this.radio.trackInfoYear = trackMetadata.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Runs only after every field is assigned, so it sees this item's full set.
    this.radio.updateTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.createCustomAlertDialog();
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  final Radio71324 radio;
  final AudioItem item;
}
