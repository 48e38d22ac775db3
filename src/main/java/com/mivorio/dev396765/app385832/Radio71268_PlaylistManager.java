/*
 * Runs playlist loading, expanding and saving as queued intents on an IntentService worker thread,
 * and reports results through local broadcasts. Each action records its progress in a
 * PlaylistStatus that setStatus keeps both in a field and in private shared preferences, so the
 * static is-queries can read it from any context without a service reference. A successful load or
 * expansion replaces the static currentPlaylist, which EXPAND and SAVE then work from, so a load
 * or setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, flagging the volatile cancelled, loader and expander fields while a queued action is
 * still running.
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

public class Radio71268_PlaylistManager
  extends IntentService
{
  /**
   * Static so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty; EXPAND and SAVE read it, and the static accessors expose it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand for CANCEL and read on the worker thread in
   * onHandleIntent; volatile makes that write visible there.
   */
  private volatile boolean cancelled;
  /**
   * Volatile for the same cross-thread reason: onStartCommand and onDestroy cancel whichever
   * expander the worker built last, and it stays set across later intents.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Holds the loader of the latest load or save; savePlaylist replaces it, which is why onDestroy
   * leaves it alone while the status is SAVING.
   */
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager mLocalBroadcastManager;
  /**
   * Mirrors the last value passed to setStatus; broadcasts send its name, while other components
   * read the persisted copy through readStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio71268_PlaylistManager()
  {
    super("Radio71268_PlaylistManager");
  }
  
  /**
   * Builds a LOAD intent whose max age of 0 switches off the staleness check in loadPlaylist; an
   * intent with no max-age extra is treated by onHandleIntent as one day instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.LOAD", null, context, Radio71268_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist, or null when the load is cancelled, fails, is too old or throws;
   * only the thrown and too-old cases set a status here, so a cancelled or failed load leaves
   * LOADING in place for onHandleIntent to act on.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader playlistLoader = this.loader;
    Playlist playlist = null;
    if (playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before load runs, so the age below is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A positive max age turns the check on, and a timestamp in the future (negative age)
          // also counts as stale. Example: max age 86,400,000 ms and a timestamp 90,000,000 ms
          // before now gives age 90,000,000, which exceeds it, so the status is STALE and null is
          // returned.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears about the playlist here, before onHandleIntent stores it in
          // currentPlaylist and broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must stay first for a
        // missing file to report NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the status last persisted by any instance's setStatus, defaulting to UNKNOWN when none
   * is stored; a stored name matching no PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
    }
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Field and preference change together; broadcastError reads the field, so every caller sets the
   * status before broadcasting.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    writeStatusPref("STATUS", newStatus);
  }
  
  private void writeStatusPref(String key, PlaylistStatus status)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }
  
  /**
   * The prefix ends in a dot and begins every action name; the extra keys use a different prefix
   * without Radio71268.
   */
  public static String getPackagePrefix()
  {
    return "com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading too, so callers of this treat an expansion in progress as still
   * loading.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here because the service's context is attached only after construction.
    this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Flag a running loader as cancelled unless a save is in progress
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Unlike the loader, a running or pending expander is cancelled whatever the status is.
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent is ignored without touching the status.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before the filename is checked, so readers see LOADING even for a request that ends in
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
      // Defaults to one day when the extra is missing; createLoadIntent always supplies 0, which
      // disables the check.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Any of three cancel signals wins over the result, even a playlist that loaded: the
        // service flag, the loader's own state, or an expander still held from an earlier EXPAND.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Null here means stale, missing, unreadable or failed; the status extra tells receivers
        // which, and for a load the loader itself marked failed it is still LOADING.
        if (playlist == null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
          this.mLocalBroadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist find the
        // new playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.mLocalBroadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      // A null or empty filename ends here; broadcastError omits the filename extra when it is
      // null.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the static playlist from the last load, expansion or
      // setCurrentPlaylist; with none, the action ends in ERROR_EXPANDING below.
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        int saveAfterExpanding = 0;
        // All four ids default to 0, so each must be sent as a string-array resource id;
        // getStringArray throws Resources.NotFoundException for an id it cannot find.
        int filesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, since "".equals(null) is false, but savePlaylist then
        // rejects it with ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = 1;
        }
        Playlist playlist;
        // Only the service-wide flag is checked before building; a cancel during addTracks shows
        // up through expander.isCancelled below.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          playlist = null;
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies the source's metadata onto the builder so the expanded playlist keeps it;
              // only the tracks come from the resource arrays.
              this.expander.info = source.info;
              this.expander.description = source.description;
              this.expander.title = source.title;
              this.expander.options = source.options;
              playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
        }
        else
        {
          playlist = null;
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is given the source playlist, before currentPlaylist is replaced with the
          // expanded one.
          AudioService.onPlaylistExpanded(source);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.mLocalBroadcastManager.sendBroadcast(broadcastIntent);
          // Saving runs within this same worker call, after the EXPANDED broadcast, moving the
          // status on to SAVING and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding != 0) {
            savePlaylist(playlist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, before it joins the worker queue, so a
    // CANCEL reaches an action already running instead of waiting behind it.
    if ((intent != null) && ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename; otherwise, or if save throws IOException,
   * it ends in ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the load's loader, so a later onDestroy sees this save loader; the SAVING status
      // keeps onDestroy from cancelling it.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
    this.mLocalBroadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Receivers get the current status name plus whichever of filename and playlist id is non-null;
   * expand errors pass only the id, load and save errors only the filename.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.mLocalBroadcastManager.sendBroadcast(broadcastIntent);
  }
}
