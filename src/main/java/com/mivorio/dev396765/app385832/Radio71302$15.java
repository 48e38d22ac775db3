package com.mivorio.dev396765.app385832;

final class Radio71302$15 implements StreamInfoFetcher.Listener {
    final Radio71302 radio;
    final AudioItem item;

    Radio71302$15(Radio71302 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Radio71302.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = message;
    }
}
