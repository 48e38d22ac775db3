/*
 * Receives metadata for a track, fills the owner's track info fields from it and the item, swaps
 * the progress dialog for the track info dialog and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

// From Radio71326
final class Radio71326TrackInfoReadyCallback implements TrackInfoTask.Listener {
    final Radio71326 owner;
    final AudioItem item;

    Radio71326TrackInfoReadyCallback(Radio71326 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final StreamInfo metadata) {
        // 3: progress dialog, 2: track info dialog
        owner.removeDialog(3);
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Empty metadata still opens the dialog, with artist, album and year left empty.
        if (metadata != StreamInfo.empty()) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
