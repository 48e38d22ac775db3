/*
 * Fills the Radio190594 track-info fields from media metadata and shows dialog 2. On each callback
 * it removes dialog 3, resets the stored track info, takes the title and description from the
 * audio item and the artist, album and year from the metadata, or blank strings when the metadata
 * is null, then refreshes the fields, prepares and shows the dialog, and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio190594$16 implements MetadataCallback {
    final Radio190594 radio;
    final AudioItem item;

    Radio190594$16(Radio190594 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        // The reset runs before the fields are filled, so values from an earlier track do not
        // remain.
        Radio190594.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        if (null != metadata) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio190594.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        Radio190594.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
