/*
 * Runs playlist jobs on the IntentService worker thread, handling one queued intent at a time:
 * load a playlist file, expand the current playlist from resource string arrays, or save it to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll progress through readStatus, isLoading,
 * isExpanding and isSaving. Results and errors go out as local broadcasts whose actions start with
 * getActionPrefix. The loaded or expanded playlist is held in a static field, so expand and save
 * act on whatever an earlier load or expand left there. A cancel request is acted on in
 * onStartCommand, on the main thread, by setting flags that the worker checks.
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

public class Radio71328_PlaylistManager extends IntentService
{
    private static final String PACKAGE_PREFIX = "com.mivorio.dev396765.app385832.Radio71328" + ".";
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app385832.PlaylistManager.";
    /**
     * Status is stored in this preferences file under PREF_STATUS, so it outlives this service
     * instance and can be read statically from any ContextWrapper.
     */
    private static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * getActionPrefix reads PACKAGE_PREFIX, a compile-time constant, so calling it during static
     * initialisation already sees the full value, e.g. ACTION_LOAD_PLAYLIST ends in
     * "Radio71328.PlaylistManager.action.LOAD".
     */
    static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLISTS = getActionPrefix() + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; if this extra is absent, the
     * load handler uses one day instead.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four IDs name string arrays that are read together when expanding, and each defaults
     * to 0 when it is missing.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string; a null filename still reads it,
     * and savePlaylist then records ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread after a successful load or expand, and read through
     * getCurrentPlaylist by the expand and save handlers and by other classes.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Radio71328_PlaylistManager()
    {
        super("Radio71328_PlaylistManager");
    }

    /**
     * A max age of 0 means a load started from this intent never rejects the file as stale.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio71328_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
     * the age check; otherwise it returns null, and the status field holds the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
        {
            return null;
        }

        try
        {
            // The time is taken before the load, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // This path sets no status, so the status stays LOADING, and the caller then reports
            // either a cancellation or PLAYLIST_NOT_LOADED.
            if (loader.isCancelled() || loader.hasFailed())
            {
                // Cancelled or failed
                return result;
            }

            long age = now - loader.timestamp;

            // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
            // age is too large and the result is STALE; a timestamp in the future gives a negative
            // age and is also stale.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            {
                // Playlist too old
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for NOT_FOUND to be recorded.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    public static String getActionPrefix()
    {
        return PACKAGE_PREFIX + "PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio71328_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null or empty playlist or filename only records ERROR_SAVING and broadcasts an error;
     * otherwise the playlist is wrapped in the shared loader field, where onDestroy can see it and
     * skips cancelling it while the status is SAVING.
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
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it, so callers must set the status
     * before they broadcast an error.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component
                // straight after this sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that was last set, which tells receivers which step failed, e.g.
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio71328_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, because an expansion can be followed by a
        // save within the same job.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish; otherwise a pending or running loader is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                Playlist result = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; intents from createLoadIntent pass
                // 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                result = this.loadPlaylist(filename, maxAgeMillisecs);

                // The cancelled flag stays set for the rest of this instance's life, and an
                // expander left cancelled from an earlier job also makes this load count as
                // cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (result != null)
                {
                    Intent newIntent = null;

                    if (result != null)
                    {
                        newIntent = new Intent();
                        newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(result);
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(newIntent);
                    }
                }
                else
                {
                    Intent newIntent = new Intent();
                    newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                    // when the loader failed without throwing.
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(newIntent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                Resources resources = null;
                Playlist result = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlist.id;
                // Each of the four resource IDs is passed to getStringArray, which throws
                // Resources.NotFoundException for an ID that does not exist, such as the default
                // 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                if (!"".equals(filename))
                {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    resources = getResources();

                    if (resources != null)
                    {
                        // Expand playlist
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            builder.link = playlist.link;
                            result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (result != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while the
                    // expanded result becomes the current playlist below.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent newIntent = null;

                    if (result != null)
                    {
                        newIntent = new Intent();
                        newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(result);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(newIntent);
                    }

                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(result, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist replaces the SAVING status with ERROR_SAVING when there is no
                // current playlist or no filename.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_PLAYLISTS.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL_PLAYLISTS.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // stopSelf stops the service, and onDestroy then cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }

        // The cancel intent is still queued through super, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
