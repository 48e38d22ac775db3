/*
 * Listener that passes fetched TrackInfo for one AudioItem back to Radio71262 through access$3100.
 */
package com.mivorio.dev396765.app385832;

final class Radio71262$TrackInfoListener implements TrackInfoFetcher.TrackListener
{
    final Radio71262 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoFailed(String html, int reason)
    {
        // Only reasons -3 and -1 keep the returned HTML in lastBadHtml; any other reason is
        // ignored.
        switch (reason) {
        case -3: 
        case -1: 
            this$0.lastBadHtml = html;
            return;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        Radio71262.access$3100(this$0, val$item, info);
    }

    Radio71262$TrackInfoListener(Radio71262 radio71262_this, AudioItem audioitem)
    {
        this$0 = radio71262_this;
        val$item = audioitem;
    }
}
