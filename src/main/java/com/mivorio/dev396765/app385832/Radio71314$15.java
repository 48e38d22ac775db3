/*
 * Listener for a ShoutcastInfoTask lookup about one AudioItem. On success it passes the item and
 * stream info to Radio71314.access$3100; on failure it keeps the returned HTML in lastBadHtml only
 * for error codes -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class Radio71314$15 implements ShoutcastInfoTask.LoadListener {
    final AudioItem item;

    final Radio71314 activity;

    Radio71314$15(Radio71314 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Radio71314.access$3100(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onFailed(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            this.activity.lastBadHtml = html;
    }
}
