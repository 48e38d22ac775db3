/*
 * Shown when track info cannot be read: it fills the radio's track fields with the item's title
 * and description only, then shows the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioItem item;
    final Radio71261 radio;

    TrackInfoErrorRunnable(Radio71261 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // The dialog is prepared before the fields are filled here. updateTrackViews then pushes
        // the new values to the views.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
