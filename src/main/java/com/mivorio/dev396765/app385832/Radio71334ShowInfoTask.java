/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast fields set to empty strings. It follows the same steps as
 * Radio71334MetadataCallback, except that access$5400 is called before the fields are filled, and
 * the analytics event is labelled Error (AssetFileDescriptor).
 */
package com.mivorio.dev396765.app385832;

final class Radio71334ShowInfoTask implements Runnable {

    final Radio71334 radio;
    
    final AudioItem item;
    
    Radio71334ShowInfoTask(Radio71334 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the track info dialog with the item's title and description only.
     */
    @Override
    public final void run() {
                    radio.removeDialog(3);
                    Radio71334.access$5200(radio);
                    Radio71334.access$5400(radio);
                    radio.trackInfoTitle = item.title;
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
                    radio.trackInfoShoutcast = "";
                    radio.trackInfoDescription = item.description;
                    Radio71334.access$5000(radio);
                    radio.showingTrackInfo = true;
                    radio.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
                }

}
