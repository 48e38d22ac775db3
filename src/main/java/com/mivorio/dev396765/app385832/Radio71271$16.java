/*
 * Metadata callback that dismisses dialog 3, fills the activity's track info fields from the track
 * and the retrieved metadata, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71271$16 implements MetadataCallback {
  final Radio71271 radio;
  final AudioItem track;

  Radio71271$16(Radio71271 radio, AudioItem track) {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void onMetadataRetrieved(TrackMetadata metadata) {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.track.title;
    // With null metadata, artist, album and year are set to empty strings rather than left unset.
    if (metadata != null) {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    } 
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.track.description;
    // All fields are set before the display is updated and the dialog is prepared and shown.
    this.radio.updateTrackInfoDisplay();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
