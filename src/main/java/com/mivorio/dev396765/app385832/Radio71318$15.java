package com.mivorio.dev396765.app385832;

/**
 * Holds the item the request was made for, so results are shown against that item.
 */
final class Radio71318$15 implements TrackInfoFetcher.TrackListener {
    final Radio71318 radio;
    final AudioItem item;

    Radio71318$15(final Radio71318 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    /**
     * Called when track info is available.
     * @param  trackInfo the resulting track info
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }
    /**
     * Called when track info could not be obtained.
     * @param  html  the received text
     * @param  errorType the ID of the error
     */
    @Override
    public final void onError(final String html, final int errorType)
    {
        // the text is only kept for error codes -3 and -1
        if (errorType == -3
        ||  errorType == -1)
        {
            // Other error types leave lastBadHtml as it was rather than clearing it.
            radio.lastBadHtml = html;
        }
    }
}
