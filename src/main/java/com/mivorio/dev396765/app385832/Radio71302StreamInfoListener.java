/*
 * Receives the result of a track-info lookup for one stream item and passes the item and that
 * result to the radio's showTrackInfo, first noting the item's URI when the lookup failed.
 */
package com.mivorio.dev396765.app385832;

final class Radio71302StreamInfoListener implements TrackInfoTask.Listener {
    final Radio71302 radio;
    final AudioItem item;

    Radio71302StreamInfoListener(Radio71302 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamInfo streamInfo)
    {
        // A failed lookup (StreamInfo.empty()) keeps the stream's URL in lastBadHtml.
        if (streamInfo == StreamInfo.empty())
            radio.lastBadHtml = item.uri;
        radio.showTrackInfo(item, streamInfo);
    }
}
