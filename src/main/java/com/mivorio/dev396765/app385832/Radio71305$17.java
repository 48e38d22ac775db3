/*
 * Fallback that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and the Shoutcast field, and logs it with the AssetFileDescriptor error label. Unlike the
 * metadata callback, it calls access$5400 before filling the fields rather than after.
 */
package com.mivorio.dev396765.app385832;

final class Radio71305$17 implements Runnable {
    final Radio71305 radio;
    final AudioItem item;

    Radio71305$17(Radio71305 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio71305.access$5200(radio);
        Radio71305.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71305.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
