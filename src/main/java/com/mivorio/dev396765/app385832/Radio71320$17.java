/*
 * Fallback that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and Shoutcast empty. It closes dialog 3 first and logs the event under an
 * AssetFileDescriptor error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71320$17 implements Runnable {
    final Radio71320 radio;
    final AudioItem item;

    Radio71320$17(final Radio71320 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Radio71320.access$5200(radio);

        Radio71320.access$5400(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio71320.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);  // the track info dialog.

        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
