/*
 * Runnable for the error path, labelled AssetFileDescriptor in analytics. It fills only the title
 * and description from the bound item, blanks the artist, album, year and Shoutcast fields, and
 * then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev396765.app385832;

final class Radio114681$17 implements Runnable
{
    final Radio114681 this$0;
    final AudioItem val$item;
    
    Radio114681$17(Radio114681 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Radio114681.resetTrackInfo(this.this$0);
        Radio114681.updateTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio114681.prepareTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
