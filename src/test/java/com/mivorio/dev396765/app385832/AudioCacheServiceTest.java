package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String FROM_URI = "com.mivorio.dev396765.app385832.extra.FROM_URI";
	private static final String FILENAME = "com.mivorio.dev396765.app385832.extra.FILENAME";
	private static final String TO_PATH = "com.mivorio.dev396765.app385832.extra.TO_PATH";
	private static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev396765.app385832.extra.AUDIO_CACHE_FILENAME";

	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// A tiny file server on this machine: /files/tone.mp3 is audio, /files/page.mp3 a web page.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = new byte[3000];
				int status = 200;
				if (path.endsWith("/tone.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				} else if (path.endsWith("/page.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				} else {
					status = 404;
				}
				exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				if (status == 200) {
					out.write(body);
				}
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop(0);
	}

	/** Starts the cache service with action and uri, and runs the download it asks for, if any. */
	private void start(String action, String uri) {
		cache.onStartCommand(new Intent(action).putExtra(FROM_URI, uri), 0, 1);
		Intent request = shadowOf(cache).getNextStartedService();
		if (request != null) {
			Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadKeepsTheFileAndDeleteRemovesIt() {
		String uri = base + "tone.mp3";
		start(AudioCacheService.ACTION_DOWNLOAD, uri);

		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		assertEquals(3000, file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		assertTrue(cache.getCacheItem(uri).downloaded);

		start(AudioCacheService.ACTION_DELETE, uri);

		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(uri).downloaded);
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void failedDownloadsReachError() {
		// not served, then served as a web page instead of audio
		for (String uri : new String[] {base + "missing.mp3", base + "page.mp3"}) {
			start(AudioCacheService.ACTION_DOWNLOAD, uri);

			assertEquals(uri, CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
			assertFalse(uri, cache.getCacheItem(uri).downloaded);
		}
	}

	@Test
	public void savedMapLoadsBackWithItsEntries() {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.MAX_CACHE_COUNT, null);
		map.setPath(base + "tone.mp3", "/cache/tone.mp3");
		map.setDownloaded(base + "tone.mp3", true);
		map.setStatus(base + "tone.mp3", CacheItem.CacheState.DOWNLOADED);
		map.setProgressAndStatus(base + "next.mp3", 42, CacheItem.CacheState.QUEUED);
		AudioCacheService.putCacheMap("test_cache.dat", map);
		Intent intent = new Intent().putExtra(FILENAME, "test_cache.dat");
		Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		AudioCacheService.putCacheMap("test_cache.dat", null);

		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);

		AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
		assertNotSame(map, loaded);
		assertEquals("/cache/tone.mp3", loaded.getFilePath(base + "tone.mp3"));
		assertTrue(loaded.getItem(base + "tone.mp3").downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(base + "tone.mp3"));
		assertEquals(42, loaded.getItem(base + "next.mp3").progress);
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus(base + "next.mp3"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
		String uri = base + "tone.mp3";
		LocalBroadcastManager.getInstance(cache).sendBroadcast(
				new Intent("com.mivorio.dev396765.app385832.FileDownloader.broadcast.DOWNLOADED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(FROM_URI, uri)
						.putExtra(TO_PATH, "/cache/tone.mp3")
						.putExtra(AUDIO_CACHE_FILENAME, "other_cache.dat"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent update = shadowOf(cache).getNextStartedService();
		Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);

		assertFalse(cache.isDownloaded(uri));
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.MAX_CACHE_COUNT, null);
		other.loadFrom(cache.getFileStreamPath("other_cache.dat"));
		assertTrue(other.getItem(uri).downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(uri));
		assertEquals("/cache/tone.mp3", other.getFilePath(uri));
	}

	@Test
	public void fullMapEvictsItsOldestEntryAndDeletesItsFile() throws IOException {
		final List<String> deleted = new ArrayList<String>();
		AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.MapListener() {
			@Override
			public void onFileDeleted(String uri, String filePath, boolean success) {
				deleted.add(uri + " " + success);
			}
		});
		File oldest = File.createTempFile("oldest", ".mp3");
		map.setPath("a", oldest.getAbsolutePath());
		map.setStatus("b", CacheItem.CacheState.READY);
		map.setStatus("c", CacheItem.CacheState.QUEUED);

		assertFalse(map.isDownloaded("a"));
		assertTrue(map.isDownloaded("b") && map.isDownloaded("c"));
		assertFalse(oldest.exists());
		assertEquals(Arrays.asList("a true"), deleted);
	}
}
