/*
 * Runs playlist work as queued intents on the IntentService worker thread. LOAD reads a stored
 * playlist, EXPAND builds a fuller one from resource string arrays, and SAVE writes one to a file.
 * Playlists pass between these steps through the static sharedPlaylist, so EXPAND and SAVE act on
 * whatever the last successful LOAD, EXPAND or setSharedPlaylist left there. Each step records
 * progress with setStatus, which also commits the status to SharedPreferences, and results go out
 * as local broadcasts. CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * running loader or builder while the worker is busy.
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

// Loads, expands and saves playlists in the background. Results are reported
// through local broadcasts, and the last status is kept in SharedPreferences
// so that it can be read without a running service.
public class Radio71283_PlaylistManager extends IntentService {
    /**
     * Holds the playlist handed between intents; EXPAND and SAVE read it. Being static, it
     * outlives this service instance.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * The loader for the current load or save. It is volatile because onStartCommand and onDestroy
     * read and cancel it from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset here, so once set, every later LOAD or EXPAND
     * handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Preferences file holding the status under the key STATUS, so readStatus and the is* helpers
     * work without a running service.
     */
    static final String PREFS_NAME = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager";
    private static final String STATUS = "STATUS";

    static final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.action.LOAD";
    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the maximum age when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY = 24L * 60L * 60L * 1000L;

    static final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.action.SAVE";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESC_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.broadcast.ERROR";
    static final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.action.CANCEL";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    /**
     * IntentService uses the given name for its worker thread.
     */
    public Radio71283_PlaylistManager() {
        super(Radio71283_PlaylistManager.class.getSimpleName());
    }


    // Create an intent for loading the playlist, to be passed to startService
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio71283_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
        // is accepted; the one-day default applies only when this extra is missing.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    // Load the playlist stored under filename. If millisThreshold is positive
    // and the stored playlist is older than that (or dated in the future),
    // the status becomes STALE and null is returned.
    private Playlist loadPlaylist(String filename, long millisThreshold) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before load runs, so the duration of the load itself is not
                // counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
           // If the loader reports a cancellation or failure, nothing here changes p or the
           // status, so the method returns null with the status left as the caller set it.
           if ( !loader.isCancelled() ) {
               if (!loader.hasFailed()) {
                   long age = now - loader.timestamp;
                   // Example: with a threshold of 86,400,000 ms and a playlist stamped 90,000,000
                   // ms before now, age exceeds the threshold and the result is STALE; a stamp
                   // later than now gives a negative age, also STALE.
                   if ( millisThreshold > 0 && (age < 0 || age > millisThreshold) ) {
                       setStatus(PlaylistStatus.STALE);
                       } else {
                          p = loader.getPlaylist(this);
                          setStatus(PlaylistStatus.FRESH);

                       // The audio service is notified only on this fresh path, before
                       // onHandleIntent sends the LOADED broadcast.
                       AudioService.onPlaylistLoaded(p);
                       }
                   }
                }
             } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    // Just return the last saved status
    static PlaylistStatus readStatus(ContextWrapper context) {
       // With no stored key the result is UNKNOWN; a stored value is parsed with valueOf, which
       // throws IllegalArgumentException if the text names no PlaylistStatus constant.
       PlaylistStatus status = PlaylistStatus.UNKNOWN;
       SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       if (settings != null) {
          if ( settings.contains(STATUS) ) {
             String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
             status = PlaylistStatus.valueOf(statusName);
            }
        }
       return status;
    }

    /**
     * Only the action and broadcast names start with this prefix; the extra keys use a shorter one
     * without Radio71283.
     */
    public static String getActionPrefix() {
       return "com.mivorio.dev396765.app385832.Radio71283.PlaylistManager.";
    }

    /**
     * Lets a caller place a playlist for a later EXPAND or SAVE without loading it from a file.
     */
    static void setSharedPlaylist(Playlist p) {
       sharedPlaylist = p;
    }

    // Save a playlist under the given filename; the result is reported through
    // the status and a broadcast.
    private void savePlaylist(Playlist p, String filename) {
       // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
       // error broadcast that carries the filename only when it is not null.
       if ( p == null || filename == null || "".equals(filename) ) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
          return;
       }
       setStatus(PlaylistStatus.SAVING);
       // The loader field is reused for saving, which is why onDestroy leaves it alone while the
       // status is SAVING.
       loader = new Playlist.PlaylistLoader(p);
       if (loader == null) { return; }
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
    /**
     * Every status change updates the field first and then the preferences file.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
       Intent intent = new Intent();
       intent.setAction(BROADCAST_PLAYLIST_SAVED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.putExtra(EXTRA_FILENAME, filename);
       broadcaster.sendBroadcast(intent);
    }
    /**
     * Stores the enum name, which readStatus turns back with valueOf; commit writes synchronously,
     * so the new value is stored before the next step runs.
     */
    private void writeStatusPref(final String key, final PlaylistStatus status) {
       SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       if (settings == null) { return; }
       SharedPreferences.Editor editor = settings.edit();
       if (editor == null) { return; }
       editor.putString(key, status.name());
       editor.commit();
    }

    // Broadcast the current status as an error; filename and playlistId are added when present
    private void broadcastError(String filename, String playlistId) {
       Intent intent = new Intent();
       intent.setAction(BROADCAST_ERROR);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.putExtra(EXTRA_STATUS, status.name());
       if (filename != null) {
          intent.putExtra(EXTRA_FILENAME, filename);
       }
       if (playlistId != null) {
          intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
       broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
       return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
       // Uses the saved status, so no running service is needed
       return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Like isExpanding, these read only the stored status, so they answer from whatever status was
     * last written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
       PlaylistStatus status = readStatus(context);
       return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
       PlaylistStatus status = readStatus(context);
       return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
		 super.onCreate();
		 // The broadcaster is created before any intent is handled, because every broadcast method
		 // here uses it.
		 broadcaster = LocalBroadcastManager.getInstance(this);
	 }

    // Stop any loading or expanding that is still going on
    @Override
    public void onDestroy() {
       // While the status is SAVING the loader field holds the saver, so it is not cancelled. The
       // loader is cancelled by setting its state directly, the builder through cancel().
       if ( status != PlaylistStatus.SAVING
          && loader != null && (loader.isPending() || loader.isRunning()) ) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       }
       if (expander != null && (expander.isPending() || expander.isRunning()) ) {
          expander.cancel();
       }
       super.onDestroy();
    }


   // onHandleIntent() is called on a background thread
   @Override
   protected void onHandleIntent(Intent intent) {
       // A null intent is ignored.
       if (intent != null) {
           final String action = intent.getAction();
           if (ACTION_LOAD.equals(action) ) {
              // LOADING is written before the filename is checked, so isLoadingOrExpanding reports
              // true for the whole load.
              setStatus(PlaylistStatus.LOADING);
              String filename = intent.getStringExtra(EXTRA_FILENAME);
              long cacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
              if (filename == null || "".equals(filename) ) {
                 setStatus(PlaylistStatus.ERROR_LOADING);
                 broadcastError(filename, null);
                 return;
              }
              Playlist p = loadPlaylist(filename, cacheAge);

              // After loadPlaylist returns, check whether anything was cancelled
              if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()) ) {
                 setStatus(PlaylistStatus.CANCELLED_LOADING);
                 broadcastError(filename, null);
                 return;
                } else if (p == null) { // status was set to STALE, NOT_FOUND or ERROR_LOADING above
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcastIntent);
                  return;
                } else {
                  if (p != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The playlist becomes the shared one before the broadcast is sent, so a
                  // receiver calling getSharedPlaylist finds it.
                  sharedPlaylist = p;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                  broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is written before the shared playlist is checked, so isExpanding is true
            // from here until this step sets another status.
            setStatus(PlaylistStatus.EXPANDING);
            // Expand the playlist that was last loaded
            Playlist p = sharedPlaylist;
            if (p == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = p.id;
            // Each of the four string arrays is looked up by the resource id in its extra, which
            // defaults to 0 when absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save needs the extra set to true and a filename that is not empty; a null filename
            // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A CANCEL that arrived earlier ends the step before any resource is read.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, p.id);
               return;
            } else {
                   Resources r = getResources();
                   if (r != null) {
                      // The builder keeps the source playlist's id and title and copies its
                      // creator, image, annotation and info, so only the track list comes from the
                      // resources.
                      expander = new Playlist.PlaylistBuilder(p.id, p.title);
                      if (expander != null) {
                         String[] files = r.getStringArray(filesResId);
                         String[] titles = r.getStringArray(titlesResId);
                         String[] descriptions = r.getStringArray(descResId);
                         String[] trackTypes = r.getStringArray(trackTypesResId);

                         expander.creator = p.creator;
                         expander.image = p.image;
                         expander.annotation = p.annotation;
                         expander.info = p.info;
                         expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                         }
                      }
                   }

                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && (expander.isCancelled()) ) {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, playlistId);
                   return;
                   } else if (expandedPlaylist != null) {
                   setStatus(PlaylistStatus.EXPANDED);

                      AudioService.onPlaylistExpanded(p);

                   if (expandedPlaylist != null) {
                      Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // The expanded playlist replaces the shared one, so a later SAVE writes the
                      // expanded version.
                      sharedPlaylist = expandedPlaylist;
                      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                      broadcaster.sendBroadcast(broadcastIntent);
                      }
                   // Saving runs on the same worker thread after the EXPANDED broadcast and moves
                   // the status on to SAVING, then SAVED or ERROR_SAVING.
                   if (saveAfterExpanding) {
                      savePlaylist(expandedPlaylist, filename);
                      }
                 } else {
                   // Reached when no playlist was built, for example when getResources returned
                   // null.
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action) ) {
               // SAVE writes whatever playlist is currently shared; savePlaylist rejects a null
               // one.
               setStatus(PlaylistStatus.SAVING);

               Playlist p = sharedPlaylist;
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               savePlaylist(p, filename);
            } else if ( ACTION_CANCEL.equals(action) ) {
               // Cancelling is handled in onStartCommand
            }
         }
      }


  	/**
  	 * Runs on the main thread for each start request, before IntentService queues the intent, so a
  	 * cancel reaches work already in progress instead of waiting behind it.
  	 */
  	@Override
       public int onStartCommand(Intent intent, int flags, int startId) {
           if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
              // Stop the current load or expansion and the service itself
              cancelled = true;
              if (loader != null) {
                 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
              if (expander != null) {
                 expander.cancel();
              }
              stopSelf();
           }
           // Every intent, a cancel included, is still passed to super, which queues it;
           // onHandleIntent does nothing for ACTION_CANCEL.
           return super.onStartCommand(intent, flags, startId);
       }

}
