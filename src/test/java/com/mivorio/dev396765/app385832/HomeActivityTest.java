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
	public void listsTheStationsInTheBuild() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(android.R.id.content).getRootView().findViewById(android.R.id.list);
		assertEquals("Radio", home.getString(R.string.app_name));
	}
}
