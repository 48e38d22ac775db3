/*
 * Metadata callback that rebuilds the track-info fields of its Radio114681 from the bound item and
 * the received metadata, then prepares the fields, marks the info as showing, updates the dialog
 * and shows dialog 2 after removing dialog 3. An analytics event labelled MediaMetadata is
 * recorded at the end.
 */
package com.mivorio.dev396765.app385832;

final class Radio114681$16 implements MetadataCallback
{
    final Radio114681 this$0;
    final AudioItem val$item;
    
    Radio114681$16(Radio114681 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        this.this$0.removeDialog(3);
        Radio114681.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;        
        // With null metadata, artist, album and year become empty strings rather than null, so
        // later steps always get strings.
        if (trackMetadata != null)
        {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";    
            this.this$0.trackInfoAlbum = "";    
            this.this$0.trackInfoYear = "";    
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        Radio114681.prepareTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio114681.updateTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
