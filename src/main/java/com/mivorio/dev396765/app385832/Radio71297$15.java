/*
 * Listener tied to one AudioItem: it passes track info to Radio71297.showTrackInfo and, for error
 * codes -3 or -1, keeps the error string in lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71297$15
implements Downloader.TrackListener
{

    final Radio71297 radio;

    final AudioItem item;

    Radio71297$15(Radio71297 _radio, AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
