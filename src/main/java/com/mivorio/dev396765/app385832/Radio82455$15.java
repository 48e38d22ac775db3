/*
 * Relays the result of a Shoutcast info load for one captured audio item back to its Radio82455.
 */
package com.mivorio.dev396765.app385832;

final class Radio82455$15 implements ShoutcastInfoTask.LoadListener {
    final AudioItem val$item;
    final Radio82455 this$0;

    Radio82455$15(Radio82455 radio, AudioItem audioitem) {
        this.this$0 = radio;
        this.val$item = audioitem;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streaminfo) {
        Radio82455.access$3100(this$0, val$item, streaminfo);
    }

    @Override
    public final void onLoadFailed(String s, int i) {
        // Only codes -3 and -1 store the failure text in lastBadHtml; any other code leaves it as
        // it was.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
