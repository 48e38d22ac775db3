/*
 * Tests AudioService and SoundboardService by sending their action intents to onStartCommand and
 * recording each STATE_CHANGED and ERROR broadcast in order. ShadowMediaPlayer serves the tracks
 * with fixed lengths and preparation delays. The main looper is advanced by set numbers of
 * milliseconds, so preparation, errors, completions and positions happen at known times.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * This is the prefix shared by the broadcast actions and the extra names.
	 */
	private static final String P = "com.mivorio.dev396765.app385832.";
	/**
	 * These URLs only key ShadowMediaPlayer's media info, so nothing is fetched from them.
	 */
	private static final String ONE = "http://127.0.0.1:8000/one.mp3";
	private static final String TWO = "http://127.0.0.1:8000/two.mp3";
	private static final String BROKEN = "http://127.0.0.1:8000/broken.mp3";

	private final List<String> received = new ArrayList<>();

	@Before
	public void setUp() {
		// The device's part: tracks of 10 s that prepare in 100 ms; the broken one fails after 1 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(10000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(10000, 100));
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 100);
		// The error fires 1000 ms into playback, with what 1 and extra -1004.
		broken.scheduleErrorAtOffset(1000, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BROKEN), broken);

		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(P + "extra.STATE");
				// A state broadcast adds its state and an error broadcast adds its message, so one
				// list shows both in the order they arrived.
				received.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
			}
		}, filter);
	}

	private static Playlist playlist(String... files) {
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Track " + i;
			types[i] = "file";
		}
		return new Playlist.PlaylistBuilder("test", "Test").addTracks(files, titles, titles, types).build();
	}

	private static <T extends AudioService> T service(Class<T> serviceClass, Playlist playlist) {
		T service = Robolectric.buildService(serviceClass).create().get();
		service.setPlaylist(playlist);
		return service;
	}

	private static void send(AudioService service, String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		// The 200 ms idle covers the 100 ms preparation, so after each send the player has settled
		// into its new state.
		idle(200);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playPauseAndStopThroughIntents() {
		AudioService service = service(AudioService.class, playlist(ONE));
		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals("Track 0", service.getNowPlayingText());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		send(service, service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		send(service, service.getPlayAction(), 0);
		send(service, service.getStopAction(), 0);
		// After a stop the position is -1 and the now-playing text falls back to the no_track
		// string.
		assertEquals(-1, service.getPosition());
		assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
		assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", received.toString());
	}

	@Test
	public void playerErrorIsBroadcast() {
		AudioService service = service(AudioService.class, playlist(BROKEN));
		send(service, service.getPlayAction(), 0);
		idle(1000);
		// The error at 1 s stops the player first; the message naming the track follows the
		// Stopped state.
		assertEquals("[Preparing, Playing, Stopped, Unable to play Track 0]", received.toString());
	}

	@Test
	public void completionMovesOnByTheRepeatMode() {
		Playlist playlist = playlist(ONE, TWO);
		AudioService service = service(AudioService.class, playlist);
		send(service, service.getPlayAction(), 1);
		// Track 1 is the last track, and 200 plus 10000 ms runs it past its 10 s end, so with no
		// repeat mode set the service stops.
		idle(10000);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service, service.getPlayAction(), 1);
		// With ALL_TRACKS the end of track 1 wraps to index 0. The extra 500 ms covers its
		// preparation, so it is playing when checked.
		idle(10500);
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		idle(10000);
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
		// With ONE_TRACK, the 10 s idle crosses track 0's end and the same track starts over, so
		// its position is back under 1 s.
		assertTrue(service.getPosition() < 1000);
	}

	@Test
	public void autoplayWaitsForItsPlaylistFromTheManager() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Playlist saved = playlist(ONE, TWO);
		new Playlist.PlaylistLoader(saved).save(app, "Radio71300_playlist.json");
		// The service starts with no playlist. The play intent carries the playlist id and a
		// PendingIntent for the manager that loads it, so the service stays stopped until that
		// load is done.
		AudioService service = service(AudioService.class, null);
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Radio71300_PlaylistManager.createLoadIntent(app, "Radio71300_playlist.json"), 0)), 0, 1);
		assertTrue(service.isStopped());

		// This is the load request sent through the PendingIntent; running it hands the loaded
		// playlist to the service, which then plays index 1.
		Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(Radio71300_PlaylistManager.class, load).create().handleIntent();
		idle(200);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getNowPlayingText());
	}

	@Test
	public void soundboardRestartsOnPlayAndPausesWhenNoisy() {
		SoundboardService service = service(SoundboardService.class, playlist(ONE));
		send(service, service.getPlayAction(), 0);
		idle(3000);
		assertTrue(service.getPosition() >= 3000);
		// On the soundboard a second play restarts the track from its start instead of pausing it.
		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() < 1000);

		// The noisy broadcast goes through the application's global broadcasts, not the local
		// manager, and the 10 ms idle delivers it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(10);
		assertTrue(service.isPaused());
	}
}
