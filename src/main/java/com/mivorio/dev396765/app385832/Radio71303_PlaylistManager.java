/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, the playlist id or
 * the status name. Each step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. Loaded
 * and expanded playlists are kept in a static field, which receivers read through
 * getCurrentPlaylist after the broadcast. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or builder so the worker thread sees it through volatile
 * fields.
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

public class Radio71303_PlaylistManager extends IntentService {
  static final String ACTION_PREFIX = "com.mivorio.dev396765.app385832.Radio71303.PlaylistManager";
  static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager";
  /**
   * Static, so it outlives each service instance. broadcastPlaylistLoaded and
   * broadcastPlaylistExpanded set it before sending, and ACTION_EXPAND and ACTION_SAVE read it as
   * their input.
   */
  private static Playlist currentPlaylist;
  static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
  static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
  /**
   * The preferences file shares its name with ACTION_PREFIX, and its one PREF_STATUS key holds the
   * name of the latest PlaylistStatus.
   */
  private static final String PREFS_NAME = ACTION_PREFIX;
  private static final String PREF_STATUS = "STATUS";
  static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
  /**
   * Set only by a cancel intent and never cleared, so every later load or expand handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
   * hence volatile. savePlaylist also stores its saving loader here.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Starts as UNKNOWN for each instance. broadcastError and broadcastPlaylistNotLoaded copy its
   * name into EXTRA_STATUS, so updateStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Keeps the in-memory status and the stored preference in step. The preference write is a
   * synchronous commit, so a readStatus call made right after sees the new value.
   */
  private void updateStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    writeStatusPref(PREF_STATUS, newStatus);
  }

  public Radio71303_PlaylistManager() {
    super("Radio71303_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Handles cancel requests right away, before any queued intents are processed:
   * marks the service as cancelled, stops a running load or expansion and stops the service.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread as soon as the intent arrives, even while onHandleIntent is busy
    // with an earlier intent. The cancel intent is still passed on to the queue, where
    // onHandleIntent ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

  /**
   * Helper method to create a correct intent for loading playlists for use with PlaylistManager.
   *
   * @param context Context
   * @param filename Playlist filename
   * @return Intent for starting PlaylistManager service with
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio71303_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
    // extra gets the 24-hour default in onHandleIntent instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
    currentPlaylist = newCurrentPlaylist;
  }

  /**
   * Loads a playlist from a file.
   *
   * @param filename Filename of playlist
   * @param maxAgeMillis Maximum age of the saved playlist, 0 or less for no limit
   * @return Loaded playlist, null if unable to load or too old
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    // Stored in the field before load starts, so a cancel arriving at the same time can reach it.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // now is taken before load, so the time spent reading the file does not count toward the
        // file's age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the loader was cancelled or failed, no status is set here and null is returned. After
        // a failure the status stays LOADING, and the caller sends a not-loaded broadcast.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long fileAge = now - loader.timestamp;
          // A negative age means the saved timestamp lies in the future, and it counts as stale
          // too. For example, with maxAgeMillis 86,400,000 and a file saved 25 hours earlier,
          // fileAge is 90,000,000, so the method returns null with status STALE, which
          // onHandleIntent reports as PLAYLIST_NOT_LOADED.
          if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
            updateStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.getPlaylist(this);
          updateStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (final FileNotFoundException fnfe) {
        // A missing file gets its own NOT_FOUND status, apart from other read errors. This catch
        // must come before IOException, which FileNotFoundException extends.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioe) {
        ioe.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Shared by ACTION_SAVE and the auto-save after expanding. A null playlist, a null or empty
   * filename or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
   * the filename.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      // Reuses the loader field. onDestroy leaves it uncancelled while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (final IOException e) {
        e.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Either id may be null and is then left out. The status name is always included, so receivers
   * can tell which request failed.
   */
  private void broadcastError(final String optionalFilename, final String optionalPlaylistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (optionalFilename != null) {
      intent.putExtra(EXTRA_FILENAME, optionalFilename);
    }
    if (optionalPlaylistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, optionalPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void writeStatusPref(final String key, final PlaylistStatus value) {
    final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * These static checks read the stored status rather than the field, so any component with a
   * context can call them, even when no service instance is running.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, since an expand request can end
    // with an automatic save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Without a stored key the result is UNKNOWN. A stored name is mapped back with valueOf.
    if (preferences != null && preferences.contains(PREF_STATUS)) {
        status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX + ".";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before onHandleIntent runs, since every broadcast helper sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish, while a running or pending load is cancelled so the
    // worker thread can stop early.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing max-age extra defaults to 24 hours (86,400,000 ms). createLoadIntent always
        // sets 0, which means no limit.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load returns, so a cancel that arrives mid-load
          // turns even a loaded playlist into a CANCELLED_LOADING error broadcast. A cancelled
          // builder from an earlier expand counts as well.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, filename);
            }
            else {
              broadcastPlaylistNotLoaded(filename);
            }
          }
        }
        else {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the static current playlist, so a load or expand must have set it
        // earlier. Without one, the result is ERROR_EXPANDING with no id in the broadcast.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // Resource ids default to 0 when their extras are absent. The four string arrays are
          // passed to the builder's addTracks together.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // With an empty filename, auto-save is off whatever the extra says. A null filename does
          // not match "", so the extra is still read, and savePlaylist then rejects the null name
          // with ERROR_SAVING.
          final boolean autoSave = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            if (playlist != null) {
              final Resources res = getResources();
              if (res != null) {
                // The builder starts from the current playlist's id and title and copies its
                // category, info, options and annotation before the resource tracks are added.
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (expander != null) {
                  final String[] filesArray = res.getStringArray(filesResId);
                  final String[] titlesArray = res.getStringArray(titlesResId);
                  final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                  final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                  expander.category = playlist.category;
                  expander.info = playlist.info;
                  expander.options = playlist.options;
                  expander.annotation = playlist.annotation;
                  expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                }
              }
            }
          }
          // The builder's own cancelled flag wins over a built result, so a cancel during the
          // build reports CANCELLED_EXPANDING.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(expandedPlaylist);
            // Saving happens after the expanded broadcast, so receivers hear about the expansion
            // before any save result.
            if (autoSave) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again itself. A null current playlist or filename ends as
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is replaced before sending, so a receiver that calls
      // getCurrentPlaylist gets the one just loaded.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status name so receivers can tell, for example, STALE from NOT_FOUND or
    // ERROR_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(final Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // As with loading, the expanded playlist becomes current before receivers are told.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

}
