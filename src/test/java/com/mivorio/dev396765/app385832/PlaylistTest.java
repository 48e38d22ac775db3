/*
 * Exercises Playlist and AudioItem without any UI. The helper builder(count) makes playlists of
 * numbered local tracks, and each test drives one feature: index movement under the repeat and
 * shuffle modes, identity comparison, a Parcel round trip, saving and loading through
 * PlaylistLoader, and cancelling a builder. Every helper playlist gets the same name, so playlists
 * from separate builder calls compare as the same.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist.PlaylistBuilder builder(int count) {
		String[] files = new String[count];
		String[] titles = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "http://127.0.0.1/" + i + ".mp3";
			titles[i] = "Track " + i;
		}
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		// The identity test expects this name back as the playlist id.
		b.name = "Radio1/radio_playlist_1";
		// Types are given per track in order; the parcel test reads track 0 back as live,
		// downloadable and not an asset, so "stream" must keep those meanings.
		return b.addTracks(files, titles, titles, new String[] {"stream", "asset", "file"});
	}

	@Test
	public void sequentialNextAndPreviousFollowTheRepeatMode() {
		Playlist p = builder(3).build();
		assertEquals(0, p.getCurrentIndex());
		// With repeat off, previous on the first track stays at 0 rather than wrapping.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// On the last track (2), a manual next stays put, while the automatic next below ends
		// playback by moving to -1.
		p.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());

		// With ALL_TRACKS, previous from -1 lands on the last track, 2, next past the end wraps to
		// 0, and previous from 0 wraps back to 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK repeats the track only on an automatic advance; a manual next still moves from
		// 1 to 2.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		p.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(1, p.getCurrentIndex());
		p.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenWrapsOrEnds() {
		Playlist p = builder(6).build();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Index -1 means nothing is current, so the first automatic next picks the first track of
		// the shuffle order.
		p.setCurrentIndex(-1);
		int[] played = new int[6];
		Set<Integer> seen = new HashSet<Integer>();
		// Six automatic advances over six tracks must give six different indices, so the shuffle
		// order is a permutation with no repeats.
		for (int i = 0; i < 6; i++) {
			p.next(Playlist.AdvanceMode.AUTOMATIC);
			played[i] = p.getCurrentIndex();
			seen.add(played[i]);
		}
		assertEquals(6, seen.size());
		assertTrue(p.isValidIndex(played[5]));
		// previous walks back through the shuffle order rather than the track order, from
		// played[5] to played[4].
		p.previous();
		assertEquals(played[4], p.getCurrentIndex());
		// The manual next goes forward again to played[5], the end of the order, before the repeat
		// mode changes.
		p.next(Playlist.AdvanceMode.MANUAL);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, advancing past the end wraps to played[0], so the same order is kept
		// rather than reshuffled; previous from there wraps back to played[5].
		p.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(played[0], p.getCurrentIndex());
		p.previous();
		assertEquals(played[5], p.getCurrentIndex());
		// With repeat OFF again, the automatic next from played[5], the end of the order, ends at
		// -1.
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());
	}

	@Test
	public void isSameAsComparesIdsWhileMatchesIsTheSameObject() {
		Playlist screens = builder(2).build();
		// Two playlists built from only the id, one given the title and one the name as the second
		// argument, still count as the same playlist by isSameAs, while matches(Object) is true
		// only for the very same instance.
		Playlist expanded = new Playlist.PlaylistBuilder(screens.id, screens.title).build();
		Playlist renamed = new Playlist.PlaylistBuilder(screens.id, screens.name).build();
		assertEquals("Radio1/radio_playlist_1", expanded.id);
		assertTrue(screens.isSameAs(expanded) && screens.isSameAs(renamed));
		assertFalse(screens.matches((Object) expanded));
		assertTrue(screens.matches((Object) screens));
		assertFalse(screens.isSameAs(null));

		AudioItem second = screens.getItem(1);
		// An item is found by indexOf in a separately built playlist with the same tracks, so the
		// lookup does not need the same AudioItem instance.
		assertEquals(1, builder(2).build().indexOf(second));
		assertEquals(1, screens.indexOfUri(second.uri));
		// AudioItem.empty() is not the same as any item, itself included; areSame treats two nulls
		// as the same and a null against an item as different.
		assertFalse(second.isSameAs(AudioItem.empty()) || AudioItem.empty().isSameAs(AudioItem.empty()));
		assertTrue(AudioItem.areSame(null, null) && !AudioItem.areSame(null, second));
	}

	@Test
	public void audioItemTravelsThroughAParcel() {
		AudioItem item = builder(3).build().getItem(0);
		item.artist = "Artist";
		item.year = "2001";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The read position must go back to 0 before createFromParcel, or reading would start past
		// the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertNotSame(item, copy);
		assertTrue(copy.isSameAs(item));
		assertEquals("Artist", copy.artist);
		// album was never set, so a null field must come back as null.
		assertNull(copy.album);
		assertEquals("2001", copy.year);
		assertTrue(copy.type.isLiveStream() && copy.isDownloadable() && !copy.isAsset());
	}

	@Test
	public void savedPlaylistLoadsBackWithItemsModesAndSaveTime() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist p = builder(3).build();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.folder = "sounds";
		// A loader built with a playlist saves it and a loader built empty loads it; their
		// timestamps must match, so the save time is written to the file and read back.
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		saver.save(context, "Radio1_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Radio1_playlist.json");
		assertFalse(loader.isCancelled() || loader.hasFailed());
		assertEquals(saver.timestamp, loader.timestamp);
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.isSameAs(p));
		assertEquals(3, loaded.size());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("sounds", loaded.folder);
		for (int i = 0; i < 3; i++) {
			assertTrue(loaded.getItem(i).isSameAs(p.getItem(i)));
			assertEquals(p.getItem(i).type, loaded.getItem(i).type);
		}

		// Loading a name that was never saved throws FileNotFoundException rather than giving an
		// empty playlist.
		try {
			new Playlist.PlaylistLoader().load(context, "Radio2_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void cancelledBuilderStopsAddingTracks() {
		// A builder made from an id starts out pending; once cancelled it is neither pending nor
		// running, tracks added afterwards are dropped, and build returns only the one track added
		// before.
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Radio1/radio_playlist_1", null);
		assertTrue(b.isPending());
		String[] one = {"http://127.0.0.1/a.mp3"};
		b.addTracks(one, one, one, one);
		b.cancel();
		assertFalse(b.isPending() || b.isRunning());
		b.addTracks(one, one, one, one);
		assertTrue(b.isCancelled());
		assertEquals(1, b.build().size());
	}
}
