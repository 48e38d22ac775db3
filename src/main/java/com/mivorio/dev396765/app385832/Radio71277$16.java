/*
 * Metadata callback for one AudioItem: it closes dialog 3, fills the radio's track-info fields
 * from the item and the received TrackMetadata, marks the info ready and then opens dialog 2.
 */
package com.mivorio.dev396765.app385832;

final class Radio71277$16
        implements MetadataCallback
{
    final Radio71277 radio;
    final AudioItem item;

    Radio71277$16(Radio71277 paramRadio71277, AudioItem paramAudioItem)
    {
        this.radio = paramRadio71277;
        this.item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramMetadata)
    {
        this.radio.removeDialog(3);
        Radio71277.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year are blanked so values from an earlier track
        // cannot remain.
        if (paramMetadata != null)
        {
            this.radio.trackInfoArtist = paramMetadata.artist;
            this.radio.trackInfoAlbum = paramMetadata.album;
            this.radio.trackInfoYear = paramMetadata.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio71277.access$5000(this.radio);
        // trackInfoReady is set only after every field above is filled.
        this.radio.trackInfoReady = true;
        Radio71277.access$5400(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
