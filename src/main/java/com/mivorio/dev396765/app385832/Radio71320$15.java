/*
 * Listener for a ShoutcastInfoTask bound to one Radio71320 and AudioItem: loaded stream info is
 * passed with that item to Radio71320.access$3100. The raw HTML of a response with code -3 or -1
 * is kept in radio.lastBad7Html.
 */
package com.mivorio.dev396765.app385832;

/**
 * This is a callback class.
 */
final class Radio71320$15 implements ShoutcastInfoTask.LoadListener {
    final Radio71320 radio;
    final AudioItem item;

    Radio71320$15(final Radio71320 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(final StreamInfo info) {

        Radio71320.access$3100(radio, item, info);
    }

    @Override
    public final void onResponse(String html, int responseCode) {

        if (responseCode == -3 || responseCode == -1) {
            radio.lastBad7Html = html;
        }
    }
}
