/*
 * Listens for the stream info lookup for one audio item and passes a successful result to the
 * owning screen's showTrackInfo; on error code -3 or -1 it stores the error text in lastBadHtml,
 * and it ignores other codes.
 */
package com.mivorio.dev396765.app385832;

final class Radio71283$15
    implements ShoutcastInfoTask.LoadListener
{
    final Radio71283 this$0;
    final AudioItem item;

    Radio71283$15(Radio71283 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
