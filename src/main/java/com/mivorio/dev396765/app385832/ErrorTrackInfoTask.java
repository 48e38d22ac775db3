/*
 * Runnable that fills the radio screen's track info fields from an audio item alone and shows the
 * info dialog, blanking artist, album, year and shoutcast so no earlier track's values remain,
 * then logs the error path to analytics.
 */
package com.mivorio.dev396765.app385832;

final class ErrorTrackInfoTask
    implements Runnable
{
    final Radio71268 radio;

    final AudioItem item;

    ErrorTrackInfoTask(Radio71268 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Views refresh only after every field is set, so they never show a mix of old and new
        // values.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
