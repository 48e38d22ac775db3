/*
 * Runnable for one AudioItem when metadata cannot be read: it closes dialog 3, fills the
 * track-info fields from the item's title and description, blanks the rest and opens dialog 2.
 */
package com.mivorio.dev396765.app385832;

final class Radio71277$17
        implements Runnable
{
    final Radio71277 radio;
    final AudioItem item;

    Radio71277$17(Radio71277 paramRadio71277, AudioItem paramAudioItem)
    {
        this.radio = paramRadio71277;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Radio71277.access$5200(this.radio);
        Radio71277.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71277.access$5000(this.radio);
        this.radio.trackInfoReady = true;
        this.radio.showDialog(2);
        // This event label separates this path from the MediaMetadata one in the metadata
        // callback.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
