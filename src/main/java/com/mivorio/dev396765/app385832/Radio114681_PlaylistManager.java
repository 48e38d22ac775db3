/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file through Playlist.PlaylistLoader. EXPAND rebuilds the current playlist with tracks
 * taken from string-array resources through Playlist.PlaylistBuilder, and SAVE writes the current
 * playlist to a file. Each outcome is sent as a local broadcast, and each status change is also
 * committed to a private preferences file, so readStatus and the isLoading, isExpanding and
 * isSaving helpers can report it to other components. CANCEL is acted on in onStartCommand, on the
 * calling thread, so it can flag running tasks while the worker is busy.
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

public class Radio114681_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives this service instance while the process lives; callers read
	 * it through getCurrentPlaylist once a LOADED or EXPANDED broadcast arrives.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the most recent load or save, because savePlaylist replaces it;
	 * onDestroy uses status to tell a save from a load.
	 */
	private volatile Playlist.PlaylistLoader loader;   // Reference to an instance of its static inner class.
	private volatile Playlist.PlaylistBuilder expander;   // Reference to an instance of its static inner class.
	
	// Set to true when a CANCEL action is received.
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate, so it exists before any intent reaches onHandleIntent; every result
	 * goes only to receivers inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	//  Intent contract.
	private final static String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.";
	/**
	 * onHandleIntent dispatches on these four actions and ignores any other action.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras use a prefix without the "Radio114681" part.
	private final static String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read when the EXPAND intent's filename extra is not the empty string.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the age check; when the extra is absent, loading allows
	 * one day.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * These two extras are set on outgoing broadcasts, not on incoming intents.
	 */
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * The status is stored under STATUS_KEY as the enum constant's name, as written by saveStatus.
	 */
	private final static String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev396765.app385832.Radio114681.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";
	
	/**
	 * Creates an intent to load the playlist from filename.
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio114681_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero max age means the loaded file is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;	
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; the stored string must be a PlaylistStatus
	 * name for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the status of this Service from the preferences file.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusValue = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusValue);
			}
		}	
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	// Default constructor needed by framework.
	public Radio114681_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio114681_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get instance of LocalBroadcastManager ready to send broadcast intents later on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Ensure all async tasks have been cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so readers see activity even
				// for a request that then fails.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) 
				{
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
					// returns null for any case but FRESH.
					Playlist notesList = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Only broadcast the 'PLAYLIST LOADED' intent if the LOADING was not cancelled.
					if (!cancelled) { 
						// A task flagged by CANCEL or onDestroy turns the result into
						// CANCELLED_LOADING, whatever loadPlaylist returned.
						if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}
						else if (notesList != null)
						{
							if (notesList != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Save a reference to the currently loaded Playlist.
								currentPlaylist = notesList;   // This must be done before sending the broadcast.
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, notesList.id);
								
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
						else
						{
							// The status extra tells receivers why nothing was loaded. It is STALE
							// or NOT_FOUND, for example, or still LOADING when the loader reported
							// failure without throwing.
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename is an error without trying to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String loadedPlaylistId = playlist.id;
					// Each id names a string-array resource read below, and an absent extra gives
					// 0.
					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; the save then fails in savePlaylist
					// and broadcasts ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}					
					// A CANCEL received before building starts reports CANCELLED_EXPANDING with
					// the current playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {   // Expand the currently loaded playlist.
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the playlist's id and link, and the title,
							// author, description and artwork are copied from the playlist below.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.link);   // Make the PlaylistBuilder instance.
							if (expander != null) {
								String[] fileNames  = res.getStringArray(fileNamesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions    = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
						
								// Copy the playlist's extra fields to the PlaylistBuilder.
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;  
						
								// Call method on PlaylistBuilder to get a reference to an expanded Playlist instance.
								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled while building wins over any playlist it returned.
					if (expander != null && expander.isCancelled()) {   // Expand task is being cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Pass the playlist to the audio service as well.
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast the newly expanded playlist.
						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save a reference to the currently loaded Playlist.
							currentPlaylist = expandedPlaylist;   // This must be done before sending the broadcast.
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						
						// The save reuses the EXPAND filename and sends its own SAVED or ERROR
						// broadcast after the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				else {
					// Without a loaded playlist the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or empty filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load finished without cancel or failure and the file is
	 * young enough; otherwise null, with the status recording why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)   // Run on worker thread!
	{
		Playlist notesList = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// request.
				long unixtime = System.currentTimeMillis();
				loader.load(this, filename);
				// Nothing is set here, so status stays LOADING; onHandleIntent turns a cancel into
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {   // Can't return a Playlist if the task has been stopped OR cancelled.
				}
				else {
					long elapsedTime = unixtime - loader.timestamp;   // Age of the loaded file.
					// Example: with one day allowed (86,400,000 ms), a file two days old (elapsed
					// 172,800,000) is STALE. A timestamp in the future gives a negative elapsed
					// time, which is also STALE, and a max age of 0 skips both tests.
					if ( !( (maxAgeMilliSecs > 0L) && (elapsedTime < 0L || elapsedTime > maxAgeMilliSecs) ) ) {
						notesList  = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Pass the new playlist to the audio service as well.
						AudioService.onPlaylistLoaded(notesList);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}				
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return notesList;
	}
	
	/**
	 * Success sets SAVED and broadcasts, then returns early. Any other path, including null or
	 * empty arguments, reaches the ERROR_SAVING tail.
	 */
	private void savePlaylist(Playlist playlist, String filename)   // Run on worker thread.
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing loader lets a CANCEL or onDestroy find this save's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field and the preferences file are updated together, so in-process readers and
	 * readStatus agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent notify = new Intent();
		notify.setAction(BROADCAST_PLAYLIST_SAVED);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notify);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		// Save the status to our preferences file.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the worker moves on
				// and a following readStatus sees it.
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is always included, so receivers can tell a cancel from an error.
	 * The filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent notify = new Intent();
		notify.setAction(BROADCAST_ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notify.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notify);
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect even while
	 * onHandleIntent is busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Special flag to indicate user is exiting Activity or no longer in need of the service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel any running tasks.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels tasks again where needed.
				stopSelf();
			}
		}
		
		// Each intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
