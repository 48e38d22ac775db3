/*
 * Metadata callback that closes dialog 3, fills the track-info fields of Radio71316 from the
 * AudioItem and the metadata, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71316$16
    implements MetadataCallback
{

    Radio71316$16(Radio71316 radio71316, AudioItem audioitem)
    {
        radio = radio71316;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        Radio71316.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null metadata object sets artist, album and year to empty strings, so no values from
        // an earlier track stay on screen; the Shoutcast field is always cleared.
        if(trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71316.access$5000(radio);
        // showingTrackInfo is set before access$5400 and showDialog(2) run.
        radio.showingTrackInfo = true;
        Radio71316.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio71316 radio;
    final AudioItem item;
    
}
