/*
 * Shows the track-info dialog with only the item's title and description when the detailed info
 * could not be read, clearing artist, album, year and shoutcast fields, then logs an analytics
 * event tagged as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class ShowErrorTrackInfoRunnable implements Runnable {
    final Radio71292 radio;

    final AudioItem item;

    ShowErrorTrackInfoRunnable(Radio71292 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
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
