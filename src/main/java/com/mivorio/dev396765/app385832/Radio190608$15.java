/*
 * Receives track lookup results for one audio item, handing each received track info with that
 * item to the radio, and on failure storing the returned text only for two error codes.
 */
package com.mivorio.dev396765.app385832;

// handle retrieved track information
final class Radio190608$15 implements Downloader.TrackListener {
    final Radio190608 radio;
    final AudioItem item;
    
    Radio190608$15(Radio190608 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio190608.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // keep the returned text for these error codes
        if (errorCode == -3 || errorCode == -1) {
            // Any other error code leaves the earlier stored text unchanged.
            radio.lastBadHtml = html;
        }
    }
}
