/*
 * Runnable that opens the track info dialog for one item with only its name and path set, blanking
 * the other fields, and logs the event under an error label.
 */
package com.mivorio.dev396765.app385832;

final class Radio71327$17 implements Runnable {
	final Radio71327 activity;
	final AudioItem item;

	Radio71327$17(final Radio71327 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio71327.access$5200(activity);
		Radio71327.access$5400(activity);
		activity.itemName = item.name;
		activity.artist = "";
		activity.album = "";
		activity.title = "";
		activity.extra = "";
		activity.itemPath = item.path;
		Radio71327.access$5000(activity);
		activity.infoShown = true;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
