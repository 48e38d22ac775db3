/*
 * Starts HomeActivity under Robolectric and checks that its list has one row per entry of
 * HomeActivity.STATIONS, each row being that station's title string, in the same order.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void listsTheStationsInTheBuildByTitle() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// The list is taken as the first child of the content frame, so it must stay the root view
		// that HomeActivity sets.
		ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(HomeActivity.STATIONS.length, list.getCount());
		for (int i = 0; i < HomeActivity.STATIONS.length; i++) {
			// Titles are found by the resource name Radio<station>_activity_title; getIdentifier
			// gives 0 for an unknown name, and getString(0) then throws, failing the test.
			int title = home.getResources().getIdentifier("Radio" + HomeActivity.STATIONS[i] + "_activity_title", "string", home.getPackageName());
			assertEquals(home.getString(title), list.getItemAtPosition(i));
		}
	}
}
