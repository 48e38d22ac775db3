/*
 * Handles a metadata result for an item by closing the progress dialog and filling the outer
 * activity's track-info fields. Artist, album and year are left blank when metadata is null. It
 * then refreshes the display and controls, opens the track-info dialog and logs an analytics
 * event.
 */
package com.mivorio.dev396765.app385832;

final class TrackMetadataCallback implements MetadataCallback {
    final Radio71319 outer;
    final AudioItem item;

    TrackMetadataCallback(final Radio71319 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // dialog 3 is the progress dialog
        outer.removeDialog(3);
        outer.clearTrackInfoTask();

        outer.trackInfoTitle = item.title;

        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfo();

        // The flag is set before updateControls, so that call already sees track info as showing.
        outer.showingTrackInfo = true;
        outer.updateControls();

        // dialog 2 is the track info dialog
        outer.showDialog(2);

        Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
