/*
 * Runnable that shows dialog 2 with only the track's title and description, blank artist, album,
 * year and shoutcast fields, and logs the error as the info source.
 */
package com.mivorio.dev396765.app385832;

final class Radio71271$17 implements Runnable {
  final Radio71271 radio;
  final AudioItem track;

  Radio71271$17(Radio71271 radio, AudioItem track) {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    // Unlike the metadata callback, the dialog is prepared here before the fields are filled.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.track.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.track.description;
    this.radio.updateTrackInfoDisplay();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
