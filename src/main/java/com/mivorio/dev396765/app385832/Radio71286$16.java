/*
 * Fills the activity's track info fields when media metadata arrives for a track, then shows
 * dialog 2 after removing dialog 3 and records an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71286$16
    implements MetadataCallback
{

    Radio71286$16(Radio71286 radio, AudioItem audioitem)
    {
        this.radio = radio;
        track = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        radio.lockTrackInfo();
        radio.trackInfoTitle = track.title;
        // Null metadata blanks artist, album and year instead of leaving values from an earlier
        // track; title and description come from the track itself either way.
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
        radio.trackInfoDescription = track.description;
        radio.setImages();
        radio.showingTrackInfo = true;
        radio.showTrackDetails();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio71286 radio;
    final AudioItem track;
}
