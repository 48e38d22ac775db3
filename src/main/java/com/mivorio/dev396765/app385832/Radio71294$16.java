/*
 * Fills the radio's track-info fields for one audio item once metadata arrives, then shows dialog
 * 2 and logs an analytics event. Title and description always come from the item; artist, album
 * and year come from the metadata.
 */
package com.mivorio.dev396765.app385832;

/**
 * Callback for receiving the Metadata for a TrackInfo update.
 */
final class Radio71294$16 implements MetadataCallback {

    /**
     * The Radio object.
     */
    final Radio71294 radio;
    /**
     * The item.
     */
    final AudioItem item;

    Radio71294$16(final Radio71294 aRadio, final AudioItem anItem) {
        super();
        radio = aRadio;
        item = anItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio71294.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year set to empty
        // strings so values from an earlier track do not remain.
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
        Radio71294.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio71294.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "MediaMetadata");
    }
}
