/*
 * Receives the Shoutcast info load for one audio item and passes a loaded StreamInfo with the item
 * to access$3100.
 */
package com.mivorio.dev396765.app385832;

final class TrackListenerCallback implements ShoutcastInfoTask.LoadListener
{
    final AudioItem item;
    final Radio71276 radio;

    TrackListenerCallback(Radio71276 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo)
    {
        Radio71276.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Only error codes -1 and -3 store the returned HTML in lastBadHtml. Any other code leaves
        // the previous value in place.
        if (errorCode != -3)
        {
            if (errorCode == -1)
            {
                radio.lastBadHtml = html;
                return;
            }
            return;
        }
        else
            radio.lastBadHtml = html;
    }
}
