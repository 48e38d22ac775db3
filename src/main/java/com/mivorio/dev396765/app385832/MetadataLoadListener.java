/*
 * When metadata arrives for an item, fills the Radio190620 track-info fields and opens dialog 2.
 * It removes dialog 3, resets the fields, takes the title and description from the item, and takes
 * artist, album and year from the metadata. It then refreshes the views, sets showingTrackInfo,
 * calls notifyTrackInfoChanged and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class MetadataLoadListener implements MetadataCallback {
    final Radio190620 radio;
    final AudioItem item;

    MetadataLoadListener(final Radio190620 radio, final AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.notifyTrackInfoChanged();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
