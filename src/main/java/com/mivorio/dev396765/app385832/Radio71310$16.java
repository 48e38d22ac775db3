/*
 * Fills the radio screen's track info fields for one item from the loaded metadata, or with empty
 * artist, album and year when none arrives, then refreshes the UI and opens the info dialog. The
 * fields are set before updateUi and showDialog so both see the new values.
 */
package com.mivorio.dev396765.app385832;

final class Radio71310$16 implements MetadataCallback {
	final Radio71310 radio;
    final AudioItem val$item;

    Radio71310$16(Radio71310 radio, AudioItem item) {
        this.radio = radio;
    	this.val$item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata info) {
        this.radio.removeDialog(3);
        this.radio.saveState();
        this.radio.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.description;
        this.radio.updateUi();
        this.radio.showingTrackInfo = true;
        this.radio.restoreScroll();
        this.radio.showDialog(2);
        // The event label records that this info came from media metadata.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
