/*
 * Fills the radio screen's track fields from an audio item and its fetched metadata, then shows
 * the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class MetadataInfoCallback implements MetadataCallback {
    final AudioItem item;
    final Radio71261 radio;

    MetadataInfoCallback(Radio71261 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackTitle = this.item.title;
        // A null metadata result still shows the dialog, with artist, album and year blanked and
        // only the item's title and description filled in.
        if (trackMetadata != null) {
            this.radio.trackArtist = trackMetadata.artist;
            this.radio.trackAlbum = trackMetadata.album;
            this.radio.trackYear = trackMetadata.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // Every field is assigned before the views are refreshed and the dialog is prepared, so
        // they pick up the new values.
        this.radio.updateTrackViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
