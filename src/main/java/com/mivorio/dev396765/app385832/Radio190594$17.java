/*
 * Shows dialog 2 with only the audio item's own title and description. It removes dialog 3, resets
 * the stored track info, prepares the dialog, blanks the artist, album, year and shoutcast fields,
 * refreshes them, and logs an analytics event tagged as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio190594$17 implements Runnable {
    final Radio190594 radio;
    final AudioItem item;

    Radio190594$17(Radio190594 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio190594.resetTrackInfoState(radio);
        Radio190594.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio190594.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
