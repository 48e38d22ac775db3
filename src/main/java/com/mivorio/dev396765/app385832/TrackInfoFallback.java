/*
 * Removes dialog 3, fills the radio's track-info fields with only the audio item's title and
 * description, blanking artist, album, year and shoutcast, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoFallback implements Runnable {
  final Radio114677 radio;
  final AudioItem item;

  TrackInfoFallback(Radio114677 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio114677.access$5200(this.radio);
    Radio114677.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio114677.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
