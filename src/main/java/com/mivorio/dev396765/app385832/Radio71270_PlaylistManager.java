/*
 * Runs playlist work on the IntentService worker thread: ACTION_LOAD reads a playlist file through
 * Playlist.PlaylistLoader and checks its age, ACTION_EXPAND builds a new playlist from the shared
 * current playlist plus four string-array resources, and ACTION_SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static is* helpers can query it from any context, and each outcome
 * goes out as a local broadcast carrying that status. The static currentPlaylist is replaced when
 * a load or expand broadcast is sent, and later EXPAND and SAVE requests work from it.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, which flags the service and
 * cancels the loader or expander in flight while the worker thread is still busy.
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

public class Radio71270_PlaylistManager
extends
IntentService
{
    /**
     * The ACTION_ and broadcast constants begin with this string; the extra keys use a different
     * prefix.
     */
    static public String getActionPrefix ()
    {
        return "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.";
    }

    static public final String ACTION_LOAD = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.action.LOAD";

    static public final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    static public final String PLAYLIST_MAX_AGE_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 hours in milliseconds (24 * 60 * 60 * 1000 = 86,400,000), used as the maximum age when a
     * load intent carries no PLAYLIST_MAX_AGE_EXTRA.
     */
    static public final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

    /**
     * Static, so it is shared by every instance and by static callers; broadcastPlaylist,
     * broadcastExpandedPlaylist and setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist;
    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Name of the SharedPreferences file that holds the persisted status under STATUS_SX_KEY.
     */
    static private final String SX_PLY_MGR_INFO = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager";

    static private final String STATUS_SX_KEY = "STATUS";

    /**
     * Set by ACTION_CANCEL on the main thread and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;



    /**
     * Builds an explicit intent addressed to this class, so the load request can only be delivered
     * to this service.
     */
    static Intent buildLoadIntent (Context context, String playlist_filename)
    {
        Intent load_playlist_intent = new Intent (ACTION_LOAD, null, context, Radio71270_PlaylistManager.class);
        load_playlist_intent .putExtra (PLAYLIST_FILENAME_EXTRA, playlist_filename);
        // a maximum age of zero disables the staleness check
        load_playlist_intent .putExtra (PLAYLIST_MAX_AGE_EXTRA, 0L);

        return load_playlist_intent;
    }
    
    /**
     * Last status set by this instance; it is the value sent in STATUS_EXTRA and is also read by
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The loader in flight, kept so onStartCommand and onDestroy can mark it cancelled;
     * savePlaylist replaces it with a loader that does the saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the age check
     * passes; otherwise it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or
     * left as the caller set it when the loader reports cancellation or failure.
     */
    private Playlist loadPlaylist (String filename, long max_age_millisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader ();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the moment the
                // load began.
                long now_millisecs = System .currentTimeMillis ();

                loader .load (this, filename);
                if ((! loader .isCancelled ()) && (! loader .hasFailed ()))
                {
                    long age_millisecs = now_millisecs - loader .timestamp;
                    // Any age is accepted when the maximum is zero or negative; otherwise the age
                    // must lie between 0 and the maximum. Example: with a maximum of 86,400,000, a
                    // timestamp 3,600,000 ms old gives FRESH, one 90,000,000 ms old gives STALE,
                    // and a timestamp in the future gives a negative age and STALE.
                    if (max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs))
                    {
                        playlist = loader .getPlaylist (this);
                        setStatus (PlaylistStatus .FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService .onPlaylistLoaded (playlist);
                    }
                    else
                    {
                        setStatus (PlaylistStatus .STALE);
                    }
                }
            }
            catch (FileNotFoundException fnf_x)
            {
                setStatus (PlaylistStatus .NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex .printStackTrace ();
                setStatus (PlaylistStatus .ERROR_LOADING);
            }
        }
        return playlist;
    }

    static public final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static public final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static public final String STATUS_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";

    /**
     * Reads the persisted status rather than a field, so it works without a service instance and
     * still answers after the service has stopped.
     */
    static boolean isExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus (context);
        return (status == PlaylistStatus .EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus (context);
        return (status == PlaylistStatus .LOADING) ||
               (status == PlaylistStatus .EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus (context);
        return (status == PlaylistStatus .SAVING) ||
               (status == PlaylistStatus .EXPANDING);
    }

    /**
     * Keeps the in-memory field and the stored preference in step; every status change in this
     * class goes through here.
     */
    private void setStatus (PlaylistStatus new_status)
    {
        status = new_status;
        saveStatusPreference (STATUS_SX_KEY, new_status);
    }

    static PlaylistStatus readStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus .UNKNOWN;
        
        SharedPreferences sharedPreferences = context .getSharedPreferences (SX_PLY_MGR_INFO, Context .MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences .contains (STATUS_SX_KEY))
        {
            String status_sx_value = sharedPreferences .getString (STATUS_SX_KEY, PlaylistStatus .UNKNOWN .name ());
            // valueOf throws IllegalArgumentException when the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus .valueOf (status_sx_value);
        }
        return status;
    }

    private void saveStatusPreference (String sx_key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences (SX_PLY_MGR_INFO, Context .MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences .Editor sharedPreferences_editor = sharedPreferences .edit ();
            if (sharedPreferences_editor != null)
            {
                sharedPreferences_editor .putString (sx_key, status .name ());
                // commit writes synchronously, so a readStatus right after setStatus returns the
                // new value.
                sharedPreferences_editor .commit ();
            }
        }
    }

    /**
     * Assigned in onCreate; every broadcast method relies on it being set before onHandleIntent
     * runs.
     */
    private LocalBroadcastManager broadcastManager;

    @ Override
    public void onCreate ()
    {
        super .onCreate ();
        broadcastManager = LocalBroadcastManager .getInstance (this);
    }

    @ Override
    public void onDestroy ()
    {
        // While SAVING, the loader is the one savePlaylist created, so it is left running and the
        // save is not marked cancelled.
        if (status != PlaylistStatus .SAVING && loader != null)
        {
            if (loader .isPending () || loader .isRunning ())
            {
                // Cancellation is done by writing the loader's state field directly.
                loader .state = Playlist .PlaylistLoader .LoaderState .CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander .isPending () || expander .isRunning ())
            {
                expander .cancel ();
            }
        }
        super.onDestroy ();
    }

    public Radio71270_PlaylistManager ()
    {
        // The name given to IntentService names its worker thread.
        super ("Radio71270_PlaylistManager");
    }

    static public final String ACTION_EXPAND = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.action.EXPAND";
    static public final String ACTION_CANCEL = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.action.CANCEL";

    static public final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static public final String PLAYLIST_ID_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID";

    static public final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static public final String PLAYLIST_FILES_RES_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID";
    static public final String PLAYLIST_TITLES_RESOURCE_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID";
    static public final String PLAYLIST_DESCRIPTIONS_RES_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String PLAYLIST_TRACK_TYPES_RES_EXTRA = "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running loader
     * or expander even while onHandleIntent is still busy with earlier work.
     */
    @ Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent .getAction ();
            if (ACTION_CANCEL .equals (action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader .state = Playlist .PlaylistLoader .LoaderState .CANCELLED;
                }
                if (expander != null)
                {
                    expander .cancel ();
                }
                // The CANCEL intent is still handed to super below and queued, and onHandleIntent
                // ignores it.
                stopSelf ();
            }
        }
        return super .onStartCommand (intent, flags, startId);
    }

    static public final String ACTION_SAVE = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.action.SAVE";

    @ Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals (action))
            {
                // LOADING is stored before the filename is checked, so the is* helpers see the
                // request at once.
                setStatus (PlaylistStatus .LOADING);

                String playlist_filename = intent .getStringExtra (PLAYLIST_FILENAME_EXTRA);
                // An absent extra means the 24-hour default; buildLoadIntent always sends 0, which
                // turns the age check off.
                long max_age_millisecs = intent .getLongExtra (PLAYLIST_MAX_AGE_EXTRA, DEFAULT_MAX_PLAYLIST_AGE);
                if (playlist_filename == null || "" .equals (playlist_filename))
                {
                    setStatus (PlaylistStatus .ERROR_LOADING);
                    broadcastError (playlist_filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist (playlist_filename, max_age_millisecs);
                    // Cancellation is tested before the result, so a cancel that arrives after the
                    // file was read still reports CANCELLED_LOADING through ACTION_ERROR; an
                    // expander left over from an earlier EXPAND on this instance is checked too.
                    if  (
                            cancelled ||
                            (loader != null && loader .isCancelled ()) ||
                            (expander != null && expander .isCancelled ())
                        )
                    {
                        setStatus (PlaylistStatus .CANCELLED_LOADING);
                        broadcastError (playlist_filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastPlaylist (playlist, playlist_filename);
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without cancellation; the status
                        // extra tells receivers whether it was STALE, NOT_FOUND, ERROR_LOADING or
                        // a status left from before.
                        broadcastPlaylistNotLoaded (playlist_filename);
                    }
                }
            }
            else if (ACTION_EXPAND .equals (action))
            {
                setStatus (PlaylistStatus .EXPANDING);

                // EXPAND builds on the shared static playlist, so a load or setCurrentPlaylist
                // must have stored one first.
                Playlist source_playlist = getCurrentPlaylist ();
                if (source_playlist == null)
                {
                    setStatus (PlaylistStatus .ERROR_EXPANDING);
                    broadcastError (null, null);
                }
                else
                {
                    // Kept so the error broadcasts after building can still name the source
                    // playlist.
                    String playlist_id = source_playlist .id;

                    // Each resource ID defaults to 0 when absent; Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so all four
                    // extras must name real string arrays.
                    int files_res_id = intent .getIntExtra (PLAYLIST_FILES_RES_EXTRA, 0);
                    int titles_res_id = intent .getIntExtra (PLAYLIST_TITLES_RESOURCE_EXTRA, 0);
                    int descriptions_res_id = intent .getIntExtra (PLAYLIST_DESCRIPTIONS_RES_EXTRA, 0);
                    int types_res_id = intent .getIntExtra (PLAYLIST_TRACK_TYPES_RES_EXTRA, 0);

                    String playlist_filename = intent .getStringExtra (PLAYLIST_FILENAME_EXTRA);

                    // Example: a filename of "" gives false; a null filename with the flag set
                    // gives true, and savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    boolean save_after_expanding =
                    (! "" .equals (playlist_filename)) &&
                    intent .getBooleanExtra (SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist playlist = null;

                    // A cancel seen before building sends CANCELLED_EXPANDING and returns,
                    // skipping the checks below.
                    if (cancelled)
                    {
                        setStatus (PlaylistStatus .CANCELLED_EXPANDING);
                        broadcastError (null, source_playlist .id);
                        return;
                    }
                    else if (source_playlist != null)
                    {
                        Resources resources = getResources ();
                        if (resources != null)
                        {
                            // The expanded playlist keeps the source id and title and copies
                            // artist, image URL, album and genre; the tracks come from the four
                            // arrays.
                            expander = new Playlist .PlaylistBuilder (source_playlist .id, source_playlist .title);
                            if (expander != null)
                            {
                                String[] files = resources .getStringArray (files_res_id);
                                String[] titles = resources .getStringArray (titles_res_id);
                                String[] descriptions = resources .getStringArray (descriptions_res_id);
                                String[] types = resources .getStringArray (types_res_id);
                                expander .artist = source_playlist .artist;
                                expander .imageUrl = source_playlist .imageUrl;
                                expander .album = source_playlist .album;
                                expander .genre = source_playlist .genre;
                                playlist = expander .addTracks (files, titles, descriptions, types) .build ();
                            }
                        }
                    }
                    // Checked after the build, so a cancel arriving mid-build reports
                    // CANCELLED_EXPANDING rather than EXPANDED.
                    if (expander != null && expander .isCancelled ())
                    {
                        setStatus (PlaylistStatus .CANCELLED_EXPANDING);
                        broadcastError (null, playlist_id);
                    }
                    else if (playlist == null)
                    {
                        setStatus (PlaylistStatus .ERROR_EXPANDING);
                        broadcastError (null, playlist_id);
                    }
                    else
                    {
                        setStatus (PlaylistStatus .EXPANDED);
                        // AudioService gets the source playlist, before broadcastExpandedPlaylist
                        // replaces currentPlaylist with the expanded one.
                        AudioService .onPlaylistExpanded (source_playlist);
                        broadcastExpandedPlaylist (playlist);
                        // Saving comes after the expanded broadcast, so the SAVED or ERROR_SAVING
                        // broadcast follows it.
                        if (save_after_expanding)
                        {
                            savePlaylist (playlist, playlist_filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE .equals (action))
            {
                // SAVING is stored here and again in savePlaylist; a null currentPlaylist or a
                // missing filename ends in ERROR_SAVING.
                setStatus (PlaylistStatus .SAVING);
                String filename = intent .getStringExtra (PLAYLIST_FILENAME_EXTRA);
                savePlaylist (currentPlaylist, filename);
            }
            else if (ACTION_CANCEL .equals (action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    static public final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Writes the playlist through a new loader that wraps it; success sets SAVED and broadcasts
     * ACTION_PLAYLIST_SAVED, while a null playlist, a null or empty name, or an IOException all
     * fall through to ERROR_SAVING and ACTION_ERROR.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        if (! (playlist == null || filename == null || "" .equals (filename)))
        {
            setStatus (PlaylistStatus .SAVING);
            // Replacing loader here is what lets onDestroy see this saving loader together with
            // the SAVING status.
            loader = new Playlist .PlaylistLoader (playlist);
            if (loader != null)
            {
                try
                {
                    loader .save (this, filename);
                    setStatus (PlaylistStatus .SAVED);
                    broadcastPlaylistSaved (filename);
                    // Returning skips the error path below.
                    return;
                }
                catch (IOException ioex)
                {
                    ioex .printStackTrace ();
                }
            }
        }
        setStatus (PlaylistStatus .ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * The builder used by EXPAND, kept so cancels from the main thread can reach it; it stays set
     * after the build ends.
     */
    private volatile Playlist .PlaylistBuilder expander;

    private void broadcastPlaylistSaved (String filename)
    {
        Intent saved_intent = new Intent ();
        saved_intent .setAction (Radio71270_PlaylistManager.ACTION_PLAYLIST_SAVED);
        saved_intent .addCategory (Intent.CATEGORY_DEFAULT);
        saved_intent .putExtra (Radio71270_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
        // Local broadcasts are delivered only inside this app's process.
        broadcastManager .sendBroadcast (saved_intent);
    }

    private void broadcastPlaylist (Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent loaded_intent = new Intent ();
            loaded_intent .setAction (Radio71270_PlaylistManager.ACTION_PLAYLIST_LOADED);
            loaded_intent .addCategory (Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
            // the loaded playlist.
            currentPlaylist = playlist;
            loaded_intent .putExtra (Radio71270_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
            loaded_intent .putExtra (Radio71270_PlaylistManager.PLAYLIST_ID_EXTRA, playlist .id);
            broadcastManager .sendBroadcast (loaded_intent);
        }
    }

    private void broadcastExpandedPlaylist (Playlist playlist)
    {
        if (playlist != null)
        {
            Intent expanded_intent = new Intent ();
            expanded_intent .setAction (Radio71270_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            expanded_intent .addCategory (Intent.CATEGORY_DEFAULT);
            // Set before sending for the same reason, so receivers read the expanded playlist.
            currentPlaylist = playlist;
            expanded_intent .putExtra (Radio71270_PlaylistManager.PLAYLIST_ID_EXTRA, playlist .id);
            broadcastManager .sendBroadcast (expanded_intent);
        }
    }

    static public final String ACTION_ERROR = "com.mivorio.dev396765.app385832.Radio71270.PlaylistManager.broadcast.ERROR";

    private void broadcastPlaylistNotLoaded (String filename)
    {
        Intent failed_intent = new Intent ();
        failed_intent .setAction (Radio71270_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        failed_intent .addCategory (Intent.CATEGORY_DEFAULT);
        // The status extra is the value setStatus last stored.
        failed_intent .putExtra (Radio71270_PlaylistManager.STATUS_EXTRA, status .name ());
        failed_intent .putExtra (Radio71270_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager .sendBroadcast (failed_intent);
    }

    /**
     * Sends ACTION_ERROR with the current status; filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError (String filename, String playlist_id)
    {
        Intent error_intent = new Intent ();
        error_intent .setAction (Radio71270_PlaylistManager.ACTION_ERROR);
        error_intent .addCategory (Intent.CATEGORY_DEFAULT);
        error_intent .putExtra (Radio71270_PlaylistManager.STATUS_EXTRA, status .name ());
        if (filename != null)
        {
            error_intent .putExtra (Radio71270_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlist_id != null)
        {
            error_intent .putExtra (Radio71270_PlaylistManager.PLAYLIST_ID_EXTRA, playlist_id);
        }
        broadcastManager .sendBroadcast (error_intent);
    }
}
