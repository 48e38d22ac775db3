/*
 * Forwards loaded stream info to the activity's showTrackInfo for the bound item. On error it
 * keeps the returned HTML in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class ShowInfoLoadListener implements ShoutcastInfoTask.LoadListener {
    final Radio114543 activity;
    final AudioItem item;

    ShowInfoLoadListener(Radio114543 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        if (errorCode == -3
                || errorCode == -1) {
            activity.lastBadHtml = badHtml;
        }
    }
}
