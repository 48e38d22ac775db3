/*
 * Callback that fills the activity's track-info fields from the audio item and the received
 * metadata, dismisses dialog 3, shows dialog 2 and logs an analytics event. Title and description
 * always come from the item, and the shoutcast field is always cleared.
 */
package com.mivorio.dev396765.app385832;

final class MetadataListener implements MetadataCallback {
    final Radio71298 activity;
    final AudioItem item;

    MetadataListener(Radio71298 parent, AudioItem audioItem) {
        activity = parent;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.hideTrackInfoProgressView();
        activity.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings instead.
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
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showToastWithImage();
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
