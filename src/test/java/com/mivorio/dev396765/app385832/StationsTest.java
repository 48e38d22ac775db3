/*
 * Runs every station screen against a local ShoutcastServer and one AudioService instance that the
 * tests control. setUp fixes how ShadowMediaPlayer prepares any source and binds the service.
 * open(k) starts the server on the port of station k's first track, launches HomeActivity, clicks
 * row k and builds the activity it starts. runStartedServices delivers queued service intents by
 * hand, because Robolectric starts no services itself. Tests press controls or select menu items,
 * call runStartedServices, idle the main looper and read the state back from audioService.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev396765.app385832.stubs.ShoutcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * Every station in the launcher: it opens from HomeActivity, shows its playlist, plays, pauses and
 * stops its live stream, and shows the track info read from the stand-in stream server.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {

	/**
	 * Directory the ShoutcastServer serves files from, relative to the working directory of the
	 * test run.
	 */
	static final File FILES = new File("stubs/files");

	Application app;
	/**
	 * The instance that runStartedServices hands AudioService intents to and that tests read state
	 * from; replaced by bindNewAudioService.
	 */
	AudioService audioService;
	/**
	 * Null until the first open, which tearDown checks before stopping it.
	 */
	ShoutcastServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The device's part: every stream and file prepares in 100 ms and lasts a minute.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 100);
			}
		});
		bindNewAudioService();
	}

	/** A new audio service, holding no playlist, that the screens bind from now on. */
	void bindNewAudioService() {
		// create() runs only onCreate; Robolectric never starts the service, so its start intents
		// come through runStartedServices.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Registering the binder under the component name makes later bindService calls for
		// AudioService receive this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent()));
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due, such as the 100 ms
		// prepare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Hands the services that the screen started to them, as the system would. */
	void runStartedServices() throws Exception {
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		// Drains the started-service queue one intent at a time, so services started while an
		// intent is handled are delivered in the same call.
		while ((intent = shadow.getNextStartedService()) != null) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service == AudioService.class) {
				// AudioService intents go to the one bound instance, each with start id 1.
				audioService.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(service)) {
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> intentService = (Class<? extends IntentService>) service;
				// Other IntentServices get a new instance per intent, created and run
				// synchronously; any other service class is skipped.
				Robolectric.buildIntentService(intentService, intent).create().handleIntent();
			}
			// Idles 200 ms after each intent so that posted work settles before the next one.
			idle(200);
		}
	}

	/** Opens station k from the launcher; its live stream is the stand-in on its first track's port. */
	Activity open(int k) throws Exception {
		// The metadata title "Artist k - Song k" is what the track-info check later looks for in
		// the dialog.
		server = new ShoutcastServer(FILES, 50, 128, "Artist " + k + " - Song " + k);
		// The port comes from the first entry of the Radio<station>_track_files array, so that
		// entry must be a URL with an explicit port; getPort gives -1 otherwise.
		server.start(android.net.Uri.parse(app.getResources().getStringArray(app.getResources().getIdentifier(
				"Radio" + HomeActivity.STATIONS[k] + "_track_files", "array", app.getPackageName()))[0]).getPort());
		Activity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		// Clicking row k makes HomeActivity start the station's activity; the intent is captured
		// and read back rather than run.
		list.performItemClick(list.getChildAt(k), k, k);
		Intent started = shadowOf(home).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		// Station activities must be named Radio<station> in HomeActivity's package.
		assertEquals(HomeActivity.class.getPackage().getName() + ".Radio" + HomeActivity.STATIONS[k], screen.getName());
		// The screen is built from the captured intent, so it sees any extras HomeActivity put
		// there; idling and runStartedServices then let it bind and handle the services it
		// started.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, started).setup();
		idle(200);
		runStartedServices();
		return controller.get();
	}

	@Test
	public void everyStationOpensPlaysAndShowsItsTrackInfo() throws Exception {
		for (int k = 0; k < HomeActivity.STATIONS.length; k++) {
			String id = HomeActivity.STATIONS[k];
			Activity screen = open(k);
			RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
			assertNotNull(id, recycler.getAdapter());
			int tracks = app.getResources().getStringArray(app.getResources().getIdentifier(
					"Radio" + id + "_track_files", "array", app.getPackageName())).length;
			// The adapter must hold one row per entry of the station's track files array.
			assertEquals(id, tracks, recycler.getAdapter().getItemCount());

			screen.findViewById(R.id.play).performClick();
			runStartedServices();
			// 500 ms covers the 100 ms prepare, so the state must already be Playing.
			idle(500);
			assertEquals(id, AudioService.PlaybackState.Playing, audioService.getState());
			TextView title = (TextView) screen.findViewById(R.id.track_title);
			assertEquals(id, "Radio " + id + " live", title.getText().toString());

			screen.findViewById(R.id.pause).performClick();
			runStartedServices();
			assertEquals(id, AudioService.PlaybackState.Paused, audioService.getState());
			screen.findViewById(R.id.stop).performClick();
			runStartedServices();
			assertEquals(id, AudioService.PlaybackState.Stopped, audioService.getState());

			// The indicators cycle repeat through one track, all tracks and off, and turn shuffle on and off.
			for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
					Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
				screen.findViewById(R.id.indicator_repeat).performClick();
				// Repeat is read from the service's playlist, but shuffle from the service itself.
				assertEquals(id, mode, audioService.getPlaylist().repeatMode);
			}
			for (Playlist.ShuffleMode mode : new Playlist.ShuffleMode[] {Playlist.ShuffleMode.SHUFFLE,
					Playlist.ShuffleMode.SEQUENTIAL}) {
				screen.findViewById(R.id.indicator_shuffle).performClick();
				assertEquals(id, mode, audioService.getShuffleMode());
			}

			// Track info of the live stream, from the row's context menu (group 6, item = row).
			android.view.MenuItem info = new org.robolectric.fakes.RoboMenuItem(0);
			((org.robolectric.fakes.RoboMenuItem) info).setGroupId(6);
			screen.onContextItemSelected(info);
			// Waits up to 50 rounds, each of 100 ms real time and 100 ms looper time, until the
			// dialog shows.
			for (int i = 0; i < 50 && trackInfoText(screen) == null; i++) {
				Thread.sleep(100);
				idle(100);
			}
			String text = trackInfoText(screen);
			assertNotNull(id, text);
			assertTrue(id + ": " + text, text.contains("Song " + k));
			server.stop();
			// Cleared so that tearDown does not stop the same server again.
			server = null;
			screen.finish();
		}
	}

	@Test
	public void everyStationBuildsItsListInTheSavedShuffleMode() throws Exception {
		Activity first = open(0);
		select(first, R.id.shuffle_mode_on);
		first.finish();
		for (int k = 0; k < HomeActivity.STATIONS.length; k++) {
			// The previous server is stopped before open starts a new one.
			server.stop();
			bindNewAudioService();
			Activity screen = open(k);
			screen.findViewById(R.id.play).performClick();
			runStartedServices();
			assertEquals(HomeActivity.STATIONS[k], Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
			screen.finish();
		}
	}

	@Test
	public void upFromAStationReturnsToTheLauncher() throws Exception {
		Activity screen = open(0);
		select(screen, android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		// Up must start HomeActivity with CLEAR_TOP and finish the station screen.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	/** Selects an options-menu item of the screen by its id. */
	static void select(Activity screen, int id) {
		// RoboMenuItem(id) carries only the id, so the screen must handle the item by getItemId
		// alone.
		screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(id));
	}

	@Test
	public void menuSetsShuffleAndRepeatModesOnTheServicePlaylist() throws Exception {
		Activity screen = open(0);
		// The playlist is read once before the menu changes, so the asserts show the menu editing
		// this same object rather than replacing it.
		Playlist playlist = audioService.getPlaylist();
		select(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		select(screen, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		select(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		select(screen, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		select(screen, R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
	}

	@Test
	public void menuGoesToCurrentTrackAndSharesWhatPlays() throws Exception {
		Activity screen = open(0);
		select(screen, R.id.goto_current_track);
		// With nothing played yet, the screen answers with a toast.
		assertEquals(app.getString(R.string.no_current_track), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.play).performClick();
		runStartedServices();
		select(screen, R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is listening_to filled with the now-playing title, then a space and the
		// stream URL.
		assertEquals(app.getString(R.string.listening_to, "Radio 190602 live") + " http://127.0.0.1:8000/",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuRefreshExpandsThePlaylistThroughItsManager() throws Exception {
		Activity screen = open(0);
		select(screen, R.id.refresh);
		// peek leaves the intent queued, so runStartedServices still delivers it.
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals("com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.action.EXPAND", expand.getAction());
		runStartedServices();
		assertEquals(PlaylistStatus.SAVED, Radio190602_PlaylistManager.getStatus(app));
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
	}

	@Test
	public void aRefreshCancelledBeforeItRunsStaysCancelled() throws Exception {
		Activity screen = open(0);
		select(screen, R.id.refresh);
		Intent expand = shadowOf(app).getNextStartedService();
		org.robolectric.android.controller.IntentServiceController<Radio190602_PlaylistManager> manager =
				Robolectric.buildIntentService(Radio190602_PlaylistManager.class, expand).create();
		// CANCEL reaches onStartCommand before handleIntent runs the queued EXPAND, so the manager
		// must remember the cancel and end in CANCELLED_EXPANDING instead of expanding.
		manager.get().onStartCommand(new Intent("com.mivorio.dev396765.app385832.Radio190602.PlaylistManager.action.CANCEL"), 0, 1);
		manager.handleIntent();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio190602_PlaylistManager.getStatus(app));
	}

	@Test
	public void previousAndNextMoveThePlayingService() throws Exception {
		Activity screen = open(0);
		screen.findViewById(R.id.play).performClick();
		runStartedServices();
		screen.findViewById(R.id.next).performClick();
		runStartedServices();
		assertTrue(audioService.isPlaying());
		// next moves the service on to the following track, and previous brings it back to the
		// live stream.
		assertEquals("Placeholder file", audioService.getNowPlayingText());
		screen.findViewById(R.id.prev).performClick();
		runStartedServices();
		assertEquals("Radio 190602 live", audioService.getNowPlayingText());
	}

	@Test
	public void thePlayingRowsMenuPausesAndStopsIt() throws Exception {
		Activity screen = open(0);
		screen.findViewById(R.id.play).performClick();
		runStartedServices();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and laying out the recycler creates its row views; without this, getChildAt(0)
		// returns null.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		// Builds the first row's context menu directly, as a long press would.
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
		recycler.getChildAt(0).createContextMenu(menu);
		android.view.MenuItem pause = null;
		boolean stop = false, play = false;
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			// Only group ids are checked: while the row plays, its menu must have a group-16 item
			// and a group-17 item and no group-14 item, and selecting the group-16 item must pause
			// the service.
			if (item.getGroupId() == 16)
				pause = item;
			stop |= item.getGroupId() == 17;
			play |= item.getGroupId() == 14;
		}
		assertNotNull(pause);
		assertTrue(stop && !play);
		screen.onContextItemSelected(pause);
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
	}

	/** The title shown in the track-info dialog, null while it is not shown. */
	static String trackInfoText(Activity screen) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// getLatestDialog can return a dialog that has already been dismissed, so isShowing is
		// checked as well.
		if (dialog == null || !dialog.isShowing())
			return null;
		View title = dialog.findViewById(R.id.title_text);
		return title instanceof TextView ? ((TextView) title).getText().toString() : null;
	}
}
