/*
 * Listener given to a ShoutcastInfoTask for one AudioItem. Loaded stream info goes back to
 * Radio71305 together with that item. For error codes -3 or -1 the failing HTML is kept on the
 * radio.
 */
package com.mivorio.dev396765.app385832;

final class Radio71305$15 implements ShoutcastInfoTask.LoadListener {
    final Radio71305 radio;
    final AudioItem item;

    Radio71305$15(Radio71305 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final StreamInfo streamInfo) {
        Radio71305.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onLoadError(final String badHtml, final int n) {
        if (n == -3 || n == -1) {
            radio.lastBadHtml = badHtml;
        }
    }
}
