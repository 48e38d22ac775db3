/*
 * Bridges a Downloader track-info request to Radio71273: a loaded TrackInfo goes to showTrackInfo
 * with the item, and error codes -1 and -3 keep the returned HTML.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoLoadListener implements Downloader.LoadListener {

    final Radio71273 radio;
    final AudioItem item;
    
    TrackInfoLoadListener(Radio71273 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        Radio71273.showTrackInfo(radio, item, trackInfo);
    }

    @Override
	public final void onError(String html, int errorCode) {
        // Other error codes are ignored, and lastBadHtml keeps its earlier value.
        switch (errorCode) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }

}
