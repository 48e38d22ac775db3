/*
 * Callback that, when a TrackMetadata lookup finishes, copies the item's title and description
 * plus any artist, album and year into the owning Radio71262, then removes dialog 3, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev396765.app385832;

final class Radio71262$MetadataListener
    implements MetadataCallback
{
    final Radio71262 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata)
    {
        this$0.removeDialog(3);
        Radio71262.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left over from a previous track.
        if (metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio71262.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio71262.access$5400(this$0);
        this$0.showDialog(2);
        com.mivorio.dev396765.app385832.Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio71262$MetadataListener(Radio71262 radio71262, AudioItem audioitem)
    {
        this$0 = radio71262;
        val$item = audioitem;
    }
}
