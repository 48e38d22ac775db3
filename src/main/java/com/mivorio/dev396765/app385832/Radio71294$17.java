/*
 * Shows the track-info dialog for one audio item without metadata: the title and description come
 * from the item, every other track-info field is blanked, then dialog 2 is shown and an analytics
 * event is logged with the "Error (AssetFileDescriptor)" label.
 */
package com.mivorio.dev396765.app385832;

/**
 * Runnable to display the Track Info dialog
 */
final class Radio71294$17 implements Runnable {

    /**
     * The Radio object.
     */
    final Radio71294 radio;

    /**
     * The item.
     */
    final AudioItem item;

    Radio71294$17(final Radio71294 aRadio, final AudioItem anItem) {
        super();
        radio = aRadio;
        item = anItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio71294.access$5200(radio);
        Radio71294.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Blanked explicitly so values from a previously shown track do not carry over.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71294.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
