/*
 * Callback that, once metadata for an AudioItem arrives, removes dialog 3, fills the Radio71259
 * track-info fields from the item and the metadata, binds the views and shows dialog 2, then logs
 * an analytics event tagged MediaMetadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71259$16 implements MetadataCallback {
    final com.mivorio.dev396765.app385832.Radio71259 radio;
    final com.mivorio.dev396765.app385832.AudioItem item;

    Radio71259$16(com.mivorio.dev396765.app385832.Radio71259 radio, com.mivorio.dev396765.app385832.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(com.mivorio.dev396765.app385832.TrackMetadata meta) {
        radio.removeDialog(3);
        radio.clearTrackInfo();

        // General info
        radio.trackInfoTitle = item.title;

        // Meta data (if present)
        if (meta != null) {
            radio.trackInfoArtist = meta.artist;
            radio.trackInfoAlbum = meta.album;
            radio.trackInfoYear = meta.year;
        } else {
            radio.trackInfoArtist  = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        // Views are bound only after every field is set, and showingTrackInfo is set before the
        // dialog is prepared and shown.
        radio.bindTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2); // TRACK_INFO
        com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
