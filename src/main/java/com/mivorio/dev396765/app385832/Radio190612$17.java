/*
 * Fallback that shows track info built only from the item's title and description, with every
 * other field blank, then shows dialog 2 and records an error event.
 */
package com.mivorio.dev396765.app385832;

final class Radio190612$17 implements Runnable {
    final /* synthetic */ Radio190612 radio;
    final /* synthetic */ AudioItem item;
    Radio190612$17(Radio190612 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackDialogState();
        // Unlike the metadata callback, this saves state before the fields and showingTrackInfo
        // are set.
        radio.saveTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
