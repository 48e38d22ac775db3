package com.mivorio.dev396765.app385832;

final class Radio71303$16 implements MetadataCallback {
    final Radio71303 activity;
    final AudioItem item;

    Radio71303$16(Radio71303 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        Radio71303.access$5200(activity);
        activity.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year set to empty strings.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, so no text from a previous track is carried over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio71303.access$5000(activity);
        activity.showingTrackInfo = true;
        Radio71303.access$5400(activity);
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
