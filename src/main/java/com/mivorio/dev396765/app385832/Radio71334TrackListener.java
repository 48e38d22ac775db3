package com.mivorio.dev396765.app385832;

import com.mivorio.dev396765.app385832.TrackInfoRetriever.TrackListener;

/**
 * Passes track info for one audio item on to the given Radio71334 through access$3100.
 */
final class Radio71334TrackListener implements TrackListener {

    final Radio71334 radio;
    
    final AudioItem item;
    
    Radio71334TrackListener(Radio71334 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * @param track track info
     */  @Override
                public final void onTrackInfo(TrackInfo track) {
                    Radio71334.access$3100(radio, item, track);
                }

    /**
     * Keeps the text reported with the error codes -3 and -1.
     * 
     * @param html reported text
     * @param error error code
     */  @Override
                public final void onError(String html, int error) {
                    if (
                        error == -3 ||
                        error == -1
                    ) {
                        // Only the latest text is kept; other error codes leave lastBadHtml
                        // unchanged.
                        radio.lastBadHtml = html;
                    }
                }

}
