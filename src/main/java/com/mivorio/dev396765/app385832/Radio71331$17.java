/*
 * Shows the track-info dialog for one AudioItem with only its title and description filled. It
 * clears the artist, album, year and Shoutcast fields and logs an event labelled as an error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71331$17 implements Runnable {
    final Radio71331 radio;
final AudioItem item;

 Radio71331$17(Radio71331 paramRadio71331, AudioItem paramAudioItem) {
  this.radio = paramRadio71331;
this.item = paramAudioItem;
}

 @Override
 public final void run() {
  radio.removeDialog(3);
  Radio71331.access$5200(this.radio);
  Radio71331.access$5400(this.radio);
  this.radio.trackInfoTitle = this.item.title;
  // Without these resets, the fields would keep whatever an earlier track set.
  this.radio.trackInfoArtist = "";
  this.radio.trackInfoAlbum = "";
  this.radio.trackInfoYear = "";
  this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio71331.access$5000(this.radio);
  this.radio.showingTrackInfo = true;
  this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
