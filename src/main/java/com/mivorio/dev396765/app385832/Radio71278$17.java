/*
 * Shows track info when no metadata is available: removes dialog 3, clears and prepares the track
 * info, sets only the track's title and description, blanks the other fields, then shows dialog 2
 * and logs the event. Here prepareTrackInfoDialog runs before the fields are filled.
 */
package com.mivorio.dev396765.app385832;

final class Radio71278$17 implements Runnable {
    final Radio71278 outer;
    final AudioItem track;

    Radio71278$17(Radio71278 radio, AudioItem item) {
        this.outer = radio;
        this.track = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio71278.clearTrackInfoState(this.outer);
        Radio71278.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.track.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        Radio71278.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
