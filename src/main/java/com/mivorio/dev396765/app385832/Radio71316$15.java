/*
 * Listener built with a Radio71316 and an AudioItem: track info is passed with both to
 * Radio71316.access$3100, and for error codes -3 or -1 the error text is kept in lastBadTrackHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71316$15
    implements Downloader.TrackListener
{

    Radio71316$15(Radio71316 radio71316, AudioItem audioitem)
    {
        radio = radio71316;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Radio71316.access$3100(radio, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored.
        if(i == -3 || i == -1)
            radio.lastBadTrackHtml = s;
    }

    final Radio71316 radio;
    final AudioItem item;
    
}
