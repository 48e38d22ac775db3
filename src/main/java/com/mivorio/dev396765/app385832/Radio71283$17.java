/*
 * Fallback that shows track info with only the item's title and description. It closes dialog 3,
 * then clears and prepares the info before the fields are set, unlike the metadata path. It blanks
 * artist, album, year and shoutcast text, refreshes the views, opens dialog 2 and logs an error
 * event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71283$17
    implements Runnable
{
    final Radio71283 this$0;
    final AudioItem item;

    Radio71283$17(Radio71283 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
