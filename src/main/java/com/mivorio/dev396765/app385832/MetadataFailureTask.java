/*
 * Runnable that fills the outer Radio190605's track fields from the audio item alone, leaving
 * artist, album, genre and comment empty, then shows dialog 2 and logs the lookup as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class MetadataFailureTask implements Runnable {
    final AudioItem item;
    final Radio190605 outer;

    MetadataFailureTask(Radio190605 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
    	this.outer.removeDialog(3);
    	this.outer.finishTrackInfoRequest();
    	// Preparing before the fields are set and updating after matches the order the dialog code
    	// expects here.
    	this.outer.prepareTrackInfoDialog();
    	this.outer.trackTitle = this.item.title;
    	this.outer.trackArtist = "";
    	this.outer.trackAlbum = "";
    	this.outer.trackGenre = "";
    	this.outer.trackComment = "";
    	this.outer.trackDescription = this.item.description;
    	this.outer.updateTrackInfoDialog();
    	this.outer.showingTrackInfo = true;
    	this.outer.showDialog(2);
    	Analytics.trackEvent("Radio", "Show Track Info","Error (AssetFileDescriptor)");
    }
}
