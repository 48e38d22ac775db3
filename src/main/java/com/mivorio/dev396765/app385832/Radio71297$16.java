/*
 * Metadata callback tied to one AudioItem: it removes dialog 3, fills the Radio71297 track-info
 * fields from the item and the metadata, then prepares and shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71297$16
implements MetadataCallback
{

    final Radio71297 radio;

    final AudioItem item;

    Radio71297$16(Radio71297 _radio, AudioItem _item)
    {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        radio.clearInfoLoadingDialog();
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty, so only the item's title and
        // description are filled.
        if(trackmetadata != null)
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
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        // The fields are set before preparing, so the dialog is built from the new values.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
