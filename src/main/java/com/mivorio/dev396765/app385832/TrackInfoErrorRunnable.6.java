package com.mivorio.dev396765.app385832;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are blanked so that
 * none from an earlier track are shown.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio71265 owner;
    final AudioItem item;
    TrackInfoErrorRunnable(Radio71265 radio, AudioItem item) {
        super();
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio71265.access$5200(owner);
        Radio71265.access$5400(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Radio71265.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
