/*
 * Forwards downloader results for one item to the activity. Track info goes to onTrackInfoLoaded
 * with that item. An error only stores the raw response for reasons -3 and -1, and is ignored
 * otherwise.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements Downloader.TrackListener {
    final Radio71284 radio;
    final AudioItem item;
    TrackInfoListener(Radio71284 activity, AudioItem pl) {
        radio = activity;
        item = pl;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String rawResponse, int reason) {
        // Keep the raw response for error codes -3 and -1
        if (reason == -3 || reason == -1) {
            radio.lastBadHtml = rawResponse;
        }
    }

}
