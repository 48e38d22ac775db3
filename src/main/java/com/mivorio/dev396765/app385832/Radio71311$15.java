/*
 * Track listener bound to one Radio71311 screen and one audio item. Received info goes to
 * Radio71311.showTrackInfo for that item, and on some errors the html is stored in the screen's
 * lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71311$15
    implements TrackInfoFetcher.TrackListener
{

    final Radio71311 this$0;
    final AudioItem item;

    @Override
    public final void onInfo(TrackInfo ti)
    {
        Radio71311.showTrackInfo(this$0, item, ti);
    }

    @Override
    public final void onError(String html, int errorType)
    {
        // Only these error types keep the received html
        if (errorType == -3 || errorType == -1)
            this$0.lastBadHtml = html;
    }

    Radio71311$15(Radio71311 radio71311, AudioItem audioitem)
    {
        this$0 = radio71311;
        item = audioitem;
    }
}
