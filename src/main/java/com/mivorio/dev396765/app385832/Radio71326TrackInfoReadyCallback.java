package com.mivorio.dev396765.app385832;

// From Radio71326
final class TrackInfoReadyCallback implements MetadataCallback {
    final Radio71326 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Radio71326 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // 3: progress dialog, 2: track info dialog
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year left empty.
        if (metadata != null) {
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
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
        // The "MediaMetadata" label marks this path as the source of the track info.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
