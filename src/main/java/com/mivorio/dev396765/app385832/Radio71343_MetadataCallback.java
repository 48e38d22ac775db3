/*
 * Callback that receives track metadata and fills the radio's track-info fields: title and
 * description from the audio item, artist, album and year from the metadata. It then shows dialog
 * 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71343_MetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Radio71343 radio;

    Radio71343_MetadataCallback(Radio71343 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata) {
        this.radio.removeDialog(3);
        Radio71343.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null metadata object leaves artist, album and year as empty strings. The shoutcast
        // field is blank in both cases.
        if (mediaMetadata != null) {
            this.radio.trackInfoArtist = mediaMetadata.artist;
            this.radio.trackInfoAlbum = mediaMetadata.album;
            this.radio.trackInfoYear = mediaMetadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71343.refreshTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        Radio71343.updateTrackInfoState(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
