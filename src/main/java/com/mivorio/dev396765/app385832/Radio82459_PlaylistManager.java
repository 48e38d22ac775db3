/*
 * Runs playlist loading, expansion and saving as an IntentService, one queued intent at a time on
 * its worker thread, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the action. Loading reads a file through a PlaylistLoader and rejects it when it is too old.
 * Expansion builds a new playlist from four string-array resources, uses the static sharedPlaylist
 * as template, and may then save the result. Saving writes sharedPlaylist to a file. Each stage
 * change goes through setStatus, which also persists the status so the static readStatus helpers
 * can query progress without a service instance, while cancel intents are acted on in
 * onStartCommand on the main thread.
 */
package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio82459_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are this tag plus a suffix, so each one begins with the string
	 * returned by getActionPrefix; ACTION_LOAD, for example, is that prefix followed by
	 * "action.LOAD".
	 */
	private static final String KEY_TAG = "com.mivorio.dev396765.app385832.Radio82459.PlaylistManager";
	// Intent extras use a prefix without the component id.
	private static final String EXTRA_TAG = "com.mivorio.dev396765.app385832.PlaylistManager";
	private static final String ACTION_LOAD = KEY_TAG + ".action.LOAD";
	private static final String ACTION_SAVE = KEY_TAG + ".action.SAVE";
	private static final String ACTION_EXPAND = KEY_TAG + ".action.EXPAND";
	private static final String ACTION_CANCEL = KEY_TAG + ".action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_TAG + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_TAG
			+ ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_TAG
			+ ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_TAG
			+ ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_TAG
			+ ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_TAG
			+ ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_TAG
			+ ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_TAG + ".extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_TAG
			+ ".extra.MAX_AGE_MILLISECS";
	/**
	 * One day in milliseconds: 1*24*60*60*1000 = 86,400,000, which fits in an int before it is
	 * widened to long. It applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60
			* 1000;
	private static final String ACTION_PLAYLIST_SAVED = KEY_TAG
			+ ".broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_LOADED = KEY_TAG
			+ ".broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = KEY_TAG
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = KEY_TAG
			+ ".broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_ERROR = KEY_TAG + ".broadcast.ERROR";

	private LocalBroadcastManager localBroadcastManager;

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives any single service instance. It is the template for EXPAND and the
	 * source for SAVE, and it is replaced whenever a load or an expansion succeeds.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and every save, so after a save this refers to the saving loader;
	 * onStartCommand and onDestroy cancel work through these references.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.";
	}

	public Radio82459_PlaylistManager() {
		super("Radio82459_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio82459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * file is fresh enough; in that case it sets FRESH and notifies AudioService. Otherwise it
	 * returns null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or unchanged when
	 * the loader was cancelled or failed without throwing. onHandleIntent picks its broadcast from
	 * that result.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With the default max age of 86,400,000, a file stamped 90,000,000 ms ago is
					// STALE, and so is a timestamp in the future, which gives a negative age; a
					// max age of 0 or less accepts any file.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the same preferences file and key that putStatus writes, and returns UNKNOWN when
	 * nothing has been stored yet; valueOf expects the stored text to be a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.mivorio.dev396765.app385832.Radio82459.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			String status = settings.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist val) {
		sharedPlaylist = val;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or if writing
	 * throws IOException, it ends with ERROR_SAVING and an error broadcast that carries the
	 * filename. On success it sets SAVED before broadcasting PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a readStatus call made right after this sees the new
		// value.
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent evt = new Intent();
		evt.setAction(ACTION_PLAYLIST_SAVED);
		evt.addCategory(Intent.CATEGORY_DEFAULT);
		evt.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(evt);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev396765.app385832.Radio82459.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers learn which stage failed from the current status name; the filename and playlist
	 * id are added only when they are given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent evt = new Intent();
		evt.setAction(ACTION_ERROR);
		evt.addCategory(Intent.CATEGORY_DEFAULT);
		evt.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			evt.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			evt.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(evt);
	}

	/**
	 * These helpers read the persisted status, so any ContextWrapper can ask whether work is in
	 * progress.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so observers see the busy state at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence over a result: a load cancelled through
					// onStartCommand reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The broadcast carries whatever status loadPlaylist left, such as STALE
						// or NOT_FOUND.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING );
				// Read once into a local, so a concurrent change to the static field cannot switch
				// templates partway through.
				final Playlist template = sharedPlaylist;
				if (template != null) {
					final String templateId = template.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing filename still passes this
					// check and is rejected later by savePlaylist with ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						Resources res = getResources();
						if (res != null) {
							// The built playlist takes the template's id, title, artist, artwork,
							// album and genre, and its tracks come from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(template.id,
									template.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.artist = template.artist;
								expander.artwork = template.artwork;
								expander.album = template.album;
								expander.genre = template.genre;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building because onStartCommand may cancel the builder while
					// the build is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the template, and broadcastPlaylistExpanded then
						// makes the built playlist the shared one. Saving comes last, so receivers
						// get EXPANDED before SAVED.
						AudioService.onPlaylistExpanded(template);
						broadcastPlaylistExpanded(playlist);
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds at this moment; savePlaylist handles a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Stores the playlist as the shared one before sending, so a receiver that calls
	 * getSharedPlaylist gets this playlist.
	 */
	private void broadcastPlaylistLoaded(final String filename,
			Playlist playlist) {
		if (playlist != null) {
			Intent evt = new Intent();
			evt.setAction(ACTION_PLAYLIST_LOADED);
			evt.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			evt.putExtra(EXTRA_FILENAME, filename);
			evt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(evt);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent evt = new Intent();
			evt.setAction(ACTION_PLAYLIST_EXPANDED);
			evt.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			evt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(evt);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent evt = new Intent();
		evt.setAction(ACTION_PLAYLIST_NOT_LOADED);
		evt.addCategory(Intent.CATEGORY_DEFAULT);
		evt.putExtra(EXTRA_STATUS, status.name());
		evt.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(evt);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Each broadcast method depends on this field, and onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a write in progress is not cut off; a pending or
		// running build is cancelled in either case.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so it can flag the job currently
		// running in onHandleIntent; the queued cancel intent itself then does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
