/*
 * Fills the track-info fields of Radio82459 from fetched stream metadata, after removing dialog 3,
 * and then opens dialog 2 and logs an analytics event. The title and description always come from
 * the AudioItem, while artist, album and year come from the metadata when it is not empty.
 */
package com.mivorio.dev396765.app385832;

final class Radio82459TrackMetadataCallback implements TrackInfoTask.Listener {
    private final Radio82459 radio82459;
    private final AudioItem item;

    Radio82459TrackMetadataCallback(final Radio82459 radio82459, final AudioItem item) {
        this.radio82459 = radio82459;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo metadata) {
        this.radio82459.removeDialog(3);
        // The scroll position is reset each time new info is set.
        this.radio82459.trackInfoScrollY = 0;

        this.radio82459.trackInfoTitle = this.item.title;
        // Empty metadata leaves artist, album and year empty rather than null.
        if (metadata != StreamInfo.empty()) {
            this.radio82459.trackInfoArtist = metadata.artist;
            this.radio82459.trackInfoAlbum = metadata.album;
            this.radio82459.trackInfoYear = metadata.year;
        } else {
            this.radio82459.trackInfoArtist = "";
            this.radio82459.trackInfoAlbum = "";
            this.radio82459.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.radio82459.trackInfoShoutcast = "";
        this.radio82459.trackInfoDescription = this.item.description;
        // The fields above are set first, so the dialog uses the new values.
        this.radio82459.showingTrackInfo = true;
        this.radio82459.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
