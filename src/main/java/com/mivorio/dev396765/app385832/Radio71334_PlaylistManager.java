/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves a playlist to a file, handling one queued intent at
 * a time on a worker thread. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so readStatus and the is* helpers can report progress from any context. Each
 * outcome is announced with a local broadcast carrying the filename, the playlist id or the status
 * name. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read later,
 * so a LOAD (or setCurrentPlaylist) has to come first. CANCEL intents are caught in onStartCommand
 * on the main thread and flag the running loader or expander through volatile fields.
 */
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

public class Radio71334_PlaylistManager extends IntentService {

	private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app385832.Radio71334.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.";
	private static final String PREF_STATUS_KEY = "STATUS";
	
	private static Playlist currentPlaylist;
	
	public static String getPackagePrefix() {
        return "com.mivorio.dev396765.app385832.Radio71334.PlaylistManager.";
    }
	
	/**
     * Creates an intent that loads the playlist stored in the given file.
     *
     * @param context Caller context
     * @param filename name of the playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio71334_PlaylistManager.class);
        intent.setAction(getPackagePrefix() + "action.LOAD");
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A maximum age of 0 turns off the expiry check in loadPlaylist, so a playlist loaded
        // through this intent is never reported STALE.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
	/**
	 * Retrieves the status of this service, if any has been saved.
	 * 
	 * @param context the invoking context
	 * @return the stored status value, or {@link PlaylistStatus#UNKNOWN} if none was found
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS_KEY)) {
			// The stored string must be a PlaylistStatus constant name, since valueOf throws
			// IllegalArgumentException for any other value.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio71334_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Radio71334_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Radio71334_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio71334_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio71334_PlaylistManager.currentPlaylist;
	}
	
	
	/**
	 * Keeps the field read by onDestroy and broadcastError in step with the persisted copy that
	 * readStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS_KEY, status);
	}
	
	private void writeStatus(String key, PlaylistStatus state) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) { 
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, state.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}
	
	public Radio71334_PlaylistManager() {
		super(Radio71334_PlaylistManager.class.getSimpleName());
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read or changed from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

	@Override 
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // if we are saving the playlist, let the operation continue, otherwise cancel it
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // only abort an expansion that is still in progress
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPackagePrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// The filename is required; the max age falls back to one day only when the extra
				// is missing, and createLoadIntent always sends 0.
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// defaults to 24 hours
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist pl = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load finishes, so a CANCEL that arrives during
                // the load turns any loaded result into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
                if (pl != null) {
                	if (pl != null) {
	                	Intent broadcast = new Intent();
	        			broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published as the current playlist so that later EXPAND and SAVE intents
						// work on it.
						Radio71334_PlaylistManager.currentPlaylist = pl;
	        			broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
	        			broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", pl.id);
	        			broadcastManager.sendBroadcast(broadcast);
	        		}
					
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status tells receivers why nothing was loaded, for example STALE for an
        			// expired file or NOT_FOUND for a missing one.
        			broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
                }
     			
			} else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist pl = Radio71334_PlaylistManager.currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                final String id = pl.id;

				// Each array resource id defaults to 0 when its extra is absent.
				final int filesID = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				final int titlesID = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				final int descriptionsID = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesID = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist plExpanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the current playlist's id and title and copies
						// its options, info, annotation and category before the tracks from the
						// four arrays are added.
						expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesID);
							String[] titles = resources.getStringArray(titlesID);
							String[] descriptions = resources.getStringArray(descriptionsID);
							String[] trackTypes = resources.getStringArray(trackTypesID);
							expander.options = pl.options;
							expander.info = pl.info;
							expander.annotation = pl.annotation;
							expander.category = pl.category;
							plExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}	
					}
				}
                // Checked after build returns, so a cancel sent during the expansion discards the
                // built playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (plExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (plExpanded != null) {
						Intent broadcast = new Intent();
	        			broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// update current playlist with the new, expanded one
						Radio71334_PlaylistManager.currentPlaylist = plExpanded;
						
	        			broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", plExpanded.id);
	        			broadcastManager.sendBroadcast(broadcast);
	        		}
		
					// Saving runs on the same worker thread after the EXPANDED broadcast and moves
					// the status on to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(plExpanded, filename);
					}
				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}

			} else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio71334_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Saves whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			
			} else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				// neutralize the intent
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// detect cancellation requests and execute them immediately
		if ((intent != null) && ((getPackagePrefix() + "action.CANCEL").equals(intent.getAction()))) {
			// onStartCommand runs on the main thread, so these flags reach the worker while it is
			// still inside onHandleIntent. The CANCEL intent is still queued by super and ignored
			// there. cancelled stays set for this instance, so LOAD or EXPAND intents queued
			// behind it end as cancelled.
			cancelled = true;
			if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist in order to write it, and it is kept in the field so that
		// onDestroy sees the save in progress and leaves it running.
		loader = new Playlist.PlaylistLoader(pl);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPackagePrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always attached so receivers can tell which operation failed; the
		// filename and playlist id are added only when known.
		broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistID);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (loader != null) {
			try {
				// The clock is read before loading, so the time the load takes does not add to the
				// computed age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, pl stays null and the
				// status stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check whether the playlist has expired
					long age = timestamp - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 (one day) and a loader timestamp
					// 90,000,000 ms before now, age is 90,000,000, which exceeds the limit, so the
					// result is STALE; a timestamp in the future gives a negative age and is also
					// stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// The playlist has expired, so it is not used
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// make it known to the AudioService if we have a new playlist
					AudioService.onPlaylistLoaded(pl);
				}
			
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace; this catch has to
				// come before the IOException one, which would otherwise absorb it.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return pl;
	}
}
