/*
 * Tests the download, delete and cache-map bookkeeping of AudioCacheService, with AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater and AudioCacheMap, against a local HTTP server. All
 * background work runs on the test thread. AsyncTasks run inline through the overridden executor.
 * Services that the cache asks to start are taken from its shadow and have onHandleIntent called
 * directly. The main looper is then idled so that broadcasts and posted callbacks reach the cache
 * before the asserts.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app385832.stubs.ShoutcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The extra keys are written out as strings, so they must match the keys the services read or
	 * these intents reach them without their data.
	 */
	private static final String FROM_URI = "com.mivorio.dev396765.app385832.extra.FROM_URI";
	private static final String FILENAME = "com.mivorio.dev396765.app385832.extra.FILENAME";
	private static final String TO_PATH = "com.mivorio.dev396765.app385832.extra.TO_PATH";
	private static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev396765.app385832.extra.AUDIO_CACHE_FILENAME";

	private ShoutcastServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// The stand-in station serves the files of stubs/files, and its 7.html status page as a web page.
		server = new ShoutcastServer(new File("stubs/files"), 1, 128);
		// start returns the base URL that each test appends a file name to, such as base +
		// "placeholder.mp3".
		base = server.start(0);
		// The executor runs each AsyncTask command at once on the calling thread, so any lookup or
		// save the service starts has finished when the call that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// Only create runs here; each test drives onStartCommand itself through start.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
	}

	/** Starts the cache service with action and uri, and runs the download it asks for, if any. */
	private void start(String action, String uri) {
		// Flags 0 and start id 1; each call hands the service one FROM_URI.
		cache.onStartCommand(new Intent(action).putExtra(FROM_URI, uri), 0, 1);
		// Only the first service the command started is run, and it is built as a FileDownloader
		// whatever its component; if the command started none, nothing more runs.
		Intent request = shadowOf(cache).getNextStartedService();
		if (request != null) {
			// onHandleIntent runs on this thread, so the file is fully written when it returns.
			Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
		}
		// Idling delivers the download's result broadcast, so the cache item's state is final
		// before the asserts read it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadKeepsTheFileAndDeleteRemovesIt() {
		String uri = base + "placeholder.mp3";
		start(AudioCacheService.ACTION_DOWNLOAD, uri);

		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		assertEquals(new File("stubs/files/placeholder.mp3").length(), file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		assertTrue(cache.getCacheItem(uri).downloaded);

		// Deleting a downloaded file puts the item back to READY, not to ERROR.
		start(AudioCacheService.ACTION_DELETE, uri);

		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(uri).downloaded);
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void aDownloadAlreadyOnDiskLeavesTheForeground() {
		String uri = base + "placeholder.mp3";
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		// The second request finds the file already on disk; the service must leave the foreground
		// and report READY.
		start(AudioCacheService.ACTION_DOWNLOAD, uri);

		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void switchingAwayFromAFileStillLoadingKeepsItsEntries() throws IOException {
		String uri = base + "placeholder.mp3";
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.MAX_CACHE_COUNT, null);
		map.setPath(uri, "/cache/placeholder.mp3");
		map.saveTo(cache.getFileStreamPath("loading_cache.dat"));

		cache.setCurrentFile("loading_cache.dat");
		// The switch happens while loading_cache.dat is still loading, because its loader request
		// is never run.
		cache.setCurrentFile("next_cache.dat");
		// the saves that the switch asks for run; the loads do not finish
		for (Intent request; (request = shadowOf(cache).getNextStartedService()) != null; ) {
			if (request.getComponent().getClassName().equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildService(AudioCacheSaver.class, request).create().get().onHandleIntent(request);
			}
		}

		AudioCacheMap saved = new AudioCacheMap(AudioCacheService.MAX_CACHE_COUNT, null);
		saved.loadFrom(cache.getFileStreamPath("loading_cache.dat"));
		assertEquals("/cache/placeholder.mp3", saved.getFilePath(uri));
	}

	@Test
	public void failedDownloadsReachError() {
		// not served, then served as a web page instead of audio
		for (String uri : new String[] {base + "missing.mp3", base + "7.html"}) {
			start(AudioCacheService.ACTION_DOWNLOAD, uri);

			assertEquals(uri, CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
			assertFalse(uri, cache.getCacheItem(uri).downloaded);
		}
	}

	@Test
	public void savedMapLoadsBackWithItsEntries() {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.MAX_CACHE_COUNT, null);
		map.setPath(base + "placeholder.mp3", "/cache/placeholder.mp3");
		map.setDownloaded(base + "placeholder.mp3", true);
		map.setStatus(base + "placeholder.mp3", CacheItem.CacheState.DOWNLOADED);
		// Progress 42 with QUEUED checks that both the progress and a non-final state survive the
		// save and load.
		map.setProgressAndStatus(base + "next.mp3", 42, CacheItem.CacheState.QUEUED);
		// putCacheMap registers the map under the file name so the saver finds it; clearing it
		// afterwards forces the loader to read the file, which assertNotSame then confirms.
		AudioCacheService.putCacheMap("test_cache.dat", map);
		Intent intent = new Intent().putExtra(FILENAME, "test_cache.dat");
		Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		AudioCacheService.putCacheMap("test_cache.dat", null);

		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);

		AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
		assertNotSame(map, loaded);
		assertEquals("/cache/placeholder.mp3", loaded.getFilePath(base + "placeholder.mp3"));
		assertTrue(loaded.getItem(base + "placeholder.mp3").downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(base + "placeholder.mp3"));
		assertEquals(42, loaded.getItem(base + "next.mp3").progress);
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus(base + "next.mp3"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
		String uri = base + "placeholder.mp3";
		// The broadcast reports a finished download for other_cache.dat rather than for the
		// service's current file.
		LocalBroadcastManager.getInstance(cache).sendBroadcast(
				new Intent("com.mivorio.dev396765.app385832.FileDownloader.broadcast.DOWNLOADED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(FROM_URI, uri)
						.putExtra(TO_PATH, "/cache/placeholder.mp3")
						.putExtra(AUDIO_CACHE_FILENAME, "other_cache.dat"));
		shadowOf(Looper.getMainLooper()).idle();
		// Handling that broadcast makes the service start an AudioCacheUpdater, which is run
		// inline here.
		Intent update = shadowOf(cache).getNextStartedService();
		Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);

		// The current map must stay untouched; the record goes only into other_cache.dat on disk.
		assertFalse(cache.isDownloaded(uri));
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.MAX_CACHE_COUNT, null);
		other.loadFrom(cache.getFileStreamPath("other_cache.dat"));
		assertTrue(other.getItem(uri).downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(uri));
		assertEquals("/cache/placeholder.mp3", other.getFilePath(uri));
	}

	@Test
	public void fullMapEvictsItsOldestEntryAndDeletesItsFile() throws IOException {
		final List<String> deleted = new ArrayList<String>();
		// The capacity is 2, and the listener records each deletion as "uri success".
		AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.MapListener() {
			@Override
			public void onFileDeleted(String uri, String filePath, boolean success) {
				deleted.add(uri + " " + success);
			}
		});
		// A real temporary file lets the eviction's delete succeed, so the listener reports true.
		File oldest = File.createTempFile("oldest", ".mp3");
		map.setPath("a", oldest.getAbsolutePath());
		map.setStatus("b", CacheItem.CacheState.READY);
		// A third entry in a map of 2 evicts the oldest one, "a", and deletes its file; "b" and
		// "c" stay.
		map.setStatus("c", CacheItem.CacheState.QUEUED);

		assertFalse(map.isDownloaded("a"));
		assertTrue(map.isDownloaded("b") && map.isDownloaded("c"));
		assertFalse(oldest.exists());
		assertEquals(Arrays.asList("a true"), deleted);
	}
}
