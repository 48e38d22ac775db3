/*
 * Shows the track-info dialog with only the item's title and description after track info could
 * not be obtained: it dismisses dialog 3, resets the fields, blanks artist, album, year and
 * Shoutcast, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio71339 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio71339 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clearing comes before prepare and before the fields are assigned, so nothing from an
        // earlier track is left in the dialog.
        Radio71339.clearTrackInfo(radio);
        Radio71339.prepareTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71339.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
