/*
 * Receives metadata for one audio item and shows it in the activity's track info dialog, replacing
 * dialog 3 with dialog 2 and logging the event.
 */
package com.mivorio.dev396765.app385832;

final class Radio71327$16 implements MetadataCallback {
	final Radio71327 activity;
	final AudioItem item;

	Radio71327$16(final Radio71327 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata meta) {
		activity.removeDialog(3);
		Radio71327.access$5200(activity);
		activity.itemName = item.name;
		// A null result still opens the dialog, with artist, album and title blanked rather than
		// kept from a previous track.
		if (meta != null) {
			activity.artist = meta.artist;
			activity.album = meta.album;
			activity.title = meta.title;
		} else
			activity.artist = activity.album = activity.title = "";
		activity.extra = "";
		activity.itemPath = item.path;
		Radio71327.access$5000(activity);
		activity.infoShown = true;
		Radio71327.access$5400(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
