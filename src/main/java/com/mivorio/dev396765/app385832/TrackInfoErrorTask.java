/*
 * Runnable that fills the outer Radio190603's track info fields from the audio item alone, title
 * and description, with the other fields blank, after removing dialog 3, stopping timeout timers
 * and cancelling any stream-info task, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

    final class TrackInfoErrorTask
	implements Runnable {

    final AudioItem item;

    TrackInfoErrorTask(Radio190603 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopMainThreadTimeoutTimers();
        outer.cancelTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.cancelStreamInfoTaskIfRunning();

        outer.showingTrackInfo = true;

        outer.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio190603 outer;
}
