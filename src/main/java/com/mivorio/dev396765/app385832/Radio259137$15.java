/*
 * Listener bound to one audio item. It hands loaded stream info to the outer Radio259137 for
 * display and stores the message of certain errors on it.
 */
package com.mivorio.dev396765.app385832;

// Inner class
final class Radio259137$15
    implements ShoutcastInfoTask.LoadListener
{
    final Radio259137 outer;
    final AudioItem item;
            
    Radio259137$15(Radio259137 r, AudioItem audioitem)
    {
        outer = r;
        item = audioitem;
    }

    // stream info is loaded
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String message, int error)
    {
        // Only error codes -3 and -1 keep their message in lastBadHtml. Other codes are dropped.
        if (error == -3 || error == -1)
        {
            outer.lastBadHtml = message;
        }
    }
}
