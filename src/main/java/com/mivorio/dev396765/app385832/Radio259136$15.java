/*
 * Receives the results of a Downloader track lookup for one AudioItem: track info goes with the
 * item to a Radio259136 helper, and on two error codes the returned text is kept on
 * radio.lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

    final class Radio259136$15
            implements Downloader.TrackListener {
        final Radio259136 radio;
        final AudioItem item;

        Radio259136$15(Radio259136 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            Radio259136.access$3100(radio, item, info);
        }

        @Override
        public final void onError(String html, int errCode) {
            // only these error codes keep the returned text
            if (errCode == -3 || errCode == -1)
                radio.lastBadHtml = html;
        }
    }
