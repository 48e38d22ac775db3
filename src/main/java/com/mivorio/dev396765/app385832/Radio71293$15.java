/*
 * Passes stream info loaded for one item to Radio71293.gotTrackInfo; on error codes -3 or -1 it
 * stores the returned HTML in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev396765.app385832;

final class Radio71293$15 implements ShoutcastInfoTask.LoadListener {
Radio71293$15(final Radio71293 this$0, final AudioItem val$item) {
this.radio = this$0;
this.item = val$item;
}
final Radio71293 radio;
final AudioItem item;

@Override
public final void onInfoLoaded(StreamInfo info) {
radio.gotTrackInfo(item, info);
}

@Override
public final void onError(String html, int errorType) {
if (errorType == -3
|| errorType == -1) {
radio.lastBadHtml = html;
}
}
}
