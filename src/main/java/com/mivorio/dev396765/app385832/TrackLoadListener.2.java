/*
 * Passes loaded stream info for an item to Radio190620.showTrackInfo. On failure it stores the
 * failure text in lastBadHtml for error codes -3 and -1 only, and ignores other codes.
 */
package com.mivorio.dev396765.app385832;

final class TrackLoadListener implements ShoutcastInfoTask.LoadListener {
    final Radio190620 radio;
    final AudioItem item;

    TrackLoadListener(final Radio190620 radio, final AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onTrackLoadFailed(final String s, final int errorCode) {
        if (errorCode == -3 ||
                errorCode == -1) {
            radio.lastBadHtml = s;
        }
    }
}
