/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and the shoutcast field all empty. It logs an analytics event tagged Error
 * (AssetFileDescriptor). Unlike the metadata callback, it prepares the dialog before setting the
 * fields.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoErrorTask implements Runnable {

    final Radio86599 radio;
    final AudioItem item;

    TrackInfoErrorTask(Radio86599 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.prepareTrackInfoDialog();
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
