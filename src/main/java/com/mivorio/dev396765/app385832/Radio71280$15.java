/*
 * Receives track info for one audio item and hands it, together with that item, to the owner
 * through access$3100.
 */
package com.mivorio.dev396765.app385832;

final class Radio71280$15 implements TrackInfoRetriever.Callback {
    final Radio71280 owner;
    final AudioItem item;

    Radio71280$15(Radio71280 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Radio71280.access$3100(this.owner, this.item, info);
    }

    @Override
    public final void onStatus(String artist, int type) {
        // Only status types -3 and -1 record the artist on the owner; any other type is ignored.
        if (type == -3 || type == -1) {
            this.owner.streamArtist =artist;
        }
    }
}
