package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is caught in
 * onStartCommand on the main thread, so fields read by both threads are volatile.
 */
public class Radio190596_PlaylistManager extends IntentService {
	/**
	 * Static so an activity can pick up the loaded or expanded playlist after a broadcast, which
	 * carries only its id and filename.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio190596_PlaylistManager() {
		super("Radio190596_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
	 * intent is read however old its file is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Create the intent to initiate the loading of the specified playlist and return it
		Intent startIntent = new Intent("com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.action.LOAD", null, context, Radio190596_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		startIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return startIntent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Attempt to load the playlist from file, unless it is older than the maximum age
		Playlist playlist = null;
		PlaylistStatus newStatus;

		// A new loader is made on every load so that onDestroy and onStartCommand cancel the
		// current operation, not an earlier one.
		playlistStore = new Playlist.PlaylistLoader();

		if(playlistStore != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Check if the playlist is too old - if so, don't bother loading it
					long playlistAge = currentTimeMillis - playlistStore.timestamp;

					// Example: with a max age of 86400000 and a file saved 90000000 ms ago, the
					// age is over the limit and the result is STALE. A saved time in the future
					// gives a negative age, which is also STALE unless the max age is 0 or less.
					if(maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist on to the audio service
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				} else {
					// A cancelled or failed open returns null without changing the status, so it
					// stays LOADING as onHandleIntent set it.
					return playlist;
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}

		return playlist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads what setStatus wrote, so any context in the app sees the service's latest state. If
	 * the key is absent the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Get the current status from the shared preferences

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// In order to share the status between activities we stored it in the shared preferences
		final SharedPreferences sessionData =
			context.getSharedPreferences(
			"com.mivorio.dev396765.app385832.Radio190596.PlaylistManager", Context.MODE_PRIVATE
			);

		// Check we got a valid shared preferences set
		if(sessionData != null) {
			// Check that the status preference exists
			if(sessionData.contains("STATUS")) {
				String statusString = sessionData.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws for any string that is not a PlaylistStatus constant name, so
				// only names written by saveStatusToPrefs belong under this key.
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/**
	 * Each action and broadcast name is this prefix plus a suffix, and the literal in
	 * createLoadIntent must equal prefix + "action.LOAD". Extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app385832.Radio190596.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so that stopping the service does not cut off a write
		// to disk.
		if(status != PlaylistStatus.SAVING && playlistStore != null && 
			(playlistStore.isRunning() || playlistStore.isPending())) {
			// Cancel any loading or saving in progress
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel any expanding in progress
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Process pending intents

		if(null != intent) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set the status to loading
				setStatus(PlaylistStatus.LOADING);

				// Attempt to load the specified playlist, taking its maximum age into account
				// (one day unless specified)
				final String filename = 
					intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds =
					intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist;

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Any cancellation flag holds back the result broadcast and reports
					// CANCELLED_LOADING instead, even if a playlist was read.
					if(!cancelled && (playlistStore == null || !playlistStore.isCancelled())
						&& (expander == null || !expander.isCancelled()))
					{
						// Notify the activity that the new playlist has been loaded
						if(playlist != null) {
							// Now broadcast the intent to the activity
							final Intent statusIntent = new Intent();

							statusIntent.setAction(
								getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the playlist so it can be picked up by whatever activity was
							// loading it
							sharedPlaylist = playlist;

							statusIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
							statusIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(statusIntent);
						} else {
							// The playlist could not be loaded
							final Intent statusIntent = new Intent();

							statusIntent.setAction(
								getActionPrefix() + 
								"broadcast.PLAYLIST_NOT_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a cancelled or failed open.
							statusIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
							statusIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);

							broadcastManager.sendBroadcast(statusIntent);
						}
					} else {
						// User cancellation: set the status and send an error message
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// An invalid playlist name was supplied
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Send an error message
					broadcastError(filename, null);
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Set the status to 'expanding'
				setStatus(PlaylistStatus.EXPANDING);

				// Get a reference to the most-recently loaded playlist
				final Playlist playlistToExpand = sharedPlaylist;
				Playlist newPlaylist = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String filename;
				String playlistId = null;
				boolean saveAfterExpanding = false;

				if(playlistToExpand != null) {
					// Retrieve the various resource ids etc. that define the metadata
					// we need to store in the expanded playlist
					playlistId = playlistToExpand.id;
					// Each resource id extra must name a string array, because the default 0 is
					// not a valid id for getStringArray.
					filesResId =
						intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId =
						intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId =
						intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId =
						intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename =
						intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
					// A missing filename extra is null and passes this test, so the later save
					// ends in ERROR_SAVING rather than being skipped.
					saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// cancelled is never reset, so once set every later EXPAND handled by this
					// service instance ends as cancelled.
					if(cancelled) {
						// User has pressed the cancel button
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if(playlistToExpand != null) {
						// Expand the playlist (potentially a lengthy process)
						final Resources res = getResources();

						if(res != null) {
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

							if(expander != null) {
								String[] files, titles, descriptions, trackTypes;

								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								expander.image = playlistToExpand.image;
								expander.info = playlistToExpand.info;
								expander.options = playlistToExpand.options;
								expander.annotation = playlistToExpand.annotation;

								// Expand the playlist
								newPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}

					// Now test for expansion cancellation
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						// Expansion is complete
						if(newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Pass the original playlist on to the audio service
							AudioService.onPlaylistExpanded(playlistToExpand);

							// Send the expanded playlist to the activity, if it's still listening;
							// cache it for later
							if(newPlaylist != null) {
								// Notify the activity that the new playlist has been expanded
								final Intent statusIntent = new Intent();

								statusIntent.setAction(getActionPrefix() + 
									"broadcast.PLAYLIST_EXPANDED");
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// From here on, a SAVE action writes the expanded playlist rather
								// than the one that was loaded.
								sharedPlaylist = newPlaylist;
								statusIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

								broadcastManager.sendBroadcast(statusIntent);
							}

							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED before SAVING and SAVED.
							if(saveAfterExpanding) {
								// Save the expanded playlist to disk
								savePlaylist(newPlaylist, filename); 
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Set the status to 'saving'
					setStatus(PlaylistStatus.SAVING);

				// Get the most-recently loaded playlist and save it to disk
				Playlist playlist = sharedPlaylist;

				// Save the playlist to disk
				savePlaylist(
					playlist, intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME")
					);
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING. A null filename
	 * is then left out of the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the playlist with the specified name, sending completion or error
		// notifications
		if(playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING here also stops onDestroy from cancelling the loader while it writes.
			// EXPAND reaches this point without the SAVE branch having set it.
			setStatus(PlaylistStatus.SAVING);

			// Create a loader to store the playlist
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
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

	/**
	 * The field supplies the STATUS extra of later broadcasts, so callers must set the status
	 * before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusToPrefs("STATUS", status);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		// Store the specified playlist status into the shared preferences

		// In order to share the status between activities we store it in the shared preferences
		final SharedPreferences sessionData =
			getSharedPreferences(
				"com.mivorio.dev396765.app385832.Radio190596.PlaylistManager", Context.MODE_PRIVATE
				);

		// Check we got a valid shared preferences set
		if(sessionData != null) {
			// Add the key/status pair
			final SharedPreferences.Editor playlistEditor =
				sessionData.edit();

			if(playlistEditor != null) {
				// Store the status under the key specified in the call
				playlistEditor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after this returns the
				// new value.
				playlistEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();

		statusIntent.setAction(getActionPrefix() 
			+ "broadcast.PLAYLIST_SAVED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(statusIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();

		statusIntent.setAction(getActionPrefix() 
			+ "broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			statusIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			statusIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(statusIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for the cancellation intent
		if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if(playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed to super and queued, and its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
