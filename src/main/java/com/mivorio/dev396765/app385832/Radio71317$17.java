/*
 * Shows the track info dialog with only the item's title and description, blanks the artist,
 * album, year and Shoutcast fields, and logs the event under an error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71317$17 implements Runnable {
    final /* synthetic */ Radio71317 radio;
    final /* synthetic */ AudioItem item;

    Radio71317$17(Radio71317 this$0, AudioItem audioItem) {
        this.radio = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio71317.prepareTrackInfo(this.radio);
        // Unlike the metadata path, here the dialog is refreshed before the fields are set and
        // bound.
        Radio71317.refreshTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71317.bindTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
