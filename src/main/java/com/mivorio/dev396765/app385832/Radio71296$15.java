/*
 * Receives track-info results for one audio item and passes them to the outer screen's display
 * helper. Error codes -3 and -1 make the outer screen record the failing description in
 * lastBadPage; other codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio71296$15 implements Downloader.TrackListener {

    Radio71296$15(
            Radio71296 radio71296,
            final AudioItem audioItem) {
        this.outer = radio71296;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo) {

        Radio71296.showTrackInfo(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onError(
            final String trackDescription,
            final int errorCode) {

        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadPage = trackDescription;
        }
    }

    final Radio71296 outer;

    final AudioItem item;
}
