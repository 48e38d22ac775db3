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

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step's status is written to SharedPreferences so other components can poll it through
 * readStatus, and each result is announced by a local broadcast.
 */
public class Radio71268_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. A successful load or expand sets it, and SAVE
   * reads it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads them
   * on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager mLocalBroadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio71268_PlaylistManager()
  {
    super("Radio71268_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
   * onHandleIntent would fall back to 24 hours.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.LOAD", null, paramContext, Radio71268_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, and also when the loader was
   * cancelled or failed. In those last two cases the status is left unchanged here.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age is now minus lastModified. Example: with a max age of 86400000 and a file changed
          // 25 hours ago, the age is 90000000, so the file is STALE. A negative age (a
          // modification time in the future) also counts as stale.
          long l2 = l1 - this.loader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The playlist reaches AudioService before the caller broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Yields UNKNOWN when nothing is stored. valueOf throws if the stored text is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager", 0);
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus.name()));
    }
    return localPlaylistStatus;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * Keeps the in-memory status and the persisted status in step. Broadcasts read the in-memory
   * one.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    writeStatusPref("STATUS", paramPlaylistStatus);
  }
  
  private void writeStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        localEditor.commit();
      }
    }
  }
  
  /**
   * The trailing dot is part of the returned prefix.
   */
  public static String getPackagePrefix()
  {
    return "com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Flag a running loader as cancelled unless a save is in progress
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent is ignored, and no status is written.
    if (paramIntent == null) {
      return;
    }
    String localAction = paramIntent.getAction();
    if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.LOAD".equals(localAction))
    {
      // LOADING is stored before the filename is checked, so a null or empty filename ends as
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String localFilename = paramIntent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
      // 86400000 ms is 24 hours, used only when the extra is absent.
      long l = paramIntent.getLongExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((localFilename != null) && (!"".equals(localFilename)))
      {
        Playlist localPlaylist = loadPlaylist(localFilename, l);
        // Cancellation takes precedence over the load result, so a cancelled load reports
        // CANCELLED_LOADING even if a playlist was built.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFilename, null);
          return;
        }
        // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
        // ERROR_LOADING, or still LOADING if the loader failed.
        if (localPlaylist == null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", localFilename);
          this.mLocalBroadcastManager.sendBroadcast(localIntent);
          return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Set before broadcasting so that receivers calling getCurrentPlaylist see the new
        // playlist.
        currentPlaylist = localPlaylist;
        localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", localFilename);
        localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.mLocalBroadcastManager.sendBroadcast(localIntent);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(localFilename, null);
      return;
    }
    if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.EXPAND".equals(localAction))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works only on an already loaded playlist. Without one, the error broadcast carries
      // no id and no filename.
      Playlist localSource = currentPlaylist;
      if (localSource != null)
      {
        String localPlaylistId = localSource.id;
        int k = 0;
        int filesResId = paramIntent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String localFilename = paramIntent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME");
        // Saving afterwards needs SAVE_AFTER_EXPANDING set and a filename that is not empty. A
        // null filename gets past this check, but savePlaylist then rejects it.
        if ((!"".equals(localFilename)) && (paramIntent.getBooleanExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          k = 1;
        }
        Playlist localPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localSource.id);
          localPlaylist = null;
          return;
        }
        else if (localSource != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistBuilder(localSource.id, localSource.name);
            if (this.expander != null)
            {
              String[] arrayOfFiles = localResources.getStringArray(filesResId);
              String[] arrayOfTitles = localResources.getStringArray(titlesResId);
              String[] arrayOfDescriptions = localResources.getStringArray(descriptionsResId);
              String[] arrayOfTrackTypes = localResources.getStringArray(trackTypesResId);
              // The builder starts from the source playlist's own arrays before the resource
              // arrays are applied.
              this.expander.info = localSource.info;
              this.expander.description = localSource.description;
              this.expander.title = localSource.title;
              this.expander.options = localSource.options;
              localPlaylist = this.expander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
            }
            else
            {
              localPlaylist = null;
            }
          }
          else
          {
            localPlaylist = null;
          }
        }
        else
        {
          localPlaylist = null;
        }
        // A cancelled builder overrides whatever build returned.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylistId);
          return;
        }
        if (localPlaylist != null)
        {
          // The order is status, then AudioService, then currentPlaylist, then the broadcast. Any
          // save runs last, so SAVING or SAVED replaces EXPANDED.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localSource);
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist;
          localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.mLocalBroadcastManager.sendBroadcast(localIntent);
          if (k != 0) {
            savePlaylist(localPlaylist, localFilename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, localPlaylistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.SAVE".equals(localAction))
    {
      setStatus(PlaylistStatus.SAVING);
      // Uses currentPlaylist. If none is loaded, the result is ERROR_SAVING.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.CANCEL".equals(localAction);
  }
  
  /**
   * onStartCommand runs on the main thread as soon as an intent arrives, while onHandleIntent
   * waits its turn. CANCEL is handled here so it can stop the work in progress.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  /**
   * A null playlist or a null or empty filename yields ERROR_SAVING. this.loader is replaced with
   * the saving loader, which onDestroy leaves alone while the status is SAVING.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", paramString);
    this.mLocalBroadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastError(String paramFilename, String paramPlaylistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The status name is always sent. Filename and playlist id are added only when non-null.
    localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS", this.status.name());
    if (paramFilename != null) {
      localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", paramFilename);
    }
    if (paramPlaylistId != null) {
      localIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.PLAYLIST_ID", paramPlaylistId);
    }
    this.mLocalBroadcastManager.sendBroadcast(localIntent);
  }
}
