/*
 * Checks the track-info tasks against a local ShoutcastServer and Robolectric's media retriever
 * shadow. ShoutcastInfoTask must read a station's listener counts and song, its parser must accept
 * good status lines and reject bad ones, and StreamInfoTask and AssetInfoTask must read file tags.
 * Each task reports through a Listener that writes into a one-slot array. run() waits for the task
 * and drains the main looper before that slot is read. A failed lookup is expected to yield the
 * shared StreamInfo.empty() instance, checked by identity.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev396765.app385832.stubs.ShoutcastServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private static final File PLACEHOLDER = new File("stubs/files/placeholder.mp3");

	/**
	 * Serves the folder that holds the placeholder file, with room for 50 listeners at 128 kbit/s,
	 * and one song whose title itself holds a comma, so the status line's last field must be kept
	 * whole.
	 */
	private final ShoutcastServer server = new ShoutcastServer(PLACEHOLDER.getParentFile(), 50, 128, "Artist - Song, Live");

	@After
	public void stopServer() {
		// Stopping the server interrupts its stream threads, which then drop their listeners;
		// without this, each test would leave a server and its threads running.
		server.stop();
	}

	/** Runs the task to its end and returns what its listener got. */
	private static StreamInfo run(TrackInfoTask task, StreamInfo[] got, Object param) throws Exception {
		// get() blocks until the background work ends; idling the main looper then runs whatever
		// the task posted there, so got[0] is filled before it is read.
		task.execute(param).get();
		shadowOf(Looper.getMainLooper()).idle();
		return got[0];
	}

	private static TrackInfoTask.Listener into(final StreamInfo[] got) {
		return new TrackInfoTask.Listener() {
			@Override
			public void onTrackInfo(StreamInfo info) {
				// The array is a mutable box that the anonymous class can write to; tests reuse
				// one array, so each run overwrites the previous result.
				got[0] = info;
			}
		};
	}

	@Test
	public void streamTaskReadsTheStationsStatusPage() throws Exception {
		String url = server.start(0);
		InputStream first = new URL(url).openStream();
		InputStream second = new URL(url).openStream();
		// Each read blocks until the server has sent stream bytes, and the server records a
		// listener before it sends any, so both connections are counted when the status page is
		// built.
		first.read();
		second.read();
		StreamInfo[] got = new StreamInfo[1];
		StreamInfo info = run(new ShoutcastInfoTask(into(got)), got, url);
		first.close();
		second.close();

		// The server always reports status 1. Two connections from the same loopback address give
		// 2 current and 2 peak listeners but only 1 unique, and the song title keeps its comma.
		assertEquals(1, info.status);
		assertEquals(2, info.currentListeners);
		assertEquals(1, info.uniqueListeners);
		assertEquals(2, info.peakListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Live", info.getSongTitle());
	}

	@Test
	public void statusPageFieldsAndFailedLookups() throws Exception {
		// Fields map in the order current, status, peak, max, unique, bitrate, title, so
		// 7,0,9,50,3,64,Song fills them as asserted below.
		StreamInfo page = ShoutcastInfoTask.parse("<html><body>7,0,9,50,3,64,Song</body></html>");
		assertEquals(7, page.currentListeners);
		assertEquals(0, page.status);
		assertEquals(9, page.peakListeners);
		assertEquals(50, page.maxListeners);
		assertEquals(3, page.uniqueListeners);
		assertEquals(64, page.bitrate);

		// Binding port 0 and closing at once yields a port that nothing listens on, so the
		// connection fails and the task must report the empty result.
		ServerSocket free = new ServerSocket(0);
		free.close();
		StreamInfo[] got = new StreamInfo[1];
		assertSame(StreamInfo.empty(), run(new ShoutcastInfoTask(into(got)), got, "http://127.0.0.1:" + free.getLocalPort() + "/"));

		// Parsing gives null for a line without the title field, for a non-numeric count, and for
		// a page that has no status line at all.
		assertNull(ShoutcastInfoTask.parse("<html><body>1,1,2,50,1,128</body></html>"));
		assertNull(ShoutcastInfoTask.parse("<html><body>one,1,2,50,1,128,Song</body></html>"));
		assertNull(ShoutcastInfoTask.parse("<html><head><title>SHOUTcast Administrator</title></head></html>"));

		String url = server.start(0) + "missing.mp3";
		// The shadow makes the retriever throw for exactly this URL with empty headers, so the
		// failure path runs without the server serving any file.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());
		assertSame(StreamInfo.empty(), run(new StreamInfoTask(into(got)), got, url));
	}

	@Test
	public void fileTasksReadTheTags() throws Exception {
		// The descriptor spans the whole file from offset 0; the retriever shadow keys its tags on
		// descriptor, offset and length, so the task must open the file with these same values to
		// see them.
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(PLACEHOLDER, ParcelFileDescriptor.MODE_READ_ONLY), 0, PLACEHOLDER.length());
		String url = server.start(0) + PLACEHOLDER.getName();
		// The device's part: what its retriever reads from the file's ID3 tags.
		for (DataSource source : new DataSource[] {
				DataSource.toDataSource(asset.getFileDescriptor(), 0, PLACEHOLDER.length()),
				DataSource.toDataSource(url, new HashMap<String, String>())}) {
			// The same four tags are registered for both the descriptor source and the URL source,
			// so both tasks should read identical values.
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Placeholder Tone");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholders");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		}
		StreamInfo[] got = new StreamInfo[1];
		StreamInfo fromAsset = run(new AssetInfoTask(into(got)), got, asset);
		StreamInfo fromUrl = run(new StreamInfoTask(into(got)), got, url);

		for (StreamInfo info : new StreamInfo[] {fromAsset, fromUrl}) {
			assertEquals("Placeholder Tone", info.title);
			assertEquals("Mivorio", info.artist);
			assertEquals("Placeholders", info.album);
			assertEquals("2024", info.year);
			// Tags fill title, artist, album and year, yet the song title stays empty for file
			// sources.
			assertEquals("", info.getSongTitle());
		}
	}
}
