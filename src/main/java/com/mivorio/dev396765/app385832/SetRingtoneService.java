package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An {@link IntentService} subclass that makes a track the default ringtone, notification sound or alarm sound.
 * It copies the track into the matching public folder, adds it to the media store, sets it as the default of its
 * type, broadcasts the outcome locally and tells the user in a toast.
 */
public class SetRingtoneService extends IntentService {
	// extra key: the AudioItem to set
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM";
	// extra key: the playlist's asset folder, for an asset item
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER";
	// extra key: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE";
	// local broadcast action: the track is now the default sound of its type
	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET";
	// local broadcast action: the track could not be set
	public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR";
	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			if (item == null) {
				throw new IOException("no audio item");
			}
			Uri uri = copy(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			set = true;
		} catch (IOException | SecurityException e) {
			Log.w(TAG, "Could not set the sound", e);
		}
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		final int message = set ? R.string.set_ringtone_done : R.string.set_ringtone_failed;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Copies the item's audio (an asset at folder/uri, else the file at its URL) into the public folder of the type
	 * and adds it to MediaStore.Audio, flagged for the type. Returns its media store URI.
	 */
	private Uri copy(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		String name;
		InputStream in;
		if (item.isAsset()) {
			String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
			name = new File(path).getName();
			in = getAssets().open(path);
		} else {
			name = URLUtil.guessFileName(item.uri, null, null);
			in = new URL(item.uri).openStream();
		}
		try {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store places the file in the public folder and hands out the stream to write it
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = insert(values);
				try {
					write(in, getContentResolver().openOutputStream(uri));
				} catch (IOException e) {
					getContentResolver().delete(uri, null, null);
					throw e;
				}
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			File file = new File(dir, name);
			write(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return insert(values);
		} finally {
			in.close();
		}
	}

	private Uri insert(ContentValues values) throws IOException {
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("the media store did not take " + values);
		}
		return uri;
	}

	private static void write(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
