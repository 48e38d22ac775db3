/*
 * Fills the owner's track-info fields from the given item and from any metadata the callback
 * receives, then prepares and shows the track-info dialog and records an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class MetadataTrackInfoCallback implements MetadataCallback {
  final Radio114683 owner;
  final AudioItem item;

  MetadataTrackInfoCallback(Radio114683 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.owner.removeDialog(3);
    Radio114683.clearTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings.
    if (metadata != null) {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Views are refreshed only after every field is set, and before the dialog is prepared and
    // shown.
    Radio114683.updateTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    Radio114683.prepareTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
