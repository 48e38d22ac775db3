/*
 * Loader callback that passes received stream info, together with its item, to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev396765.app385832;

final class StreamInfoListener implements StreamInfoLoader.LoadListener {
    final Radio71298 activity;
    final AudioItem item;

    StreamInfoListener(Radio71298 parent, AudioItem audioItem) {
        activity = parent;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onLoadError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml; all other errors are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
