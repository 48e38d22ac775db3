/*
 * Fallback for when no metadata can be read for an item: it shows the info dialog with only the
 * item's title and description, and the other fields blank.
 */
package com.mivorio.dev396765.app385832;

final class Radio71310$17 implements Runnable {
	final Radio71310 radio;
    final AudioItem val$item;

    Radio71310$17(Radio71310 radio, AudioItem item) {
        this.radio = radio;
    	this.val$item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.saveState();
        this.radio.restoreScroll();
        this.radio.trackInfoTitle = this.val$item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.description;
        this.radio.updateUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // This label keeps this error path apart from the metadata path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
