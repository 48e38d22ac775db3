/*
 * Fills the track-info fields with only the item's title and description, blanking artist, album,
 * year and Shoutcast, then shows dialog 2 and logs an error-case event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71296$17 implements Runnable {

    Radio71296$17(
            Radio71296 radio71296,
            final AudioItem audioItem) {
        this.outer = radio71296;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio71296.clearTrackInfo(this.outer);
        // This runs while the fields are still cleared; the values set below reach the screen
        // through prepareTrackInfo and dialog 2.
        Radio71296.updateTrackInfoUi(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio71296.prepareTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;

        this.outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio71296 outer;

    final AudioItem item;
}
