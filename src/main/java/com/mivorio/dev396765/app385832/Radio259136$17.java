/*
 * Fallback used when no metadata is available: it replaces dialog 3 with dialog 2, showing only
 * the item's title and description with the other track-info fields emptied, and logs the event
 * under the "Error (AssetFileDescriptor)" label.
 */
package com.mivorio.dev396765.app385832;

    final class Radio259136$17
            implements Runnable {
        final Radio259136 radio;
        final AudioItem item;

        Radio259136$17(Radio259136 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Radio259136.access$5200(radio);
            Radio259136.access$5400(radio);
            radio.trackInfoTitle = this.item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = this.item.description;
            Radio259136.access$5000(radio);
            // Set before dialog 2 is shown, as on the metadata path.
            radio.showingTrackInfo = true;
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
