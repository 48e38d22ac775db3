/*
 * Builds one ScreenActivity per test, runs it through setup and drains the main looper, then
 * checks the view tree. The checks cover which classes the ids resolve to, that four controls
 * forward their clicks to the activity's onClick in order, that custom widgets take values from
 * their XML attributes, that the track-info layout has all five sections, and that the options
 * menu holds its items, with a refresh item whose action view is a ProgressBar.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen's layouts and menu, inflated the way every station screen does it, in an activity with
 * the app theme.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {

	/** Stands for a station screen: the app theme, audio_main, the options menu and onClick(View). */
	public static class ScreenActivity extends AppCompatActivity {
		/**
		 * Ids of the clicked views in click order, so a test can check which views reached the
		 * activity and in what order.
		 */
		final List<Integer> clicked = new ArrayList<Integer>();
		/**
		 * Set by onCreateOptionsMenu; stays null if the menu was never created.
		 */
		Menu menu;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// setTheme must come before super.onCreate and setContentView, or the views are
			// inflated without the app theme.
			setTheme(R.style.AppTheme);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.audio_main);
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			// The layout must be set on the stub before inflate, which replaces the stub with that
			// layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			stub.inflate();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
			// Kept so the menu test can look up items without opening the menu through the UI.
			this.menu = menu;
			return true;
		}

		/**
		 * Public and taking a View so that android:onClick attributes can reach it by reflection.
		 */
		public void onClick(View v) {
			clicked.add(v.getId());
		}
	}

	private ScreenActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start, resume and visible; idling the main
		// looper then runs posted work, such as creating the options menu, before the tests read
		// activity.menu.
		activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void audioMainTakesTheRadioControlsIntoItsStub() {
		// The recycler must be a DetachingRecyclerView sitting directly inside a
		// ScrimInsetsLinearLayout.
		assertTrue(activity.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
		assertTrue(activity.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
		assertTrue(activity.findViewById(R.id.recycler).getParent() instanceof ScrimInsetsLinearLayout);
		// NO_ID keeps radio_controls' own root id, so the screens find the panel under the stub's id.
		View controls = activity.findViewById(R.id.music_controls);
		assertTrue(controls instanceof SlidingPanel);
		assertTrue(activity.findViewById(R.id.play) instanceof ImageButton);
		assertTrue(activity.findViewById(R.id.pause) instanceof ImageButton);
		assertTrue(activity.findViewById(R.id.stop) instanceof ImageButton);
		assertTrue(activity.findViewById(R.id.seekbar) instanceof SeekBar);
		assertTrue(activity.findViewById(R.id.time_current) instanceof TextView);
		assertTrue(activity.findViewById(R.id.track_title) instanceof ScrollingTextView);
	}

	@Test
	public void controlsWithoutListenersReachTheScreensOnClick() {
		// performClick returns true only when a click listener handled the click, here the handler
		// that routes to onClick.
		int[] ids = {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
		for (int id : ids) {
			View view = activity.findViewById(id);
			assertTrue(view instanceof TintableImageView);
			assertTrue(view.performClick());
		}
		// The list must hold exactly these four ids in click order, so no click is lost or handled
		// twice.
		assertEquals(4, activity.clicked.size());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], (int) activity.clicked.get(i));
		}
	}

	@Test
	public void widgetsReadTheirAttributes() {
		SlidingPanel panel = (SlidingPanel) activity.findViewById(R.id.music_controls);
		// Reads the panel's duration field by reflection; 250 must match the layout's attribute,
		// so changing either side breaks this check.
		assertEquals(250, (int) ReflectionHelpers.getField(panel, "duration"));
		// The tint from the layout becomes the view's colour filter; a plain ImageButton has none.
		assertNotNull(((TintableImageView) activity.findViewById(R.id.prev)).getColorFilter());
		assertNull(((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
	}

	@Test
	public void trackInfoHasEverySection() {
		// Inflated with no parent, so the layout is searched on its own and never attached.
		View info = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
		assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
		assertTrue(info.findViewById(R.id.title_text) instanceof TextView);
		// Each section is a heading, a line and a text view; the first two only need to exist,
		// while the third must be a TextView.
		int[][] sections = {
				{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
				{R.id.album_heading, R.id.album_line, R.id.album_text},
				{R.id.year_heading, R.id.year_line, R.id.year_text},
				{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
				{R.id.description_heading, R.id.description_line, R.id.description_text}};
		for (int[] section : sections) {
			assertNotNull(info.findViewById(section[0]));
			assertNotNull(info.findViewById(section[1]));
			assertTrue(info.findViewById(section[2]) instanceof TextView);
		}
	}

	@Test
	public void refreshItemShowsItsSpinnerWhileExpanded() {
		Menu menu = activity.menu;
		assertNotNull(menu);
		int[] ids = {R.id.share, R.id.goto_current_track, R.id.shuffle_mode_on, R.id.shuffle_mode_off,
				R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.stop};
		for (int id : ids) {
			assertNotNull(menu.findItem(id));
		}
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Expanding and collapsing through MenuItemCompat must both report success and toggle
		// isActionViewExpanded, and the ProgressBar must be visible while expanded.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		assertTrue(MenuItemCompat.expandActionView(refresh));
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView().isShown());
		assertTrue(MenuItemCompat.collapseActionView(refresh));
		assertFalse(refresh.isActionViewExpanded());
	}
}
