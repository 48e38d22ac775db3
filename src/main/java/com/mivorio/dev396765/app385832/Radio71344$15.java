/*
 * Listener tied to one Radio71344 and one AudioItem: track info is passed on to
 * Radio71344.access$3100 together with the item, and a status message with code -3 or -1 is stored
 * as the radio's lastErrorMessage.
 */
package com.mivorio.dev396765.app385832;

final class Radio71344$15 implements Downloader.TrackListener {
    final Radio71344 radio;
    final AudioItem val$item;

    Radio71344$15(Radio71344 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override // com.mivorio.dev396765.app385832.Downloader.TrackListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio71344.access$3100(this.radio, this.val$item, trackInfo);
    }

    @Override // com.mivorio.dev396765.app385832.Downloader.TrackListener
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            this.radio.lastErrorMessage = message;
        }
    }
}
