/*
 * When reading track details fails, opens dialog 2 with only the item's title and description, and
 * clears artist, album, year and the shoutcast field. Unlike MetadataLoadListener, it calls
 * notifyTrackInfoChanged right after the reset, before the fields are filled.
 */
package com.mivorio.dev396765.app385832;

final class TrackErrorRunnable implements Runnable {
    final Radio190620 radio;
    final AudioItem item;

    TrackErrorRunnable(final Radio190620 radio, final AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.notifyTrackInfoChanged();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
