/*
 * Track listener bound to one Radio114681 and one AudioItem: track info is passed to
 * Radio114681.showTrackInfo with the item, and for error code -3 or -1 the HTML is kept in
 * lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio114681$15 implements Downloader.TrackListener
{
    final Radio114681 this$0;
    final AudioItem val$item;
    
    Radio114681$15(Radio114681 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Radio114681.showTrackInfo(this.this$0, val$item, trackInfo);
    }
    
    @Override
    public final void onError(String badHtml, int errorCode)
    { 
        if (errorCode == -3 || errorCode == -1)
            this.this$0.lastBadHtml = badHtml;        
    }
}
