/*
 * Runnable that shows the track-info dialog for an AudioItem when no metadata is available: title
 * and description come from the item, while artist, album, year and the shoutcast field are
 * blanked. Unlike the metadata callback, it prepares the dialog before filling the fields, and it
 * logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71259$17 implements Runnable {
    final com.mivorio.dev396765.app385832.Radio71259 radio;
    final com.mivorio.dev396765.app385832.AudioItem item;

    Radio71259$17(com.mivorio.dev396765.app385832.Radio71259 radio, com.mivorio.dev396765.app385832.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2); // TRACK_INFO
        com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
