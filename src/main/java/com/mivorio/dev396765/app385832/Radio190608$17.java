/*
 * Shows the track-information dialog for one audio item with only its title and description filled
 * and every metadata field emptied, logging the event under an error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio190608$17 implements Runnable {
    final Radio190608 radio;
    final AudioItem item;
    
    Radio190608$17(Radio190608 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // close the progress dialog and show the track information without metadata
        radio.removeDialog(3);
        Radio190608.access$5200(radio);
        // Here access$5400 runs before the fields are filled, whereas the metadata callback calls
        // it after setting showingTrackInfo.
        Radio190608.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio190608.access$5000(radio);
        radio.showingTrackInfo = true;
    	radio.showDialog(2);
    	Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    }
