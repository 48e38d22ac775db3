/*
 * Fills the track-info fields of Radio259136 from the retrieved metadata and from the item's own
 * title and description, then replaces dialog 3 with dialog 2 and records a "MediaMetadata"
 * analytics event.
 */
package com.mivorio.dev396765.app385832;

    final class Radio259136$16
                implements MetadataCallback {
        final Radio259136 radio;
        final AudioItem item;

        Radio259136$16(Radio259136 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            radio.removeDialog(3);
            Radio259136.access$5200(radio);
            radio.trackInfoTitle = item.title;
            // With null metadata the dialog is still shown, and artist, album and year are set to
            // empty strings so no earlier track's values remain.
            if (metadata != null) {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            }
            else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio259136.access$5000(radio);
            radio.showingTrackInfo = true;
            Radio259136.access$5400(radio);
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }
