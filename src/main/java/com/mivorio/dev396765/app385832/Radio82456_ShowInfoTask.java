/*
 * Runnable that shows the track info dialog using only the AudioItem's title and description,
 * blanking every metadata field, and logs the analytics event under an error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio82456_ShowInfoTask implements Runnable {
    final Radio82456 this$0;
    final AudioItem item;

    Radio82456_ShowInfoTask(Radio82456 radio82456, AudioItem audioitem) {
        this$0 = radio82456;
        item = audioitem;
    }

    @Override
    public final void run() {
        byte byte0 = 3;
        this$0.removeDialog(byte0);
        this$0.init_iids();
        this$0.enableDisableInfoButton();
        this$0.trackInfoTitle = item.title;
        // These are blanked rather than left alone so a previous track's details do not carry
        // over.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.loadTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
