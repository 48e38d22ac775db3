/*
 * Callback that, when metadata for an AudioItem arrives, removes dialog 3 and fills the Radio71285
 * trackInfo fields from the item and the metadata. It then shows dialog 2 and logs an analytics
 * event tagged MediaMetadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71285$16 implements MetadataCallback {
    final Radio71285 radio;
    final AudioItem item;

    Radio71285$16(Radio71285 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio71285.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year blanked so values from
        // an earlier track are not shown.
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
        Radio71285.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio71285.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
