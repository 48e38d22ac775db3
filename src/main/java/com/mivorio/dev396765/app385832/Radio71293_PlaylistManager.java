package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * The status is persisted to SharedPreferences so the static getters can read it from other
 * components, and results go out as local broadcasts.
 */
public class Radio71293_PlaylistManager extends IntentService {

	/* Constants */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832" + ".Radio71293.PlaylistManager.";
	/**
	 * Unlike the other prefixes, extra keys have no ".Radio71293" segment, so senders and
	 * receivers must use these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832" + ".PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app385832" + ".Radio71293.PlaylistManager.broadcast.";
	/**
	 * Preferences file shared by setStatus and getStatus; renaming it orphans the stored status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app385832" + ".Radio71293.PlaylistManager";
	
	
	/* Intent actions, used for an intent's action attribute */
	// Actions that can be sent to this service
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcast action to notify listeners that loading of the playlist has finished
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	// Broadcast action to notify listeners that loading of the playlist didn't happen
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	// Broadcast action to notify listeners that expanding of the playlist has finished
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	// Broadcast action to notify listeners that an error occurred in the service
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Broadcast action to notify listeners that saving of the playlist has finished
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/* Intent extras, used for an intent's extra attribute */
	// (String) The file name to be loaded from/saved to
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// (long) Load operation: The maximum age (in milliseconds) that a loaded playlist may be
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// (String) Broadcast: Playlist id of the playlist that has been loaded or expanded, or that was involved in an error
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// (int) Expand operation: The resource id of the string array of file names
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	// (int) Expand operation: The resource id of the string array of titles
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	// (int) Expand operation: The resource id of the string array of descriptions
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	// (int) Expand operation: The resource id of the string array of track types
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Broadcast: Playlist status
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Expand operation: Save the playlist after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	/* Constants used in SharedPreferences */
	private static final String PREF_STATUS = "STATUS";

	
	/* Instance members */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or builder that onHandleIntent assigns on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	
	
	/* Reference to the current playlist */
	private static Playlist currentPlaylist;
	
	

	/**
	 * Constructor
	 */
	public Radio71293_PlaylistManager() {
		// The name is passed to the worker thread that runs onHandleIntent.
		super("Radio71293_PlaylistManager");
	}


	/* Public static functions */
	
