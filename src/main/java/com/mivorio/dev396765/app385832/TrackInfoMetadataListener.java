/*
 * Fills the track-info dialog from media metadata. It dismisses dialog 3, takes the title and
 * description from the item and artist, album and year from the metadata, then shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoMetadataListener
        implements MetadataCallback {

    @Override
    public final void onMetadata(TrackMetadata m) {
        radio.removeDialog(3);
        Radio71339.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null metadata object still opens the dialog, with artist, album and year set to empty
        // strings instead of left over from an earlier track.
        if (m != null) {
            radio.trackInfoArtist = m.artist;
            radio.trackInfoAlbum = m.album;
            radio.trackInfoYear = m.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71339.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio71339.prepareTrackInfo(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    TrackInfoMetadataListener(Radio71339 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio71339 radio;
    final AudioItem item;
}
