/*
 * Fills the activity's track-info fields for one item and shows dialog 2, then logs an analytics
 * event. The title and description always come from the item. Artist, album and year come from the
 * fetched metadata, or are blank when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev396765.app385832;

final class MediaMetadataCallback implements MetadataCallback {
    final Radio71284 radio;
    final AudioItem item;
    MediaMetadataCallback(Radio71284 activity, AudioItem pl) {
        radio = activity;
        item = pl;
    }

    @Override // MetadataCallback
    public final void onMetadata(final TrackMetadata rawMetadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if ( rawMetadata != null) {
            radio.trackInfoArtist = rawMetadata.artist;
            radio.trackInfoAlbum = rawMetadata.album;
            radio.trackInfoYear = rawMetadata.year;
            } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.addTrackInfoIfNeeded();
        radio.showingTrackInfo = true;
        radio.saveTrackInfo();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
