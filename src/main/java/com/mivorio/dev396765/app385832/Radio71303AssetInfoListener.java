/*
 * Receives the metadata lookup result for an item. It removes dialog 3, then sets the activity's
 * track-info fields from the item and the metadata, clears the Shoutcast field, resets the scroll
 * to the top, shows dialog 2 and logs an analytics event. The title and description always come
 * from the item, never from the metadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71303AssetInfoListener implements TrackInfoTask.Listener {
    final Radio71303 activity;
    final AudioItem item;

    Radio71303AssetInfoListener(Radio71303 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamInfo metadata) {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // A failed lookup (StreamInfo.empty()) still shows the dialog, with artist, album and year
        // set to empty strings.
        if (metadata != StreamInfo.empty()) {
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
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
