/*
 * Fills in track info for one audio item when metadata arrives. It closes dialog 3 and resets the
 * info fields, then takes title and description from the item and artist, album and year from the
 * metadata. When the metadata is null those three are blanked, and the shoutcast text is always
 * cleared. It then refreshes the views, marks info as showing, prepares it, opens dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71283$16
    implements MetadataCallback
{
    final Radio71283 this$0;
    final AudioItem item;

    Radio71283$16(Radio71283 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
