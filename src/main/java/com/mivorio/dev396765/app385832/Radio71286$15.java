/*
 * Handles a Shoutcast info lookup for one track: success passes the stream info and track to
 * showTrackInfo, and failure stores the message in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class Radio71286$15
    implements ShoutcastInfoTask.LoadListener
{

    Radio71286$15(Radio71286 radio, AudioItem audioitem)
    {
        this.radio = radio;
        track = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo1)
    {
        radio.showTrackInfo(track, streaminfo1);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }

    final Radio71286 radio;
    final AudioItem track;
}
