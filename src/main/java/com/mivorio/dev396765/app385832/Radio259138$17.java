/*
 * Fallback that shows the track-info dialog for one item using only its title and description,
 * with the other fields empty, and logs the error case to analytics.
 */
package com.mivorio.dev396765.app385832;

final class Radio259138$17 implements Runnable {
    final Radio259138 outer;
    final AudioItem item;

    Radio259138$17(Radio259138 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // Unlike the metadata path, this prepares the dialog before the fields are set and bound.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.bindTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
