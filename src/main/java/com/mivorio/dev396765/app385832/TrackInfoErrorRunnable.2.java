/*
 * Shows the track-info dialog for an item when its details couldn't be read, using only the item's
 * title and description with empty strings for the other fields, then records the error source in
 * analytics.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio114683 owner;
  final AudioItem item;

  TrackInfoErrorRunnable(Radio114683 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Radio114683.clearTrackInfo(this.owner);
    // Here the dialog is prepared before the fields are filled, and updateTrackInfoViews refreshes
    // the views afterwards.
    Radio114683.prepareTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio114683.updateTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
