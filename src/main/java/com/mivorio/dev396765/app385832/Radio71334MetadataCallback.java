/*
 * Receives the metadata for one AudioItem and shows it on Radio71334: it removes dialog 3, fills
 * the track-info fields from the item and the metadata, sets showingTrackInfo and opens dialog 2,
 * then logs an analytics event labelled MediaMetadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71334MetadataCallback implements MetadataCallback {

    final Radio71334 radio;
    
    final AudioItem item;
    
    Radio71334MetadataCallback(Radio71334 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * @param metadata track metadata, may be <code>null</code>
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
                    radio.removeDialog(3);
                    Radio71334.access$5200(radio);
                    radio.trackInfoTitle = item.title;
                    // A null metadata leaves artist, album and year as empty strings instead of
                    // the previous track's values; the Shoutcast field is cleared in both cases.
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
                    Radio71334.access$5000(radio);
                    radio.showingTrackInfo = true;
                    Radio71334.access$5400(radio);
                    radio.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                }

}
