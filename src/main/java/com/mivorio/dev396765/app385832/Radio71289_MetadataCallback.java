/*
 * Fills the Radio71289 track-info fields from an AudioItem and the metadata returned for it, then
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

/*
 * MetadataCallback implementation that shows the track info of an audio item
 */
final class Radio71289_MetadataCallback implements MetadataCallback {
    final Radio71289 radio;
    final AudioItem item;
    
    Radio71289_MetadataCallback(Radio71289 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed and access$5200 is called before any field changes.
        radio.removeDialog(3);
        com.mivorio.dev396765.app385832.Radio71289.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, not null; the Shoutcast
        // field is cleared in either case.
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
        com.mivorio.dev396765.app385832.Radio71289.access$5000(radio);
        radio.showingTrackInfo = true;
        com.mivorio.dev396765.app385832.Radio71289.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