	/**
	 * Helper method to create an Intent for loading the playlist
	 * @param context A context
	 * @param fileName The name of the file from where the playlist should be loaded
	 * @return An Intent pre-initialized with a LOAD action and filename
	 */
	static Intent createLoadIntent(android.content.Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71293_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Max age 0 turns off the staleness check in loadPlaylist. Without this extra the default
		// would be one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}

	/**
	 * Returns the status of the playlist
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context){
		// UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
		// name that isn't a constant, so renaming PlaylistStatus constants breaks reading older
		// values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			if (prefs.contains(PREF_STATUS)){
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the action prefix of this service
	 */
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns true, if the playlist is currently being expanded, false if not
	 */
	static boolean isExpanding(android.content.ContextWrapper context){
		// Reads the persisted value, so it reflects the last status written, even by a service
		// instance that has ended.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true when the playlist is currently being loaded or expanded, false if not
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true when the playlist is currently being saved or expanded, false if not
	 */
	static boolean isSavingOrExpanding(android.content.ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/* Package static functions */
	
	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives the service instance. Within this class it is replaced only after
		// a successful load or expand.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	

	/* Private static functions */
	
	/**
	 * Writes a string value to a SharedPreference
	 */
	private static void putStatusPref(android.content.ContextWrapper context, String key, PlaylistStatus value){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null){
				prefsEditor.putString(key, value.name());
				// commit writes synchronously; setStatus calls this from the worker thread.
				prefsEditor.commit();
			}			
		}
	}
	

	/* Overrides */
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// A load in progress is cancelled, but not while saving, where playlistLoader is the
		// saving loader.
		if (status != PlaylistStatus.SAVING && playlistLoader != null){
			if (playlistLoader.isPending() || playlistLoader.isRunning()){
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null){
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()){
				playlistBuilder.cancel();
			}			
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			// Get execution parameters (default maximum age: one day)
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty file name ends in ERROR_LOADING; broadcastError leaves out a null
			// name.
			if (fileName == null || "".equals(fileName)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Load playlist
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than NOT_LOADED.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||  (playlistBuilder != null && playlistBuilder.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist == null){
				// Error loading playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells listeners why: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
				// still LOADING when the loader reported failure.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			// Notify subscribers that playlist was successfully loaded
			if (playlist != null){
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast so receivers calling getCurrentPlaylist get the
				// new playlist.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)){
			// Expand the playlist
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a previously loaded or set playlist.
			Playlist curPlaylist = getCurrentPlaylist();
			if (curPlaylist == null){
				// No playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;				
			}
			String playlistId = curPlaylist.id;
			// Get execution parameters
			int fileNameResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Needs both the flag and a non-empty name. A null name still passes here, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Expand the playlist
			Playlist playlist = null;
			if (cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, curPlaylist.id);
				return;
			}
			else {
				if (curPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				Resources resources = getResources();
				if (resources != null){
					// Kept in a field so onStartCommand and onDestroy can cancel it while tracks
					// are added.
					playlistBuilder = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.name);
					if (playlistBuilder != null){
						String[] fileNames = resources.getStringArray(fileNameResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Pass relevant information from old playlist on to the new one
						Playlist.PlaylistBuilder builder = playlistBuilder;
						// The expanded playlist keeps the id, name, smooth-playlist settings,
						// version and options of the current one.
						builder.info = curPlaylist.info;
						builder.annotation = curPlaylist.annotation;
						builder.link = curPlaylist.link;
						builder.options = curPlaylist.options;
						playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A builder cancellation is reported as CANCELLED_EXPANDING rather than as an expand
			// error.
			if (playlistBuilder != null && playlistBuilder.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Expanding finished
			setStatus(PlaylistStatus.EXPANDED);
			// Receives the playlist as it was before expanding, since setCurrentPlaylist runs
			// below.
			AudioService.onPlaylistExpanded(curPlaylist);
			if (playlist != null){
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Save playlist, if necessary
			if (saveAfterExpanding){
				// Runs after the EXPANDED broadcast, so status moves on to SAVING and then SAVED
				// or ERROR_SAVING, with a second broadcast.
				savePlaylist(playlist, fileName);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Save the playlist
			setStatus(PlaylistStatus.SAVING);
			// Get execution parameters
			Playlist playlist = getCurrentPlaylist();
			// A null current playlist or a missing name ends in ERROR_SAVING inside savePlaylist.
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Save the playlist
			savePlaylist(playlist, fileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes intents in order,
			// so a CANCEL queued there would wait behind the work it should stop.
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null){
					playlistBuilder.cancel();
				}
				// Leads to onDestroy, which cancels again any loader or builder still pending or
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent still reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/* Private functions */

	/**
	 * Loads the playlist
	 * @return The loaded playlist, or null, if the loaded playlist is stale or can't be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		// Load playlist from file
		Playlist playlist = null;
		// Kept in a field so it can be cancelled from onStartCommand or onDestroy.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null){
			try {
				// Taken before loading, so load time doesn't add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return null;
				long age = now - playlistLoader.timestamp;
				// A negative age means a wrong system date or time, so the playlist is considered stale
				if (maxAge > 0 && (age < 0 || age > maxAge)){
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears only about playlists that passed the age check.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException subclass, so this catch must stay first;
				// a missing file is NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return playlist;
	}

	/**
	 * Saves the playlist to disk 
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load loader; onDestroy leaves it running while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, fileName);
			// On success this returns before the error path; any IOException falls through to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates the status
	 * @param value The new status
	 */
	private void setStatus(PlaylistStatus value) {
		// The field feeds the broadcast status extra; the preference feeds the static getters.
		status = value;
		putStatusPref(this, PREF_STATUS, value);
	}

	/**
	 * Broadcast a BROADCAST_PLAYLIST_SAVED event
	 * @param fileName The file name of the saved playlist
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcast a BROADCAST_ERROR event
	 * @param fileName An optional file name involved when the error occurred
	 * @param playlistId Optional id of a playlist involved when the error occurred
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, so setStatus must run before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
}
