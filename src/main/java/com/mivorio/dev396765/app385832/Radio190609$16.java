/*
 * Fills the Radio190609 track-info fields for one AudioItem and then shows dialog 2 and records an
 * analytics event. Title and description always come from the item. Artist, album and year come
 * from the metadata, or become empty strings when it is null. The Shoutcast field is always
 * cleared. Dialog 3 is removed first.
 */
package com.mivorio.dev396765.app385832;

/*
* Class Radio190609.16
*/

final class Radio190609$16
    implements MetadataCallback
{

    final Radio190609 radio;
    final AudioItem item;

    Radio190609$16(Radio190609 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        Radio190609.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's own title and description.
        if (trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio190609.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio190609.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
