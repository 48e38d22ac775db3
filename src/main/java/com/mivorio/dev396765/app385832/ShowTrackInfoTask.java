/*
 * Runnable that shows the track-info dialog for an AudioItem with only its title and description,
 * blanks the other fields, and logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class ShowTrackInfoTask implements Runnable {
  ShowTrackInfoTask(Radio71324 radio, AudioItem audioItem) {
    this.radio = radio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.removeVisibleCovers();
    // Unlike MetadataListener, this creates the custom alert dialog before the fields are set and
    // updated.
    this.radio.createCustomAlertDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  final Radio71324 radio;
  final AudioItem item;
}
