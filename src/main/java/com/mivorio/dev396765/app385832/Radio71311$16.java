/*
 * Metadata callback for one audio item on a Radio71311 screen. It removes dialog 3, fills the
 * track fields, and shows dialog 2. The title and description come from the item, and artist,
 * album and year come from the metadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71311$16
    implements MetadataCallback
{

    final Radio71311 this$0;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        Radio71311.clearTrackInfoViews(this$0);
        this$0.trackInfoTitle = item.title;
        // Without metadata the three fields are set empty, so values from an earlier track are not
        // shown.
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always emptied, since this source gives no value for it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio71311.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Radio71311.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio71311$16(Radio71311 radio71311, AudioItem audioitem)
    {
        this$0 = radio71311;
        item = audioitem;
    }
}
