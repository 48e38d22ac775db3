/*
 * Shows track info from the track alone, with artist, album, year and Shoutcast fields blanked,
 * replacing dialog 3 with dialog 2 and logging an analytics event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71286$17
    implements Runnable
{

    Radio71286$17(Radio71286 radio, AudioItem audioitem)
    {
        this.radio = radio;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.lockTrackInfo();
        radio.showTrackDetails();
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.setImages();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The event label separates this path from the metadata path in the analytics data.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio71286 radio;
    final AudioItem track;
}
