/*
 * Runs playlist jobs as an IntentService: LOAD reads a playlist file, EXPAND rebuilds the current
 * playlist from string-array resources, and SAVE writes the current playlist to a file. Intents
 * are handled one at a time on the worker thread, while a CANCEL intent is caught in
 * onStartCommand on the main thread so it can reach a job that is already running. Each step's
 * status is written to SharedPreferences, where the static read helpers can poll it. Each outcome
 * is sent as a local broadcast. The static currentPlaylist links the jobs: LOAD sets it, EXPAND
 * needs it and then replaces it, and SAVE writes it out.
 */
package com.mivorio.dev396765.app385832;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114680_PlaylistManager extends IntentService
{
    /**
     * Preference file holding the single "STATUS" key; the instance writes it and the static
     * helpers read it, so callers can check progress without a service instance.
     */
    private final static String PREF_NAME = "com.mivorio.dev396765.app385832.Radio114680.PlaylistManager";

    /**
     * Volatile because onStartCommand sets its state from the main thread while the worker thread
     * is using it; the field is replaced by each load or save.
     */
    private volatile PlaylistLoader playlistLoader;

    /**
     * Kept in a field so a CANCEL or onDestroy can stop a build that is running on the worker
     * thread.
     */
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Only ever set to true here; once set, every later LOAD or EXPAND handled by this instance
     * ends with a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value given to setStatus and is sent as the STATUS extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist stays in memory after the service instance is destroyed when its
     * queue empties.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Action and broadcast strings in this class start with this prefix; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.";
    }

    public Radio114680_PlaylistManager()
    {
        super("Radio114680_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers test the persisted status, so they report the state of the last job even after
     * the service has stopped.
     */
    static boolean isExpanding(Context contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(Context contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(Context contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age is above 0; the one-day default in onHandleIntent is used only when the extra is absent.
     */
    static Intent createLoadIntent(Context contextWrapper, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.action.LOAD",
                null, contextWrapper, Radio114680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values always come from name(),
     * so valueOf can map them back to constants.
     */
    static PlaylistStatus readStatus(Context contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Updates the field before persisting it, so a broadcast sent right after this call carries
     * the same status that readers will find.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable because setStatus is only
                // reached from onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, so every broadcast helper can rely on it being
        // non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is acted on here, because onHandleIntent runs one intent at a time and would only see
     * a queued CANCEL after the current job ends. The intent is still passed to super, which
     * queues it, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                // The loader is cancelled by setting its state directly, and the builder through
                // cancel(); the running job checks both afterwards.
                if (playlistLoader != null)
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which cancels the loader and builder
                // again if they are still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action string; any other action, including a queued CANCEL, returns
     * without changing the status.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();

        if ("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored before validation, so pollers see that work has started even if
            // the filename is then rejected.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) fits in an int before
            // it is widened to long.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            // A null filename leaves the FILENAME extra out of the error broadcast, while an empty
            // one includes it.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading because a CANCEL arriving during the load only sets flags and
            // cannot interrupt loadPlaylist.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status that loadPlaylist left behind, such as STALE or NOT_FOUND, goes in the
            // STATUS extra so receivers can tell why loading failed.
            if (playlist == null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }

        if ("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.action.EXPAND".equals(action))
        {
            // Needs a playlist already in currentPlaylist, from an earlier LOAD or from
            // setCurrentPlaylist.
            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local variable so that a change to the static field during the build
            // does not affect this run.
            Playlist source = currentPlaylist;
            if (source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // All four IDs must be supplied: 0 is not a valid resource ID, and getStringArray
            // throws Resources.NotFoundException for it, which is not caught here.
            final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
            // With filename "" this is false whatever the flag says; a null filename passes this
            // test, but savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Captured so the cancel and error broadcasts below can report the source playlist's
            // ID.
            final String id = source.id;

            Playlist playlist;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                playlist = null;
                return;
            } else
            {
                if (source != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Assigned to the field before building, so that onStartCommand or
                        // onDestroy can cancel the build while it runs.
                        playlistExpander = new PlaylistBuilder(source.id, source.name);
                        if (playlistExpander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            final PlaylistBuilder builder = playlistExpander;
                            // The builder's constructor takes only the ID and name, so the
                            // remaining metadata is copied across from the source by hand.
                            builder.description = source.description;
                            builder.artist = source.artist;
                            builder.imageUrl = source.imageUrl;
                            builder.genre = source.genre;
                            // The four arrays are passed to addTracks together, in the order
                            // files, titles, descriptions and track types.
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();

                        } else
                            playlist = null;
                    } else
                        playlist = null;
                } else
                    playlist = null;
            }

            // A cancel may arrive while the builder runs; report it
            if ((playlistExpander != null && playlistExpander.isCancelled()))
            {
                // Cancellation takes priority over a playlist that was built, so nothing is stored
                // or saved after a cancel.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, and is called before currentPlaylist
                // is replaced below.
                AudioService.onPlaylistExpanded(source);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);

                // The save runs after the EXPANDED broadcast, so a receiver that polls the status
                // may already find SAVING, SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);

            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            return;
        }

        if ("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist is null
            // or the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;
        }

    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled, and records
     * the matching status, except that a cancel or failure reported by the loader itself leaves
     * the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null)
            try
            {
                // The time is taken before loading, so time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long lastModified = playlistLoader.timestamp;
                    final long millisAgo = now - lastModified;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                    // millisAgo exceeds the limit and the result is STALE. A timestamp in the
                    // future gives a negative millisAgo, which is also treated as stale.
                    if (maxAgeMillis > 0 && (millisAgo < 0 || millisAgo > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores the playlist in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reports ERROR_SAVING without writing anything if either argument is missing; on success it
     * broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader kept in the field; onDestroy leaves the loader running while the
        // status is SAVING.
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader != null)
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS is always attached; FILENAME and PLAYLIST_ID are added only when they are non-null,
     * so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio114680.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The loader is not cancelled while the status is SAVING, but the builder is cancelled
     * whenever it is running or pending.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }
}
