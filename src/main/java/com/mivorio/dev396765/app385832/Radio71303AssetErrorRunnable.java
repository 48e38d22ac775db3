package com.mivorio.dev396765.app385832;

final class Radio71303$17 implements Runnable {
    final Radio71303 activity;
    final AudioItem item;

    Radio71303$17(Radio71303 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Runs when the metadata can't be read; shows the same dialog with only the title and
        // description filled in.
        activity.removeDialog(3);
        Radio71303.access$5200(activity);
        Radio71303.access$5400(activity);
        activity.trackInfoTitle = item.title;
        // Cleared so fields from a previously shown track don't appear.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio71303.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
