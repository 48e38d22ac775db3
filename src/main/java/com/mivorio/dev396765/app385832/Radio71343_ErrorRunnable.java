/*
 * Runnable that fills the radio's track-info fields from the audio item alone, leaving artist,
 * album, year and shoutcast blank, then shows dialog 2 and logs an analytics event for the
 * AssetFileDescriptor error path.
 */
package com.mivorio.dev396765.app385832;

final class Radio71343_ErrorRunnable implements Runnable {
    final AudioItem item;
    final Radio71343 radio;

    Radio71343_ErrorRunnable(Radio71343 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio71343.clearTrackInfo(this.radio);
        Radio71343.updateTrackInfoState(this.radio);
        // Only the title and description come from the item, since this path has no metadata.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71343.refreshTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
