/*
 * Runnable that shows dialog 2 for an item using only its title and description, with the artist,
 * album, year and Shoutcast fields blanked. It logs the event under an AssetFileDescriptor error
 * label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71304$17 implements Runnable
{
    final Radio71304 radio;
    final com.mivorio.dev396765.app385832.AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio71304.access$5200(radio);
        // Here access$5400 runs before the fields are filled, unlike the metadata callback, which
        // calls it after setting showingTrackInfo.
        Radio71304.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71304.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio71304$17(Radio71304 radio, com.mivorio.dev396765.app385832.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
