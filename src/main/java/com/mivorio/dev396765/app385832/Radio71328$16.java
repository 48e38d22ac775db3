/*
 * Shows the track info dialog once media metadata arrives for one AudioItem. It removes dialog 3
 * and the previous track info dialog, takes the title and description from the item, and takes
 * artist, album and year from the metadata, or empty strings when the metadata is null. It then
 * fills dialog 2, marks track info as showing, refreshes it, shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71328$16 implements MetadataCallback {
    final Radio71328 activity;
    final AudioItem audioItem;

    Radio71328$16(Radio71328 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.removeTrackInfoDialog();

        // Use the original displayed title, not the metadata title.
        activity.trackInfoTitle = audioItem.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.fillDialogAfterRetrievingTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfo();
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
