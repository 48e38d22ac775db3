/*
 * Runnable that fills the activity's track-info fields with only the item's title and description,
 * blanking artist, album, year and shoutcast. It then marks track info as showing, shows dialog 2
 * and logs an analytics event for the error path.
 */
package com.mivorio.dev396765.app385832;

final class ShowErrorTrackInfo implements Runnable {
    final Radio71284 radio;
    final AudioItem item;
    ShowErrorTrackInfo(Radio71284 activity, AudioItem pl) {
        radio = activity;
        item = pl;
    }

    // Shows the track info dialog with only the item's own title and description
    @Override // Runnable
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.saveTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.addTrackInfoIfNeeded();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
