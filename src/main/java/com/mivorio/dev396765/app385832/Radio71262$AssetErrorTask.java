/*
 * Runnable that fills the owning Radio71262's track-info fields for one AudioItem from only its
 * title and description, then removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71262$AssetErrorTask
    implements Runnable
{
    final Radio71262 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio71262.access$5200(this$0);
        Radio71262.access$5400(this$0);
        // Artist, album, year and Shoutcast fields are set to empty strings so values from an
        // earlier track do not show in the dialog.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio71262.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio71262$AssetErrorTask(Radio71262 radio71262, AudioItem audioitem)
    {
        this$0 = radio71262;
        val$item = audioitem;
    }
}
