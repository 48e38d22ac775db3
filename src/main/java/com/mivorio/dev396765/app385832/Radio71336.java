/*
 * Displays one radio playlist as a track list and controls playback by sending intents to a bound
 * AudioService, while a playlist manager service loads, expands and saves the playlist in the
 * background. onCreate either builds the playlist from resource arrays at once or asks the manager
 * to load or expand it. Results return as local broadcasts that PlaylistManagerReceiver adopts,
 * syncs with the audio service and pushes into the adapter. onStart binds the player and registers
 * three receivers; onStop undoes both. Shared fields carry state across asynchronous steps:
 * pendingType and pendingTrackIndex across permission prompts, and pendingItem plus the trackInfo
 * fields across the track-info dialogs and activity recreation.
 */
package com.mivorio.dev396765.app385832;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row taps arrive through onTrackClick and row context menus through onCreateTrackContextMenu; the
 * play, pause, stop, previous, next, shuffle and repeat controls share the single onClick below.
 */
public class Radio71336 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog builds
     * the dialog for each id and onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Written into audioService.playerType and into the PLAYER_TYPE intent extras each time this
     * activity hands its playlist to the service, so every handover carries the same value.
     */
    private static final int PLAYER_TYPE = 3;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it is set only
     * when the playlist is expandable and it survives recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the progress action once the menu has been inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * True from the moment showTrackInfo opens the dialog until OK or cancel closes it.
     * onPrepareDialog fills the view only while it is true, and onCreate uses it to load the
     * playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * These track-info fields hold the text for the info dialog. showTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * with the same content.
     */
    String trackInfoTitle;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read from the live view on
     * save and applied in a posted runnable on prepare. showTrackInfo resets it to 0 for each new
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context-menu group 6 sets it before showing the progress
     * dialog, and onPrepareDialog reads it to pick a fetch task. It is parcelled on save, so a
     * non-null value after restore means a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Fetch task that is currently running. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch returned StreamInfo.empty(). isNewBadHtml
     * compares against it so that uri is not fetched again and instead shows the empty info at
     * once.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that needs expanding. It decides whether
     * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific autoPlayTrack is set, track 0 starts once both the service and the
     * playlist are available, either in onServiceConnected or in refreshPlaylistView.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    /**
     * Last text passed to setTrackTitle. When it differs from the no_track string it is treated as
     * an earlier error message, so stopped-state updates blank it instead of overwriting it with a
     * stale title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected, and bindRequested becomes true as soon as
     * bindService is called. onStart and playTrack check both flags so only one bind is issued,
     * and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoTask trackInfoTaskRef;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    private int toolbarTextColor = -536870913;
    private int toolbarSwatchColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Sound request carried across asynchronous permission steps: 1 is ringtone, 2 is notification
     * and 3 is alarm, with the track index beside it. The value -1 in either field means nothing
     * is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean flagEnabled = true;

    /**
     * Runs the storage-permission step for a sound request. Without permission and with a
     * rationale due, it shows a confirm dialog; without permission otherwise, it asks the system.
     * In both cases the type doubles as the request code so onRequestPermissionsResult can map 1,
     * 2 and 3 back to a sound type. With permission it calls setAsSound at once; for example, type
     * 2 with permission granted calls setAsSound(trackIndex, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(final int type, final int trackIndex)
    {
        // Stored before branching because the dialog callbacks and onRequestPermissionsResult read
        // these fields rather than the method parameters.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // App has already asked for permission but request was denied.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the type passed in, so the request code lands
                                // on the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio71336.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so no later permission
                                // result can apply a stale track index.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });

                return;
            }

            // Request permission from the user.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // We have permission, do the thing right away.
        switch (type) {
            case 1: // Ringtone.
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification.
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm.
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes 86,400,000 ms, or 0 while track info is pending, and onRestart passes
     * DateUtils.DAY_IN_MILLIS.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.action.LOAD", null, this, Radio71336_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71336_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Registered in onStart and unregistered in onStop. It turns manager broadcasts into playlist
     * adoption, a fallback expansion, or hiding the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the audio service if it has no playlist or is using this one.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                // A loaded playlist always gets repeat OFF, while shuffle comes from
                // getShuffleMode, so from the stored preference when there is one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio71336_PlaylistManager.getCurrentPlaylist();

                // A null current playlist from the manager leaves the present playlist, view and
                // service untouched.
                if (newPlaylist != null) {
                    // Use the saved playlist.
                    playlist = newPlaylist;

                    // Apply settings and sync with the audio service.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before the view refresh copies the service's current track and
                    // playback state into the new playlist, so the adapter binds with the right
                    // highlighted row.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // Writes the adopted playlist back through the manager, which also makes it
                    // the manager's current playlist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    // Update player UI.
                    syncPlayerUi();
                    // A paused service playing this playlist makes the elapsed-time text blink,
                    // the same way the Paused state broadcast does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources. That flow ends
                // in PLAYLIST_EXPANDED or in an ERROR broadcast.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only update the audio service if it has no playlist or is using this one.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio71336_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Use the expanded playlist.
                    playlist = newPlaylist;

                    // Apply settings and sync with the audio service.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // We do not need to save here because PlaylistManager saves after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // Runs even when the manager returned no playlist, so the refresh progress never
                // stays spinning after an expansion broadcast.
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold an exact PlaylistStatus constant name, because
                // valueOf throws on anything else. Only ERROR_EXPANDING has an effect, which is to
                // stop the refresh progress that expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles binding to the audio service. On connect it syncs the UI and then reconciles
     * playlists: an empty service receives ours, an equal one is adopted so both sides share one
     * object, and a different one is left alone. Pending autoplay runs only if a playlist already
     * exists; otherwise refreshPlaylistView handles it once the playlist arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference that get() may return as null. Every later use checks
            // audioService against null before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist
                // without auto-starting playback.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(newPlaylist)) {
                        // Switching to the service's instance means index and state changes made
                        // by the service show directly in this activity's list.
                        playlist = newPlaylist;

                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);

                        // Update the playlist view.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }

                // An explicit track from the launch intent wins over autoPlayPending, and both are
                // consumed so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service, then passes it the two fixed cache file names in
     * this order. On disconnect it clears the bound flag and the task reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71336_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoTaskRef = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. startBlinking runs it
     * while paused, and stopBlinking stops it and forces the view back to visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Shows the playback position and schedules itself again 1000 ms later only while the service
     * reports playing, so the loop ends by itself once playback stops. A position of -1 means no
     * position is known, and the text then reads 0:00. syncPlayerUi removes any pending copy
     * before posting, so only one chain runs at a time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int msPos = audioService.getPosition();
                    if (msPos != -1) {
                        seekBar.setProgress(msPos);
                        setCurrentTimeText(TimeFormatter.format(msPos));
                    } else {
                        seekBar.setProgress(msPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch callbacks run where dialog and view calls are allowed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Resolved once in onCreate when still -1; it is later used to name the app in share text.
     */
    int themeId = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh create. The
     * value -1 means no track is requested.
     */
    private int autoPlayTrack = -1;

    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reconciles the cache records for each playlist item with the files on disk and with the
     * player state, off the main thread. It returns true when any record changed, and
     * onPostExecute then redraws the list. The radio field must be set before execute, and onStop
     * cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Radio71336 radio;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Object[] params)
        {
            boolean refresh = false;

            // Nothing is reconciled without both a playlist and the cache service; the result is
            // then false and the list is not redrawn.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isStorageReadable();
                boolean autoCacheEnabled = NetworkState.isConnected();

                if (radio.audioService != null) {
                    // Also check the player state changes.
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean current = item.isSameAs(currentItem);

                        // Only items the cache reports as downloaded are checked, so records for
                        // items that were never cached stay untouched.
                        if (radio.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                            // Only update DOWNLOAD state here.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && radio.cachedFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when connected, and only when
                            // the item is downloadable and not a live stream.
                            if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    radio.audioCacheService.downloadFile(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record left on an item that is not the
                                // current track here is reset to STOPPED.
                                if (!(samePlaylist && current)) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // The current item's record reflects the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped current item is left as it
                        // is. For example, a current item the service is streaming becomes
                        // STREAMING and sets refresh to true.
                        if (samePlaylist && current) {
                            // Update the player state.
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            } else {
                                if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the download flags are reconciled; play states
                    // stay unchanged.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;

                        if (radio.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                            // Only update DOWNLOAD state here.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && radio.cachedFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return refresh;
        }

        @Override
        protected void onPostExecute(Boolean refresh)
        {
            // A cancelled task's result is dropped, so a task cancelled in onStop never touches
            // the list.
            if (!isCancelled() && refresh) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback
     * driven by another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState constant name; valueOf throws
                // on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops any
                    // blinking and resets progress to 0:00 before the position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress and shows the play button. If the last status
                        // text was an error, it is replaced with empty text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Check for previous error.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Replace a previous error with temporary empty text.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through syncPlayerUi, which also restarts the one-second
                        // progress updater.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current position.
                if (seekBar != null) {
                    // SEEK_POSITION is in milliseconds and defaults to 0 when absent; the same
                    // value drives both the seek bar and the time text.
                    int msAhead = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msAhead);
                    setCurrentTimeText(TimeFormatter.format(msAhead));
                } else {
                    int msAhead = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(msAhead));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the displayed track name.
                String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the no_track string. While stopped, a non-empty
                // title is blanked if an error is on screen; for example, after the error text is
                // shown, a stopped service sending its title gives empty text rather than a stale
                // track name.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Check for previous error.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Replace a previous error with temporary empty text.
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Display error message.
                String error = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                // A missing message leaves the current title as it is.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * First step for a sound request when the app cannot write system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues from there. Cancel or dismissal clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        // Request permission from the user.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open for this app instead of
                        // the general list of apps.
                        manageIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(manageIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes from requestSettingsPermission. If writing is now allowed and a request is
        // pending, the flow moves on to the storage step with the same values; for example, alarm
        // type 3 on track 4 continues as requestStoragePermission(3, 4). Otherwise the pending
        // request is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingType, pendingTrackIndex);
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True for any non-null uri other than the last one that failed; a null uri gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from fetch-task listeners. It clears the task and pending item first, so a recreation
     * afterwards does not start the fetch again. It then posts the dialog work to the handler, so
     * showDialog and removeDialog run on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // DIALOG_GETTING_TRACK_INFO builds a fresh one with a new cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // With stream info, a non-empty song title follows the item title after a
                    // blank line; for example, "Morning" and "Tune" give "Morning", a blank line,
                    // then "Tune". The listener and bitrate figures become five lines of status
                    // text.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Each new dialog opens scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    // Signify that we're showing track info.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The label is computed after the listener may have stored this uri as
                    // lastBadHtml, so an empty live-stream result is reported as invalid.
                    Analytics.trackEvent("Radio", "Show Track Info", (isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to this playlist, to the service's playlist and to the PLAYLIST_MODE
     * preference, which getShuffleMode reads back first. commit writes synchronously. A null or
     * empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set the mode in the playlist.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // Set the mode in the audio service playlist.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        // Save the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Display message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the repeat mode to the service, to this playlist and to the REPEAT_MODE preference.
     * As with shuffle, a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set the repeat mode in the audio service.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Set the mode in the playlist.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save the repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Display message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; dismissal without a
     * button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the argument is true and the service plays this playlist;
     * otherwise the play button shows. For example, with another screen's playlist playing, this
     * screen still shows play. Both buttons are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean fromShowing)
    {
        boolean showingPauseButton = fromShowing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showingPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showingPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty names, or a missing cache service, give false before any disk check is made.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Checks run in this order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. The first failure shows a long toast and stops the request. Only
     * after all checks pass does SetRingtoneService receive the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Show toast that livestream cannot be used as ringtone.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are still allowed on devices without telephony;
                // only the ringtone type is refused.
                if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Show toast that ringtone cannot be set on a device without phone.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device without a telephony manager, or with a phone type other than none, counts as a
     * phone.
     */
    private boolean isPhone()
    {
        // In case of null, default to being a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * The view is looked up once and then cached; when the layout lacks it, the call does nothing.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Marks the index as current, takes the item from the adapter, then gives the service this
     * playlist and a PLAY intent carrying the index. Nothing plays if the adapter has no item or
     * the service is not bound yet. Clearing trackTitleView makes the next syncPlayerUi refresh
     * the title, because it only writes the title when that field is null.
     */
    private void playTrack(int index)
    {
        // Set current track on playlist.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;
            // When unbound, the play intent doubles as the bind intent, and onServiceConnected
            // performs the UI sync once the connection is made.
            if (!serviceBound) {
                // Bind so that synchronization is started when bind completes.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Sets the text in the track title.
     *
     * @param title the text to set.
     */
    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so the saved instance state
        // still holds the latest text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Converts the given sound type into the sound's user-displayable name.
     *
     * @param type the sound type.
     * @return The sound's user-displayable name.
     */
    private String soundTypeName(int type)
    {
        int stringId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by the callers are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    /**
     * The share item is forced into the action bar when sharing is on and is removed otherwise.
     * The refresh item is kept only when needRefreshAction is true, and its reference is stored
     * for showRefreshAction and hideRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is carried out now that the item can
            // be found.
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context items encode the track index as the item id and the action as the group id. Groups 1
     * to 4 and 6 come from onCreateTrackContextMenu, while groups 11 to 19 are handled here as
     * well. An id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int itemGroup = item.getGroupId();
        switch (itemGroup) {
            case 1:
                // Each sound action is gated by its enabled flag, and the permission steps run in
                // sequence: write-settings first, then storage. For example, group 2 on Android M
                // or later without write access calls requestSettingsPermission(2, index), and
                // onActivityResult later continues with requestStoragePermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    AudioItem track = null;
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // describeTrack returns empty text for a track with neither title nor
                            // uri, and the share text then names the app instead.
                            String desc = describeTrack(track);
                            if (desc.length() == 0)
                                desc = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist != null) {
                    // The item is stored before the progress dialog is shown, because
                    // onPrepareDialog reads pendingItem to start the fetch.
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem != null) {
                        this.pendingItem = pendingItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(trackIndex);
                    // Download-then-play applies only to downloadable, non-live items. It builds
                    // an AudioService PLAY intent with the track index, player type, playlist id,
                    // manager prefix, title and a pending load intent for the playlist file, and
                    // wraps it in a PendingIntent. Each wrap gets a fresh request code, so earlier
                    // pending intents are not matched and reused.
                    if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = dlItem.title;
                        Intent notifyIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        notifyIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                        notifyIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (itemPlaylist != null)
                            notifyIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", itemPlaylist.id);
                        notifyIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71336_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            notifyIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", itemTitle);
                        Intent loadIntent = Radio71336_PlaylistManager.buildLoadIntent(this, "Radio71336_playlist.json");
                        notifyIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pAutoPlayIntent = PendingIntent.getService(this, requestCode, notifyIntent, 0);
                        if (pAutoPlayIntent != null) {
                            // With a bound cache service the download request goes straight to it;
                            // otherwise a DOWNLOAD intent queues the same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(dlItem.uri, false, true, pAutoPlayIntent);
                            } else {
                                // Add download request to queue and autoplay when complete.
                                Intent dlIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", dlItem.uri);
                                dlIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pAutoPlayIntent);
                                startService(dlIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71336");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(trackIndex);
                    // Plain download, with no autoplay, for downloadable non-live items, sent
                    // directly or through a DOWNLOAD intent.
                    if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                        // Add download request to queue.
                        Intent dlIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(dlItem.uri);
                        } else {
                            dlIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", dlItem.uri);
                            dlIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling is done only through a bound cache service; no intent fallback exists
                // for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem prItem = playlist.getItem(trackIndex);
                    if (prItem != null)
                        audioCacheService.cancelDownload(prItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);

                // Send an analytics event of an action (Play).
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71336");

                break;
            case 16:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so a menu on another row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the current track, playback stops and its stored progress resets to 0.
                    // For any other track only the progress resets, and only when the cache
                    // service is bound. The list is redrawn in both cases.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(trackIndex);
                    if (dlItem != null) {
                        // Deleting goes directly to a bound cache service, or else through a
                        // DELETE intent carrying the item uri.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", dlItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(dlItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // The event counts as consumed even when a gate such as an enabled flag or a null playlist
        // stopped the action.
        return true;
    }

    /**
     * The manager's current playlist must be set before the SAVE intent starts, because the
     * service saves whatever playlist is current when it runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.action.SAVE", null, this, Radio71336_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71336_playlist.json");
        Radio71336_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // An invalid index adds nothing. Each added item uses the action as its group and the
        // track index as its id, which onContextItemSelected decodes. The ringtone item also
        // requires telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Describes the given track and returns a string such as "Listening to
     * TRACK_TITLE (TRACK_ARTIST, TRACK_ALBUM, TRACK_YEAR)", omitting the artist,
     * album and year if unknown.
     */
    private String describeTrack(AudioItem track)
    {
        String desc = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parts in brackets are joined with commas, skipping empty ones; for example,
                // title "Song" with no artist, album "LP" and year "1999" gives "Song (LP, 1999)".
                // With all three parts empty, the title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    String artistAlbum = title + " (";
                    if (haveArtist) {
                        artistAlbum += artist;
                        if (haveAlbum)
                            artistAlbum += ", " + album;
                        if (haveYear)
                            artistAlbum += ", " + year;
                    } else if (haveAlbum) {
                        artistAlbum += album;
                        if (haveYear)
                            artistAlbum += ", " + year;
                    } else {
                        if (haveYear)
                            artistAlbum += year;
                    }
                    artistAlbum += ")";
                    title = artistAlbum;
                }
                // Remote tracks get their uri appended after a space. A track without a title is
                // described by its uri alone, and with neither the description stays empty.
                desc = track.isRemote() ? ((title.length() > 0) ? title + " " : title) + track.uri : title;
            } else {
                String filename = track.uri;
                if (filename != null && filename.length() > 0)
                    desc = track.uri;
            }
        }

        // An empty description gives empty text, so callers can fall back to the app name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Exactly the same as the toolbar title.
        return getString(R.string.Radio71336_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of allowed parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String eventName()
    {
        // Lowercasing "Radio" and appending "_event" gives "radio_event".
        String type = "Radio";

        // Lower case for the event name.
        type = type.toLowerCase();
        type += "_event";

        return type;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Starts a rebuild from the resource arrays. The manager's current playlist is first set to an
     * empty playlist carrying the name, source, shuffle mode, repeat OFF and owner class, and the
     * EXPAND intent then asks the manager to save afterwards. Refresh progress is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71336_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71336/radio_playlist_79";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = playlistBuilder.build();
        Radio71336_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71336_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71336_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71336_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71336_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71336_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. After that, pending autoplay starts only if the service is stopped or is
     * paused on another playlist, so current playback is never interrupted. For example, a service
     * paused on this same playlist with autoPlayTrack 2 plays nothing, and autoPlayTrack is still
     * cleared.
     */
    private void refreshPlaylistView()
    {
        // Update the view's track list.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71336));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the scroll position, if possible.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist newPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(newPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method returns here, which leaves autoPlayPending
                // unchanged.
                if (!autoPlayPending)
                    return;
                Playlist newPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(newPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file separate from getPreferences; it holds the shuffle and repeat
        // modes, while the per-activity file holds the list position.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Lookup order is the stored preference, then this playlist, then the service, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode previousShuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (previousShuffleMode == null) {
            if (playlist != null)
                previousShuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                previousShuffleMode = audioService.getShuffleMode();
            else
                previousShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return previousShuffleMode;
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved index the list scrolls to position 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // The value -1 means no row is fully visible, as with an empty list, and is stored as
            // 0. The playlist's playback state and current index are saved alongside the list
            // position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly adopted playlist to the service while keeping the service's current track.
     * When the service's playlist does not match but is the same playlist, the track index carries
     * over: the service's own index if its item still equals the playing item, otherwise the
     * playing item's position in the new playlist, found by item and then by uri. For example, a
     * service at index 3 whose item still matches sets index 3 here. The service's state is then
     * copied, and the new playlist handed over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so playlist here is the same object as
                // newPlaylist. prepare runs immediately before matches.
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding a different playlist returns early, so another screen's
                    // playback is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that could not be found, -1, or one outside the new playlist leaves
                    // its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    private void stopBlinking()
    {
        // Forcing the view visible keeps the time text from staying hidden if blinking stops
        // during an invisible phase.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    private void resetProgress()
    {
        // The seek bar is looked up again after onStop cleared it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void syncPlayerUi()
    {
        // The title is written only when trackTitleView is null, which is the case after playTrack
        // or onStop. Removing the updater before posting it keeps a single one-second update
        // chain.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int msPos = audioService.getPosition();
                setCurrentTimeText((msPos != -1) ? TimeFormatter.format(msPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Always update the play/pause buttons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showRefreshAction()
    {
        // If the menu is not inflated yet, the request is recorded in startProgressWhenReady and
        // onCreateOptionsMenu carries it out later.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        startProgressWhenReady = refreshItem == null;
    }

    private void hideRefreshAction()
    {
        // Clearing the flag also cancels any progress request still waiting for the menu.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void showToast(String warning)
    {
        // Null or empty text shows nothing.
        if (warning != null && warning.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(warning);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the text color is derived from the toolbar theme's primary color; if no
     * toolbar theme exists, the previous text color is kept. Any other value is used directly. The
     * swatch color then comes from the theme's secondary color, and the text color tints the
     * transport icons and the two text views.
     */
    private void applyToolbarTheme(int color)
    {
        // Apply toolbar theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }
        toolbarSwatchColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            int swatchColor = ThemeUtils.getSecondaryColor(themedContext, toolbarTextColor);
            toolbarSwatchColor = swatchColor;
        }
        ImageView pImageView = (ImageView) findViewById(R.id.play);
        if (pImageView != null)
            pImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarTextColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarTextColor);

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
            stopImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order matters: the toolbar title, then the controls stub and button listeners,
        // then the recycler, before any code that needs views. Saved state is restored before the
        // playlist decision because showingTrackInfo and gettingTrackInfo change the max age
        // passed to loadPlaylist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71336_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout;
            // onToolbarSwatchReady later looks them up by R.id.music_controls.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View musicView = musicControls.inflate();
            if (musicView == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler is assumed present from here on, since playTrack and the receivers call its
        // adapter without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh create, so a rotation does not restart the
            // requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the pending
        // broadcast delivers the playlist. On a fresh create the flags are still computed so the
        // refresh item appears.
        if (Radio71336_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71336_track_types, R.array.Radio71336_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the progress action in the action bar.
            if (Radio71336_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            // Determine if the playlist should be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71336_track_types, R.array.Radio71336_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before
                // it is widened to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Skip the age check if showing track info.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, without any manager round trip.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71336/radio_playlist_79";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio71336_track_files, R.array.Radio71336_track_titles, R.array.Radio71336_track_descriptions, R.array.Radio71336_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }

        // Set up this activity to control music volume instead of the notification volume when changed.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);

        // The rotation is captured once at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyToolbarTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView, because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. The progress dialog's cancel acts only while a
     * task exists: it cancels the task and removes the dialog so the next show builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every show. Each of the five sections shows its heading, line and text when its
        // field is non-empty, and otherwise hides all three. An empty title falls back to
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses how info is fetched. A live stream uses ShoutcastInfoTask unless its uri is
            // the last one that failed, in which case empty info shows at once. An asset uses
            // AssetInfoTask on a file descriptor from the app's assets. Anything else uses
            // StreamInfoTask. Each listener ends in showTrackInfo.
            final AudioItem infoItem = pendingItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (isNewBadHtml(infoItem.uri)) {
                        pendingItem = infoItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info)
                            {
                                // An empty result marks this URI as failed before the dialog is
                                // built, so the analytics label in showTrackInfo reads "Invalid"
                                // for it.
                                if (info == StreamInfo.empty())
                                    lastBadHtml = infoItem.uri;
                                showTrackInfo(infoItem, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfo(infoItem, StreamInfo.empty());
                    return;
                }

                pendingItem = infoItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info)
                    {
                        showTrackInfo(infoItem, info);
                    }
                };
                if (infoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The folder is prefixed only when non-empty; for example, folder "audio"
                        // and uri "a.mp3" give "audio/a.mp3", while an empty folder gives "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{infoItem.uri});
                return;
            }

            // A null pending item, as when the dialog is re-prepared after a finished fetch, only
            // removes the progress dialog and records an error event.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do not call super.
    }

    @Override
    public void onStart()
    {
        // Each start rereads the player type, binds once using the START intent, and registers
        // each receiver only when its field is null. onStop nulls those fields, so every start and
        // stop pair registers and unregisters exactly once.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register for audio service broadcasts.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            // Register for SetRingtone broadcasts.
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            // Register for playlist manager broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71336.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The UI is synced immediately with whatever service is already bound; a fresh bind syncs
        // again in onServiceConnected.
        syncPlayerUi();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The content ad is loaded again into the same layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react here. An EXPANDED status from the manager triggers
        // another expansion, SAVED reloads with a one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71336_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The list position is saved here so restoreListPosition can return to it after a playlist
        // refresh or a restart.
        super.onPause();

        // Save the current scroll position of the list view.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, because the manager
        // saves after expanding.
        if (playlistExpandable && !Radio71336_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only bindRequested is set covers a bind that has not connected yet; both
        // flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are cleared so lookups happen fresh after restart. The blinker
        // and updater are stopped with the time left visible.
        trackTitleView = null;
        seekBar = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled so its listener does not post dialog work after the
        // activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from requestStoragePermission and map to ringtone,
        // notification and alarm. A cancelled request arrives with an empty results array and
        // counts as denied. The pending request is cleared afterwards for every code, including
        // codes passed to super.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The status text is saved so onCreate can put the same title or error back on screen.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        // Play hands the playlist to the service with its current index, or 0 without a playlist.
        // Previous and next go to the service when it plays this playlist; otherwise they move the
        // local current index and redraw. Shuffle toggles against the stored mode, and repeat
        // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(startIntent);

                    // Send an analytics event of an action (Play).
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71336");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggle between Sequenced and Shuffled playlist.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Toggle between All Tracks/One Track/No Tracks.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // The list position is saved before expanding so the refreshed list can scroll back to
            // the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                // Send an analytics event of an action (Refresh).
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71336");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so super.onOptionsItemSelected also
                // receives them after the mode changes.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String describe = "";
                // Share text comes from the service's now-playing text, skipping the no_track
                // marker, with the uri appended for remote items. Without a service track it falls
                // back to describeTrack for the current playlist item, and finally to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String volatileTrackTitle = audioService.getNowPlayingText();
                    if (volatileTrackTitle == null || volatileTrackTitle.length() <= 0
                            || volatileTrackTitle.equals(getString(R.string.no_track))) {
                        // Do not display the no-track marker in sharing.
                    } else {
                        describe = getString(R.string.listening_to, volatileTrackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (describe.length() > 0)
                            describe += " ";
                        describe += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    describe = describeTrack(playlist.getCurrentItem());
                }

                if (describe.length() == 0)
                    describe = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, describe);

                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // Apply color to activity-specific controls as well.
        if (toolbarColor != 0xFFFFFFFF) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int trackIndex)
    {
        // Negative indices, as for a row with no position, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        // Send an analytics event of an action (Play).
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71336");
    }
}
