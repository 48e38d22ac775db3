/*
 * Fills the track info fields of Radio86599 once metadata has loaded and then opens the track info
 * dialog. It removes dialog 3, resets the state, and copies the item's title and description.
 * Artist, album and year come from the metadata, or are set to empty strings when it is null. An
 * analytics event tagged MediaMetadata is logged at the end.
 */
package com.mivorio.dev396765.app385832;

final class MetadataInfoCallback implements MetadataCallback {

    final Radio86599 radio;
    final AudioItem item;

    MetadataInfoCallback(Radio86599 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Preparing and showing the dialog come last, after the fields, the views and the showing
        // flag are all set.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
