/*
 * Forwards track info for one AudioItem to Radio71289 through access$3100 and keeps the HTML of
 * some failed responses.
 */
package com.mivorio.dev396765.app385832;

/*
 * TrackListener implementation that passes a TrackInfo object on to the Radio screen
 */
final class Radio71289_TrackListener implements Downloader.TrackListener {
    final Radio71289 radio;
    final AudioItem item;
    
    Radio71289_TrackListener(Radio71289 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        com.mivorio.dev396765.app385832.Radio71289.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int responseCode) {
        // Only response codes -3 and -1 store the HTML in lastBadHtml; any other error is ignored.
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = badHtml;
        }
    }
}
