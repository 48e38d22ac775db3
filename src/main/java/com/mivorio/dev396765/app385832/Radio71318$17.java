/*
 * Fallback run when metadata could not be read for an item. It closes the progress dialog and
 * shows track info with only the item's title and description, leaving every other field blank.
 * The analytics label marks this as the error path.
 */
package com.mivorio.dev396765.app385832;

final class Radio71318$17 implements Runnable {
    final Radio71318 radio;
    final AudioItem item;

    Radio71318$17(final Radio71318 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run()
    {
        // dialog 3: progress, dialog 2: track info
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        radio.updateTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.buildTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
