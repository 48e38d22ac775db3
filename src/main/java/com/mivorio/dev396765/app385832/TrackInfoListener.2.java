/*
 * Track-info listener for one audio item that forwards received info to the outer Radio190605 and,
 * for two error codes, keeps the error message there.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements TrackInfoFetcher.TrackListener {
    final AudioItem item;
    final Radio190605 outer;
    
    TrackInfoListener(Radio190605 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.onTrackInfoReceived(this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; every other code is dropped without any effect.
        if ((code != -3) && (code != -1))
        	return;
        outer.trackInfoError = message;
    }
}
