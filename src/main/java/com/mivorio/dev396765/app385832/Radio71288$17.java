/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and shoutcast, and logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71288$17 implements Runnable {
    final Radio71288 radio;
    final AudioItem item;

    Radio71288$17(Radio71288 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio71288.access$5200(radio);
        // Unlike in the metadata callback, access$5400 runs here before the fields are filled.
        Radio71288.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71288.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
