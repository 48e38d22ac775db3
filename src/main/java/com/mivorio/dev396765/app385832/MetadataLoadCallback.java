/*
 * Receives the metadata loaded for one audio item and fills the radio screen's track-info fields
 * from it, then shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class MetadataLoadCallback implements MetadataCallback
{
    final AudioItem item;
    final Radio71276 radio;

    MetadataLoadCallback(Radio71276 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        Radio71276.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog. Only artist, album and year are blanked; the title
        // and description always come from the item.
        if (metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71276.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio71276.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
