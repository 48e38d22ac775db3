/*
 * Runnable that shows the track-info dialog with only the item's title and description, clearing
 * the other fields first so an earlier track's values do not show, and logs the
 * AssetFileDescriptor error event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71302$17 implements Runnable {
    final Radio71302 radio;
    final AudioItem item;

    Radio71302$17(Radio71302 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio71302.access$5200(radio);
        Radio71302.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71302.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
