/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the AudioItem's title and
 * description, every other trackInfo field blanked. It also logs an analytics event tagged Error
 * (AssetFileDescriptor).
 */
package com.mivorio.dev396765.app385832;

final class Radio71285$17 implements Runnable {
    final Radio71285 radio;
    final AudioItem item;

    Radio71285$17(Radio71285 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio71285.access$5200(radio);
        Radio71285.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Clearing these keeps values from a previous track out of the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71285.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
