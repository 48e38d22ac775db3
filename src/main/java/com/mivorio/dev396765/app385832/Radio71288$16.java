/*
 * Fills the radio's track-info fields from the item's title and description and the metadata's
 * artist, album and year, then shows dialog 2 and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71288$16 implements MetadataCallback {
    final Radio71288 radio;
    final AudioItem item;

    Radio71288$16(Radio71288 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio71288.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so no values from an earlier track remain.
        if (metadata != null) {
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
        Radio71288.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio71288.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
