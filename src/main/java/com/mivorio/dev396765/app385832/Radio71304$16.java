/*
 * Fills a Radio71304's track info fields once metadata for an item arrives, then removes dialog 3,
 * shows dialog 2 and logs a "Show Track Info" analytics event labelled MediaMetadata.
 */
package com.mivorio.dev396765.app385832;

final class Radio71304$16 implements MetadataCallback
{
    final Radio71304 radio;
    final com.mivorio.dev396765.app385832.AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        radio.removeDialog(3);
        Radio71304.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Without metadata, the artist, album and year are set to empty strings, so values from a
        // track shown earlier do not carry over.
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
        Radio71304.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio71304.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio71304$16(Radio71304 radio, com.mivorio.dev396765.app385832.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
