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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio71320_PlaylistManager extends IntentService {
  // Google's class for making local (within the app) broadcasts.
  private LocalBroadcastManager localBroadcastManager;

  /**
   * App-wide, not per service instance: it outlives each run of the service and is what
   * ACTION_EXPAND and ACTION_SAVE work on. Within this class, only a successful load or expand
   * replaces it.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Nothing here clears it, so every later load or expand by this instance reports
   * cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load and each save, so it refers to the latest one. onStartCommand and
   * onDestroy read it from other threads.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Mirrors the persisted status. Error and not-loaded broadcasts send this field's name, so it
   * must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio71320_PlaylistManager() {
    super("Radio71320_PlaylistManager");
  }

  // Creates an intent that loads the given playlist file regardless of its age.
  static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 turns off the age check in loadPlaylist, so an old file is still loaded.
    Intent intent = new Intent(Radio71320_PlaylistManager.ACTION_LOAD, null, context, Radio71320_PlaylistManager.class);
    intent.putExtra(Radio71320_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Radio71320_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);
    return intent;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancellation is handled here, on the main thread, because intents given to onHandleIntent
    // wait in a queue behind the work being cancelled.
    if (intent != null) {
      String action = intent.getAction();

      if (Radio71320_PlaylistManager.ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Let the loader and the expander know that we want to cancel their processing.
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stops the service without waiting for queued intents. onDestroy then cancels the loader
        // and expander again if they are still running.
        stopSelf();
      }
    }

    // The cancel intent is still queued here too, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads the playlist from the given file.
   * @param filename The name of the file to load. Required.
   * @return The playlist that was loaded or null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so age is measured from the start of the load. A timestamp of
        // 1,000 and now of 5,000 give an age of 4,000 ms.
        long now = System.currentTimeMillis();

        loader.load(this, filename);
        // The loading of the playlist might have been cancelled.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;

          // Return current playlist if it's not too old.
          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
            playlist = loader.getPlaylist(this);
            // The status is already FRESH before AudioService hears of the playlist.
            setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to the audio service.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        // Loading errors are reported through the status.
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        // Log the error.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // Null when cancelled, failed, stale, not found or unreadable. The status set above tells
    // these apart, except that a cancelled or failed load leaves the caller's LOADING in place.
    return playlist;
  }

  /**
   * This method causes the expanded playlist to be saved (when possible).
   * @param playlist The playlist to be saved. Required.
   * @param filename The filename of the saved playlist. Required.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename fails without touching any file and reports
    // ERROR_SAVING.
    if ((playlist == null) ||
        (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    } else {
      // Saving of the expanded playlist.
      setStatus(PlaylistStatus.SAVING);
      // Overwrites the loader field; onDestroy will not cancel it while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          //noinspection PointlessBooleanExpression,ConstantConditions
          if (false) throw new IOException();
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // Sent only after save returned without an exception.
          sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendErrorBroadcast(filename, null);
        }
      }
    }
  }

  public static String getPackagePrefix() {
    return "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.";
  }

  // Persistence of the manager's status.
  static final String KEY_STATUS = "STATUS";

  // The preferences in which the status is persisted.
  static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager";

  // The action for having the IntentService load a playlist. Causes broadcasting PLAYLIST_LOADED
  // and other _LOADED_ broadcasts.
  static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.action.LOAD";
  // The filename for the playlist. Required for ACTION_LOAD.
  static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
  // The maximum age for a playlist, in milliseconds.
  static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // An action requesting cancellation of loading, expanding or saving.
  static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.action.CANCEL";

  // Sent when the expansion of a playlist has been completed.
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  // The id of the playlist.
  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

  // Sent when a playlist has been loaded and is ready for processing and/or playback.
  static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_LOADED";

  // Sent when a playlist has NOT been loaded and is therefor not ready for processing and/or playback.
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  // An action requesting expansion of the current playlist. Causes broadcasting when completed.
  static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.action.EXPAND";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // An action requesting saving the current expanded playlist to a file. Causes broadcasting when completed (or when there's an error).
  static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.action.SAVE";

  // Sent when a playlist has been saved.
  static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // Sent when there was an error processing an action (and intent).
  static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71320.PlaylistManager.broadcast.ERROR";
  // The status (error) that caused the BROADCAST_ERROR or a BROADCAST_PLAYLIST_NOT_LOADED broadcast.
  static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

  /**
   * Reads the persisted status, so callers outside the service can query it without a running
   * instance. A missing key gives UNKNOWN; valueOf throws for a stored string that isn't a
   * PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = context.getSharedPreferences(Radio71320_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
    if ((settings != null) && settings.contains(Radio71320_PlaylistManager.KEY_STATUS)) {
      status = PlaylistStatus.valueOf(settings.getString(Radio71320_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent responseIntent = new Intent();
    responseIntent.setAction(Radio71320_PlaylistManager.BROADCAST_ERROR);
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the status field, so callers must call setStatus first.
    responseIntent.putExtra(Radio71320_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      responseIntent.putExtra(Radio71320_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      responseIntent.putExtra(Radio71320_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(responseIntent);
  }

  private void sendPlaylistSavedBroadcast(String filename) {
    Intent responseIntent = new Intent();
    responseIntent.setAction(Radio71320_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra(Radio71320_PlaylistManager.EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(responseIntent);
  }

  /**
   * Keeps the field and the preferences in step: the field feeds broadcasts and onDestroy, the
   * preferences feed getStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus(Radio71320_PlaylistManager.KEY_STATUS, status);
  }

  private void persistStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences settings = getSharedPreferences(Radio71320_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        // Persist the playlist status.
        editor.commit();
      }
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      String filename;
      String playlistId;
      Intent responseIntent;

      // Check for a load action and send the _LOADED or _NOT_LOADED broadcasts.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, a playlist may be up to 86,400,000 ms (24 hours) old.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;

        // The filename must not be empty.
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        } else {
          // Load the playlist if it exists and is fresh enough.
          playlist = loadPlaylist(filename, maxAge);
          // We will get to this method even if the user has pressed cancel before or after loadPlaylist is called. In
          // both cases, we should discard the new playlist.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          } else if (playlist != null) {
            // If the loaded playlist was not null, we will send a _LOADED broadcast.
            responseIntent = new Intent();
            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting so receivers can read it through getCurrentPlaylist.
            Radio71320_PlaylistManager.setCurrentPlaylist(playlist);
            responseIntent.putExtra(EXTRA_FILENAME, filename);
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(responseIntent);
          } else {
            // If the loaded playlist was null, we will send a _NOT_LOADED broadcast with the relevant error.
            responseIntent = new Intent();
            responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
            // failed without throwing.
            responseIntent.putExtra(EXTRA_STATUS, status.name());
            responseIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(responseIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding acts on the app-wide static current playlist.
        Playlist basicPlaylist = Radio71320_PlaylistManager.getCurrentPlaylist();
        if (basicPlaylist != null) {
          Playlist playlist = null;
          playlistId = basicPlaylist.id;
          // A missing resource-id extra stays 0, and getStringArray then throws
          // Resources.NotFoundException, so all four ids are required.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then reports ERROR_SAVING after
          // expansion.
          boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, basicPlaylist.id);
            return;
          } else if (basicPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // Expansion of the current playlist.
              expander = new Playlist.PlaylistBuilder(basicPlaylist.id, basicPlaylist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // The builder is given only the id and name, so the remaining metadata is copied
                // over before build.
                expander.description = basicPlaylist.description;
                expander.author = basicPlaylist.author;
                expander.artwork = basicPlaylist.artwork;
                expander.info = basicPlaylist.info;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // We will get to this method even if the user has pressed cancel before or after expand is called. In both cases, we should discard the new playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          } else {
            if (playlist != null) {
              // AudioService is told about the unexpanded playlist. The current playlist becomes
              // the expanded one only at the broadcast below.
              setStatus(PlaylistStatus.EXPANDED);
              // Tell the audio service that the playlist has been expanded.
              AudioService.onPlaylistExpanded(basicPlaylist);
              // Generate and send a broadcast spec-ing that expansion has been completed.
              if (playlist != null) {
                responseIntent = new Intent();
                responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers see the expanded playlist.
                Radio71320_PlaylistManager.setCurrentPlaylist(playlist);
                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(responseIntent);
              }

              // Saving comes after the EXPANDED broadcast and moves the status on to SAVED or
              // ERROR_SAVING.
              if (shouldSave) {
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendErrorBroadcast(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // With no current playlist, savePlaylist turns this into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = Radio71320_PlaylistManager.getCurrentPlaylist();
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (Radio71320_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Created before any intent is handled; every broadcast helper below relies on it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Tell the loader to cancel its work, unless the manager is saving.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Tell the expander (builder) to cancel its expansion.
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    // Called last, after the loader and expander have been told to cancel.
    super.onDestroy();
  }
}
