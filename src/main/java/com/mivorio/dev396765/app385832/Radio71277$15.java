/*
 * Listener tying one Radio71277 and one AudioItem to a ShoutcastInfoTask: a successful load hands
 * the item and its StreamInfo back to the radio.
 */
package com.mivorio.dev396765.app385832;

final class Radio71277$15
        implements ShoutcastInfoTask.LoadListener
{
    final Radio71277 radio;
    final AudioItem item;

    Radio71277$15(Radio71277 paramRadio71277, AudioItem paramAudioItem)
    {
        this.radio = paramRadio71277;
        this.item = paramAudioItem;
    }

    @Override
    public final void onLoaded(StreamInfo paramStreamInfo)
    {
        Radio71277.access$3100(this.radio, this.item, paramStreamInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; any other code is dropped.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.radio.lastBadHtml = paramString;
        }
    }
}
