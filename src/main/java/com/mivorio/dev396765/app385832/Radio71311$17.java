/*
 * Runnable for one audio item on a Radio71311 screen. It replaces dialog 3 with dialog 2, showing
 * only the item's title and description with the other track fields empty, and logs the event
 * labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app385832;

final class Radio71311$17
    implements Runnable
{

    final Radio71311 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio71311.clearTrackInfoViews(this$0);
        // Here the dialog is prepared before the fields are set; the metadata callback prepares it
        // only after refreshing the views.
        Radio71311.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio71311.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio71311$17(Radio71311 radio71311, AudioItem audioitem)
    {
        this$0 = radio71311;
        item = audioitem;
    }
}
