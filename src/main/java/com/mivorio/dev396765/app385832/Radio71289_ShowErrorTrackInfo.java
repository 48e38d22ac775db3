/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and Shoutcast cleared, and logs an analytics event for the error path.
 */
package com.mivorio.dev396765.app385832;

final class Radio71289_ShowErrorTrackInfo implements Runnable {
    final Radio71289 radio;
    final AudioItem item;
    Radio71289_ShowErrorTrackInfo(Radio71289 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        com.mivorio.dev396765.app385832.Radio71289.access$5200(radio);
        // Unlike the metadata callback, access$5400 runs here before the fields are set.
        com.mivorio.dev396765.app385832.Radio71289.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        com.mivorio.dev396765.app385832.Radio71289.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
