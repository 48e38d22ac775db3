/*
 * Callback run when track metadata arrives: closes dialog 3, fills the activity's track-info
 * fields and shows dialog 2, then logs an analytics event. The title and description always come
 * from the item, and the metadata fields from metadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71320$16 implements MetadataCallback {
    final Radio71320 radio;
    final AudioItem item;

    Radio71320$16(final Radio71320 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {

        radio.removeDialog(3);
        Radio71320.access$5200(radio);

        if (metadata != null) {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared in both cases, so stream info from an earlier track is
        // not shown.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio71320.access$5000(radio);

        radio.showingTrackInfo = true;
        Radio71320.access$5400(radio);
        radio.showDialog(2);  // the track info dialog.

        Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
