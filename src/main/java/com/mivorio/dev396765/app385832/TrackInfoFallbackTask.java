/*
 * Runnable that shows dialog 2 with only the audio item's title and description, blanks the
 * artist, album, year and Shoutcast fields, and logs an analytics event. It follows the same flow
 * as MetadataLoadCallback without metadata, except that access$5400 runs before the fields are set
 * instead of after access$5000.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoFallbackTask implements Runnable
{
    final AudioItem item;
    final Radio71276 radio;

    TrackInfoFallbackTask(Radio71276 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio71276.access$5200(radio);
        Radio71276.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71276.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
