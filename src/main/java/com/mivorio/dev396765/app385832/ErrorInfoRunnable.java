/*
 * Fills the track-info fields of a Radio71273 from an AudioItem alone and shows dialog 2 after
 * removing dialog 3. Only the title and description come from the item; artist, album, year and
 * the shoutcast field are blanked.
 */
package com.mivorio.dev396765.app385832;

final class ErrorInfoRunnable implements Runnable {

    final Radio71273 radio;
    final AudioItem item;
    
    ErrorInfoRunnable(Radio71273 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio71273.clearTrackInfo(radio);
        Radio71273.prepareTrackInfoDialog(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio71273.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The "Error (AssetFileDescriptor)" label separates this path from the "MediaMetadata"
        // label used by MetadataInfoCallback.
        Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }

}
