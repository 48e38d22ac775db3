/*
 * Closes dialog 3, fills the track-info fields of the given Radio82459 and then opens dialog 2, so
 * the dialog is opened after its values are set; an analytics event records this path.
 */
package com.mivorio.dev396765.app385832;

/**
 * Shows the track-info dialog with only the item's title and description, with every other field
 * left empty.
 */
final class Radio82459TrackInfoErrorRunnable implements Runnable {
    private final Radio82459 radio82459;
    private final AudioItem item;

    Radio82459TrackInfoErrorRunnable(final Radio82459 radio82459, final AudioItem item) {
        this.radio82459 = radio82459;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio82459.removeDialog(3);
        // Starts the track info at the top rather than at an earlier track's scroll position.
        this.radio82459.trackInfoScrollY = 0;
        this.radio82459.trackInfoTitle = this.item.title;
        this.radio82459.trackInfoArtist = "";
        this.radio82459.trackInfoAlbum = "";
        this.radio82459.trackInfoYear = "";
        this.radio82459.trackInfoShoutcast = "";
        this.radio82459.trackInfoDescription = this.item.description;
        // Set before showDialog(2), so the flag is already true when dialog 2 is opened.
        this.radio82459.showingTrackInfo = true;
        this.radio82459.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
