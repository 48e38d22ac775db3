/*
 * Runnable tied to one Radio71344 and AudioItem that removes dialog 3 and shows dialog 2 with only
 * the item's title and URL, blanking every other track-info field. Unlike Radio71344$16, it calls
 * access$5400 before the fields are set and logs the Error (AssetFileDescriptor) label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71344$17 implements Runnable {
    final Radio71344 radio;
    final AudioItem val$item;

    Radio71344$17(Radio71344 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        Radio71344.access$5200(this.radio);
        Radio71344.access$5400(this.radio);
        this.radio.trackInfoTitle = this.val$item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoGenre = "";
        this.radio.trackInfoComment = "";
        this.radio.trackInfoUrl = this.val$item.url;
        Radio71344.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
