/*
 * Listener for the track-info fetcher: a result is passed to Radio71343.showTrackInfo together
 * with the item, and errors may record the response body.
 */
package com.mivorio.dev396765.app385832;

final class Radio71343_TrackListener implements TrackInfoFetcher.TrackListener {
    final AudioItem item;
    final Radio71343 radio;

    Radio71343_TrackListener(Radio71343 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        Radio71343.showTrackInfo(this.radio, this.item, trackInfo);
    }

    @Override
    public final void onError(String httpBody, int errorCode) {
        // Cases -3 and -1 store the HTTP body in lastBadHtml. Case -3 then falls through to
        // return, and every other code is ignored.
        switch (errorCode) {
            case -3:
                this.radio.lastBadHtml = httpBody;
            case -2:
            default:
                return;
            case -1:
                this.radio.lastBadHtml = httpBody;
        }
    }
}
