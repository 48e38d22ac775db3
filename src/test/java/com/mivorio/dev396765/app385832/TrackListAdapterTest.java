/*
 * Builds a two-track playlist, shows it through TrackListAdapter in a RecyclerView, and checks
 * that rows show titles and report clicks by position. It also checks that context menus differ
 * with the track's type and with whether it is the current, playing track. The test's own menu
 * listener adds one item with group 6 and the row position as its id, ahead of the adapter's
 * items.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

	@Test
	public void rowsShowTracksAndHandClicksAndMenusToTheScreen() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String[] files = {"http://127.0.0.1:8000/live", "http://127.0.0.1:8000/a.mp3"};
		String[] titles = {"Live", "Show"};
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(activity);
		b.name = "Radio1/radio_playlist_1";
		// Track 0 is a stream and track 1 a file; making track 1 current and Playing gives the two
		// rows different menus.
		Playlist playlist = b.addTracks(files, titles, titles, new String[] {"stream", "file"}).build();
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Playing;

		final int[] clicked = {-1};
		TrackListAdapter adapter = new TrackListAdapter(activity, new TrackListAdapter.TrackClickListener() {
			@Override
			public void onTrackClick(int position) {
				clicked[0] = position;
			}
		}, new TrackListAdapter.ContextMenuListener() {
			@Override
			public void onCreateTrackContextMenu(ContextMenu menu, int position) {
				menu.add(6, position, 0, "Info");
			}
		}, null, R.layout.audio_list_row);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		adapter.setPlaylist(playlist);
		activity.setContentView(list);
		// Measuring and laying out by hand makes the RecyclerView create and bind its rows; 480 by
		// 800 pixels fits both, and without this step the list has no children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("Show", ((TextView) row.findViewById(R.id.track_title)).getText().toString());
		row.performClick();
		// The click reaches the listener with the row's adapter position.
		assertEquals(1, clicked[0]);

		// The screen's item, then download and play, download, cancel, reset, delete, pause, stop.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.createContextMenu(menu);
		// Eight entries: the listener's own item followed by the adapter's seven for a file track
		// that is current and playing.
		assertEquals(8, menu.size());
		assertEquals(6, menu.getItem(0).getGroupId());
		assertEquals(11, menu.getItem(1).getGroupId());
		assertEquals(16, menu.getItem(6).getGroupId());
		// Adapter items carry the row position as their item id, so a handler can tell which track
		// was chosen.
		assertEquals(1, menu.getItem(7).getItemId());

		// A live stream that is not the current track: only play.
		menu = new ContextMenuBuilder(activity);
		list.getChildAt(0).createContextMenu(menu);
		assertEquals(2, menu.size());
		assertEquals(14, menu.getItem(1).getGroupId());
	}
}
