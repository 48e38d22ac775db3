/*
 * Forwards downloader events for one audio item to a Radio71294 instance: track info goes to
 * Radio71294 together with the stored item, and some status reports have their HTML body kept on
 * the radio.
 */
package com.mivorio.dev396765.app385832;

/**
 * Callback for listening to Downloader events
 */
final class Radio71294$15 implements Downloader.TrackListener {

    /**
     * The Radio object.
     */
    final Radio71294 radio;

    /**
     * The item.
     */
    final AudioItem item;

    Radio71294$15(final Radio71294 aRadio, final AudioItem anItem) {
        super();
        radio = aRadio;
        item = anItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        Radio71294.access$3100(radio, item, info);
    }

    @Override
    public final void onStatus(final String htmlContent, final int statusCode) {
        // Other status codes leave lastBadHtml unchanged, so it keeps the body from the latest -3
        // or -1 report.
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = htmlContent;
        }
    }
}
