/*
 * Callback bound to one audio item. When track metadata arrives, it fills the outer activity's
 * track-info fields from the item and the metadata, then opens the info dialog.
 */
package com.mivorio.dev396765.app385832;

// Inner class
final class Radio259137$16
    implements MetadataCallback
{
    final Radio259137 outer;
    final AudioItem item;
            
    Radio259137$16(Radio259137 r, AudioItem audioitem)
    {
        outer = r;
        item = audioitem;
    }

    // track metadata
    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier item are not
        // shown. Title and description always come from the item.
        if (trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoLayout();
        // The fields are refreshed and the showing flag is set before dialog 2 opens, so the
        // dialog displays the new values.
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
