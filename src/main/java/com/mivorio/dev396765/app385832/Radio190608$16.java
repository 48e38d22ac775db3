/*
 * Fills the radio's track-information fields from the metadata result for one audio item, marks
 * track info as showing, then opens dialog 2 and records an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio190608$16 implements MetadataCallback {
    final Radio190608 radio;
    final AudioItem item;
    
    Radio190608$16(Radio190608 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        // close the progress dialog and fill in the track information
        radio.removeDialog(3);
        Radio190608.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no earlier track's values remain.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared either way, and the description always comes from the
        // item rather than the metadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio190608.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio190608.access$5400(radio);
        // display the track information
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }}
