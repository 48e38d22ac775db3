/*
 * Listener bound to one radio screen and one audio item: it passes track info on to the radio, and
 * keeps the page text whenever the response status is -3 or -1.
 */
package com.mivorio.dev396765.app385832;

final class Radio71287$15
    implements Downloader.TrackListener
{

    Radio71287$15(Radio71287 radio71287, AudioItem audioitem)
    {
        radio = radio71287;
        item = audioitem;
    }

	final Radio71287 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onResponse(String page, int status)
    {
        if (status == -3 || status == -1)
        {
        	radio.lastBadHtml = page;
        }
    }
}
