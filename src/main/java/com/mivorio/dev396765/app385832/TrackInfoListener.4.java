/*
 * Listener bound to one audio item: track info results go to the radio screen's showTrackInfo with
 * that item, and raw response text is kept for certain codes.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements TrackListener
{
    final Radio71268 radio;

    final AudioItem item;

    TrackInfoListener(Radio71268 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Only codes -3 and -1 store the response text; any other code is ignored.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }
}
