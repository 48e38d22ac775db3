/*
 * Copies a finished metadata lookup for one item into the radio's shared track-info fields,
 * refreshes the view and shows the track-info dialog, then logs a "MediaMetadata" analytics event.
 * The title and description always come from the item, not from the metadata.
 */
package com.mivorio.dev396765.app385832;

final class MetadataInfoCallback implements MetadataCallback {
    final Radio71292 radio;

    final AudioItem item;

    MetadataInfoCallback(Radio71292 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year set to empty
        // strings rather than left at reset values.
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
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
