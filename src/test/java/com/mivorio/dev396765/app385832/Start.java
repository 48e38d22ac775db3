/*
 * Uses StationsTest as a helper object. Its setUp fixes how media prepares and binds the audio
 * service, open starts the first station's stream server and screen, and runStartedServices
 * delivers the queued service intents. Results go to standard output, and Start makes no
 * assertions beyond those inside the helpers. tearDown in finally stops the stream server even
 * when a step throws.
 */
package com.mivorio.dev396765.app385832;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start under Robolectric, the app's host here (README: mvn -B -q test -Dtest=Start): launches HomeActivity,
 * opens the first station, plays it, shows its track info and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		// setUp is called by hand because JUnit does not run StationsTest's @Before here; tearDown
		// is called the same way in finally.
		StationsTest host = new StationsTest();
		host.setUp();
		try {
			HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
			ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
			System.out.println("== " + home.getTitle());
			for (int i = 0; i < list.getCount(); i++)
				System.out.println("  " + list.getItemAtPosition(i));

			Activity screen = host.open(0);
			System.out.println("== " + screen.getTitle());
			RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
			for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
				// The adapter is cast to TrackListAdapter for getItem, which returns the row's
				// AudioItem.
				AudioItem item = (AudioItem) ((TrackListAdapter) recycler.getAdapter()).getItem(i);
				System.out.println("  " + item.title + " - " + item.description);
			}

			// The click only queues a start of the service; runStartedServices delivers it, and
			// the 500 ms idle covers the 100 ms prepare time set in setUp.
			screen.findViewById(R.id.play).performClick();
			host.runStartedServices();
			StationsTest.idle(500);
			System.out.println("  [" + host.audioService.getState() + "] "
					+ ((TextView) screen.findViewById(R.id.track_title)).getText());

			RoboMenuItem info = new RoboMenuItem(0);
			// Group 6 asks the screen for track info; the loop then waits up to 50 rounds, each of
			// 100 ms real time and 100 ms looper time, for the dialog to show.
			info.setGroupId(6);
			screen.onContextItemSelected(info);
			for (int i = 0; i < 50 && StationsTest.trackInfoText(screen) == null; i++) {
				Thread.sleep(100);
				StationsTest.idle(100);
			}
			System.out.println("== " + screen.getString(R.string.track_info_dialog_title));
			System.out.println("  " + StationsTest.trackInfoText(screen));
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			TextView shoutcast = (TextView) dialog.findViewById(R.id.shoutcast_text);
			// Indents each line of the shoutcast text to match the other printed lines.
			System.out.println("  " + String.valueOf(shoutcast.getText()).replace("\n", "\n  "));

			screen.findViewById(R.id.stop).performClick();
			host.runStartedServices();
			System.out.println("  [" + host.audioService.getState() + "]");
		} finally {
			host.tearDown();
		}
	}
}
