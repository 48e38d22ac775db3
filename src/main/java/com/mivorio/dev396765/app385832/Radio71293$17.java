/*
 * Shows track info from the item alone: it closes dialog 3 and stops loading, then clears artist,
 * album, year and Shoutcast. Title and description come from the item, and it then renders the
 * fields, shows dialog 2 and logs an error-labelled analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71293$17 implements Runnable {
Radio71293$17(final Radio71293 this$0, final AudioItem val$item) {
this.radio = this$0;
this.item = val$item;
}
final Radio71293 radio;
final AudioItem item;

@Override
public final void run() {
radio.removeDialog(3);
radio.stopLoadingTrackInfo();
radio.updateButtons();
radio.trackInfoTitle = item.title;
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.renderTrackInfo();
radio.showingTrackInfo = true;
radio.showDialog(2);
Analytics.trackEvent("Radio", "Show Track Info",
"Error (AssetFileDescriptor)");
}
}
