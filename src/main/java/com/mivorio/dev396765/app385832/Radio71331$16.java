/*
 * Handles loaded metadata for one AudioItem. It removes dialog 3, fills the Radio71331 track-info
 * fields from the item and the metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71331$16 implements MetadataCallback {
    final Radio71331 radio;
final AudioItem item;

 Radio71331$16(Radio71331 paramRadio71331, AudioItem paramAudioItem) {
  this.radio = paramRadio71331;
this.item = paramAudioItem;
}

 @Override
 public final void onMetadataLoaded(TrackMetadata param) {
  radio.removeDialog(3);
  Radio71331.access$5200(this.radio);
  this.radio.trackInfoTitle = this.item.title;
    // A null result still leads to the dialog, with artist, album and year set to empty strings.
    // Without this, those fields would keep an earlier track's values.
    if (param != null) {
        this.radio.trackInfoArtist = param.artist;
        this.radio.trackInfoAlbum = param.album;
        this.radio.trackInfoYear = param.year;
    } else {
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
    }
  this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio71331.access$5000(this.radio);
  this.radio.showingTrackInfo = true;
    Radio71331.access$5400(this.radio);
  this.radio.showDialog(2);
    // The label marks this as the metadata path, unlike the error path that logs the same event.
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
}
}
