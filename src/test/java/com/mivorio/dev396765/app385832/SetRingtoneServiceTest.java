/*
 * Drives SetRingtoneService directly with an intent carrying an AudioItem, its folder and a
 * RingtoneManager type, and records the actions of the local broadcasts it sends. One test sets an
 * asset track of the first station as the default ringtone and checks the media store row, the
 * file contents and the success broadcast. The other passes an asset that does not exist and
 * expects no default alarm and an error broadcast.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Actions in the order received, filled by the receiver registered in listen.
	 */
	private final List<String> broadcasts = new ArrayList<String>();
	private Application app;

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// An intent matches only if the filter has all of its categories, so adding the default
		// category lets broadcasts match whether or not they carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	private void set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// onHandleIntent runs on the test thread, so the work is done when it returns; idling the
		// main looper then delivers any local broadcasts still queued.
		Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AudioItem item(String uri, AudioItem.Type type) {
		// Only the uri and the type vary between the items these tests pass.
		return new AudioItem(uri, "Tone", null, type);
	}

	@Test
	public void firstStationsAssetTrackBecomesTheDefaultRingtone() throws IOException {
		Playlist playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Radio190602_track_files,
				R.array.Radio190602_track_titles, R.array.Radio190602_track_descriptions, R.array.Radio190602_track_types).build();
		// Track 2 of this station's resource arrays must be an asset, which is checked before the
		// service runs.
		AudioItem tone = playlist.getItem(2);
		assertTrue(tone.isAsset());
		set(tone, playlist.folder, RingtoneManager.TYPE_RINGTONE);

		// The default ringtone uri must point at a media store row marked as a ringtone but not an
		// alarm and stored under the ringtones directory.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(1, cursor.getInt(0));
		assertEquals(0, cursor.getInt(1));
		assertTrue(cursor.getString(2).startsWith(Environment.DIRECTORY_RINGTONES));
		cursor.close();
		InputStream in = app.getContentResolver().openInputStream(uri);
		// A buffer larger than the file makes the read return the exact number of bytes copied
		// from the asset.
		assertEquals(4044, in.read(new byte[5000]));
		in.close();
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
	}

	@Test
	public void missingAssetBroadcastsError() {
		set(item("missing.ogg", AudioItem.Type.ASSET), "nowhere", RingtoneManager.TYPE_ALARM);

		// A missing asset leaves the alarm default unset, and the failure is reported through the
		// error broadcast.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0));
	}
}
