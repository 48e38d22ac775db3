/*
 * Fallback for one audio item that shows the track-info dialog with only the item's title and
 * description. It leaves artist, album, year and stream text blank and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

// Inner class
final class Radio259137$17
    implements Runnable
{
    final Radio259137 outer;
    final AudioItem item;
            
    Radio259137$17(Radio259137 r, AudioItem audioitem)
    {
        outer = r;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as in the metadata path, before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.refreshTrackInfoLayout();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
