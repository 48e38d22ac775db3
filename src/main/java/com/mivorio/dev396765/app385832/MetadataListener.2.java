/*
 * Callback that receives metadata for one audio item and shows it in the radio screen's track info
 * dialog, with title and description from the item and artist, album and year from the metadata.
 */
package com.mivorio.dev396765.app385832;

final class MetadataListener implements MetadataCallback
{
    final Radio71268 radio;

    final AudioItem item;

    MetadataListener(Radio71268 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog; the three metadata fields are blanked instead of
        // keeping the previous track's values.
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
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
