/*
 * Shows a radio track list in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService. The list itself comes either from resource arrays or from the
 * Radio190594_PlaylistManager service, through a static last-playlist slot and local broadcasts.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters, so service broadcasts reach the views only between those two calls. The
 * playlist field is the shared state: isPlaybackActive compares it with the service's playlist,
 * and controls either go to the service or just move the local cursor. Per-track context menu
 * entries open a track info dialog, set ringtones after permission checks, share text and manage
 * cached downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click, track-click and context-menu listener. onCreate registers it on the play,
 * pause and stop buttons, and refreshList passes it to the TrackListAdapter it creates. Row taps
 * and long presses therefore come back to onTrackClick, onCreateTrackContextMenu and
 * onContextItemSelected.
 */
public class Radio190594 extends MivorioActivity implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {

    AudioItem trackInfoItem;
    /**
     * Set to true when the activity hands over state for a configuration change, and reset to
     * false on every pause.
     */
    private boolean configChanging;
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner when it finds this set, and the flag is saved across
     * recreation as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingPosition carry a ringtone
     * request across the permission dialog and the system write-settings screen; -1 in either
     * means nothing is pending. pendingType doubles as the permission request code, which is how
     * onRequestPermissionsResult maps the answer back to a ringtone type.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Keeps the refresh menu entry when true. It becomes true once the playlist is found to be
     * expandable; otherwise onCreateOptionsMenu removes the entry.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe an expandable playlist. It decides whether the
     * playlist goes through the manager service (load, expand, save in onStop, reload in
     * onRestart) or is built directly from resources.
     */
    private boolean playlistExpandable;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * True while dialog 2 is meant to be on screen; OK and cancel reset it. It controls both
     * whether onPrepareDialog fills the dialog and whether onSaveInstanceState saves its scroll
     * offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text. It is captured in onSaveInstanceState and re-applied
     * after the dialog lays out, and showTrackInfo resets it to 0 for a new lookup.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose lookup returned the empty StreamInfo, or an empty string
     * after a successful lookup. While a stream's URI equals this value, onPrepareDialog skips a
     * new lookup and shows the empty result at once. Declared volatile so a write made on one
     * thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Static, so every instance of this activity shares it; isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int swatchColor;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Tint for the playback buttons, title and time text, and the base for secondaryColor.
     * applyThemeColor replaces it whenever it resolves a color; that method is called at the end
     * of onCreate and again from onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Asks for playback of track 0 once both the service and the playlist are ready. This code
     * resets it to false in onCreate and after the request is consumed.
     */
    private boolean startPlaybackPending;
    /**
     * Marks a bindService call whose connection hasn't been torn down yet. It stops onStart from
     * binding twice and tells onStop that it must unbind.
     */
    private boolean bindingPending = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the track context
     * menu, and the matching cases in onContextItemSelected. The ringtone entry also requires a
     * cellular radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Puts the share action directly in the action bar with its own icon. When false,
     * onCreateOptionsMenu removes the share entry.
     */
    private boolean shareInActionBar = true;
    /**
     * Next visibility the blink runnable applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there.
     * showTrackInfo and the track-info error paths use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 when there is none. It is
     * consumed once, by onServiceConnected or by refreshList, whichever first finds both the
     * playlist and the service, and is then reset to -1. For example, an extra of 2 makes the
     * first ready path handle track 2.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Connection to the audio service. On connect it unwraps the service, redraws the playback
     * state, reconciles the activity's playlist with the service's and fires any pending
     * auto-play. On disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. get() unwraps it, and the cast
            // requires the bound service to be an AudioService.
            ServiceBinder binding = (ServiceBinder)service;
            audioService = (AudioService)binding.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist checks below, so the title, time and buttons reflect the
            // service as it is at connect time. syncPlaybackState does nothing unless the service
            // already plays this activity's playlist.
            syncPlaybackState();

            // onStop stops the blink timer, so a reconnect while paused restarts it here to keep
            // the elapsed time flashing.
            if (audioService != null && isPlaybackActive()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without tracks gets this playlist but is told not to auto-start, so
                // binding alone doesn't begin playback.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        ((TrackListAdapter)adapter).setPlaylist(
                                audioServicePlaylist);
                    }
                }

                // A pending auto-play takes priority over startPlaybackPending. Both are cleared
                // here so refreshList won't start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private TrackInfoTask cacheLoader;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection to the cache service. On connect it records the service and marks it bound; on
     * disconnect it clears cacheBound and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binding = (ServiceBinder)service;
            cacheService = (AudioCacheService)binding.serviceRef.get();
            cacheBound = true;

            // The current cache file is set before the activity-specific file is passed to
            // requestMergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio190594_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Holds -1 until onCreate resolves the theme through AppUtils. The id is passed to
     * AppUtils.getAppName for the share fallback text.
     */
    int themeId = -1;
    private PlaylistManagerReceiver playlistReceiver;
    // Toggles the elapsed time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setTimeText, so ticks before that lookup do nothing.
            // Each tick applies blinkVisible and then flips it, so the text alternates between
            // visible and invisible. The state-change handlers that stop the timer also set the
            // view VISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    /**
     * Polls the service once a second while it is playing, and writes the position to the seek bar
     * (when one is known) and to the time text. It reposts itself on whichever view exists. A
     * position of -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Reposting only while playing ends the loop on pause or stop;
                    // syncPlaybackState restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private AudioService audioService;
    /**
     * Background pass that reconciles the cache service's per-item flags and states with the files
     * on storage and with what the audio service is playing. It returns whether anything changed.
     * The activity field must be set before execute, because doInBackground reads the playlist and
     * both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio190594 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set after every setDownloaded or setStatus call below; onPostExecute redraws the
            // list only when it is true.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                AudioItem currentItem;
                // When storage can't be read, no file is checked, external stays false, and a
                // downloaded item is treated as absent and reset.
                boolean qualifyExternally = NetworkState.isStorageReadable();
                // Queued downloads are started only while a network connection is up.
                boolean autoDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    Playlist audioServicePlaylist =
                            activity.audioService.getPlaylist();
                    // For any other playlist, the placeholder from AudioItem.empty() is used as
                    // the current item. The isActivePlaylist checks below also keep that
                    // playlist's items from being marked as playing.
                    boolean isActivePlaylist =
                            activity.playlist.isSameAs(audioServicePlaylist);
                    if (isActivePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // Checking isCancelled on every pass lets onStop's cancel(true) end the loop
                    // early.
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Two repairs happen here. An item flagged as downloaded whose file is
                        // gone loses the flag. An item in state DOWNLOADED without the flag gets
                        // the flag if its file exists, or drops back to NONE if it doesn't. For
                        // example, a flagged item whose cache file name is empty is unflagged.
                        if (activity.cacheService.isDownloaded(filename)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(filename);
                            if (cacheItem.downloaded) {
                                boolean external = false;
                                if (qualifyExternally) {
                                    // A file counts as present when the cache item has a non-empty
                                    // file name and the path the cache service builds for that
                                    // name exists.
                                    if (activity.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            ! new File(activity.cacheService
                                                    .getFilePath(
                                                    cacheItem.fileName)).exists()) {
                                        external = false;
                                    }
                                    else {
                                        external = true;
                                    }
                                }

                                if (! external) {
                                    activity.cacheService.setDownloaded(
                                            filename, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean external = false;
                                    if (qualifyExternally) {
                                        if (activity.cacheService == null ||
                                                cacheItem.fileName == null ||
                                                cacheItem.fileName.length() == 0 ||
                                                ! new File(activity.cacheService
                                                        .getFilePath(
                                                        cacheItem.fileName)).exists()) {
                                            external = false;
                                        }
                                        else {
                                            external = true;
                                        }
                                    }

                                    if (external) {
                                        activity.cacheService.setDownloaded(
                                                filename, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                                filename,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With a network, a QUEUED item is downloaded if it is downloadable
                            // and not a live stream. Otherwise, a PLAYING or STREAMING state left
                            // on an item that isn't the service's current track becomes STOPPED.
                            if (autoDownload &&
                                    status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(
                                            item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING ||
                                    status ==
                                            CacheItem.CacheState.STREAMING) &&
                                    (! isActivePlaylist || ! isCurrent)) {
                                activity.cacheService.setStatus(filename,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Runs for the current track whether or not it is downloaded. The track is
                        // marked STREAMING or PLAYING while the service plays, PAUSED while it is
                        // paused, and left alone when it is stopped.
                        if (isActivePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(filename,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(filename,
                                            CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(filename,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file repairs run; playback states and
                    // queued downloads are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String filename = item.uri;
                        if (activity.cacheService.isDownloaded(filename)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(filename);
                            if (cacheItem.downloaded) {
                                boolean external = false;
                                if (qualifyExternally) {
                                    if (activity.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            ! new File(activity.cacheService
                                                    .getFilePath(
                                                    cacheItem.fileName)).exists()) {
                                        external = false;
                                    }
                                    else {
                                        external = true;
                                    }
                                }

                                if (! external) {
                                    activity.cacheService.setDownloaded(
                                            filename, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean external = false;
                                    if (qualifyExternally) {
                                        if (activity.cacheService == null ||
                                                cacheItem.fileName == null ||
                                                cacheItem.fileName.length() == 0 ||
                                                ! new File(activity.cacheService
                                                        .getFilePath(
                                                        cacheItem.fileName)).exists()) {
                                            external = false;
                                        }
                                        else {
                                            external = true;
                                        }
                                    }

                                    if (external) {
                                        activity.cacheService.setDownloaded(
                                                filename, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(
                                                filename,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter is redrawn here rather than in
            // doInBackground.
            boolean changed = (Boolean)result;
            if (! isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Nothing is undone on cancel: state changes already made stay in the cache service. The
         * list isn't redrawn, because AsyncTask calls this method instead of onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;
    /**
     * Builds share text from the title, album, year and artist. With a title, the fields that are
     * present follow it in parentheses, separated by commas: title Song, album Blue, year 1999 and
     * artist Ann give Song (Blue, 1999, Ann), and without the album Song (1999, Ann). A remote
     * item gets its URI appended after a space. Without a title, the URI alone is used, whether
     * the item is remote or not.
     */
    private String describeTrack(AudioItem trackData) {
        // Stays empty for a null item, or for one with neither a title nor a URI, which makes the
        // method return an empty string.
        String result = "";
        if (trackData != null) {
            String trackName = trackData.title;
            if (trackName != null && trackName.length() > 0) {
                String album = trackData.album;
                String year = trackData.year;
                String mediaLabel = trackData.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasMediaLabel = (mediaLabel != null && mediaLabel.length() > 0);
                if (hasAlbum || hasYear || hasMediaLabel) {
                    result = trackName + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                        if (hasMediaLabel) {
                            result += ", " + mediaLabel;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                        if (hasMediaLabel) {
                            result += ", " + mediaLabel;
                        }
                    }
                    else if (hasMediaLabel) {
                        result += mediaLabel;
                    }

                    result += ")";
                }
                else {
                    result = trackName;
                }

                if (trackData.isRemote()) {
                    if (result.length() > 0) {
                        result += ' ';
                    }
                    result += trackData.uri;
                }
            }
            else {
                if (trackData.uri != null &&
                        trackData.uri.length() > 0) {
                    result = trackData.uri;
                }
            }
        }

        // Wrapped in listening_to, or empty when the track gives nothing to describe.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Second stage of setting a sound, which needs WRITE_EXTERNAL_STORAGE. When the permission is
     * granted, it dispatches at once on contentType (1 ringtone, 2 notification, 3 alarm) and
     * clears the pending request. When it isn't, it requests the permission with contentType as
     * the request code, first showing an explanation dialog if the platform says a rationale
     * should be shown.
     */
    private void setRingtoneWithPermission(int contentType, int position) {
        // Stored before any dialog opens, so the callbacks and onRequestPermissionsResult know
        // which track and type to set.
        pendingType = contentType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener ocl =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                            int which) {
                        // showConfirmDialog routes both buttons to this listener, so which tells
                        // OK from Cancel. Only OK goes on to the permission request; every other
                        // answer drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingType as the request code, the same value contentType
                                // had when the dialog opened.
                                ActivityCompat.requestPermissions(
                                        Radio190594.this,
                                        new String[] {Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                // Back or a touch outside cancels the dialog without pressing a button, so the
                // pending request is dropped here too.
                DialogInterface.OnCancelListener occl =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        ocl, occl);
            }
            else {
                // No explanation is needed, so the request goes out directly. The answer arrives
                // in onRequestPermissionsResult under code 1, 2 or 3.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        contentType);
            }
        }
        else {
            // Maps the menu type to the RingtoneManager constant. Any other value sets nothing but
            // still clears the pending request below.
            switch (contentType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * True only when external storage is mounted read-write, which setRingtone requires before it
     * starts.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing maxAge in milliseconds.
     * onCreate passes 0 while a track info dialog is being restored and one day otherwise;
     * onRestart passes one day. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts registered in onStart.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.action.LOAD",
                null, this, Radio190594_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190594_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a lookup result into dialog 2. It clears the task and the item at once, so a state
     * save after this point won't restart the lookup. It posts the rest to uiHandler, so the
     * dialog work runs on the main thread whichever path called it.
     */
    private void showTrackInfo(final AudioItem audioItem,
            final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity. With that no-data result, only
                    // the item title is shown and the stream section stays empty.
                    boolean haveStream =
                            (streamInfo != null &&
                                    streamInfo != StreamInfo.empty());
                    String sep = System.getProperty("line.separator");
                    if (haveStream) {
                        String songTitle = streamInfo.getSongTitle();
                        // A song title from the stream goes under the item title after a blank
                        // line: item title, separator, separator, song title.
                        if (songTitle.length() > 0) {
                            trackInfoTitle =
                                    audioItem.title + sep + sep + songTitle;
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        String status;
                        // The stream section has five lines: the status (online when status is
                        // non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate. They are joined with the system line separator.
                        if (streamInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        String listeners = getString(
                                R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + sep;
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                        + sep;
                        String maxListeners = getString(
                                R.string.metadata_max_listeners, streamInfo.maxListeners)
                                        + sep;
                        String bitRate = getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                        trackInfoShoutcast = status + sep + listeners +
                                peakListeners + maxListeners + bitRate;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, stream details and item description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and calls onPrepareDialog every
                    // time, which copies these fields into the views.
                    showDialog(2);

                    // The analytics label depends on lastBadHtml, which the live-stream listener
                    // sets before calling here. An empty lookup stores the URI, so
                    // differsFromLastBad returns false and the Invalid label is sent.
                    String title = "Invalid 7.html";
                    if (differsFromLastBad(audioItem.uri)) {
                        title = "Valid 7.html";
                    }
                    Analytics.trackEvent("Radio",
                            "Show Track Info", title);
                }
            });
        }
    }

    /**
     * Returns false for a null URL. Otherwise it returns true unless the URL equals lastBadHtml,
     * so a stream with URI u is skipped only while lastBadHtml is u.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * can be the same instance. It then stores the mode's name under PLAYLIST_MODE, the key
     * getPlaylistOrder reads first. A toast appears only for a non-empty message: the options menu
     * passes null, and the shuffle indicator passes text.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for the repeat mode: the service through its setter, the local playlist field,
     * then the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share okListener, so that listener must switch on the which value. The cancel
     * listener covers dismissal by back or by a touch outside.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * playing is forced to false unless the service plays this activity's playlist, so playback
     * from another screen shows the play button here. When both views exist, exactly one of play
     * and pause is visible; both are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlaybackActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when canWriteSettings is false. It explains the request, then opens the system
     * write-settings screen for this package with request code 50. onActivityResult checks the
     * permission again and continues with setRingtoneWithPermission, using the pending values
     * stored here.
     */
    private void setRingtoneWithPermissionRequest(int contentType,
            int position) {
        pendingType = contentType;
        pendingPosition = position;
        DialogInterface.OnClickListener ocl =
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's package, so the settings screen opens
                        // on this app's entry.
                        intent.setData(Uri.parse(
                                "package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener occl =
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                ocl, occl);
    }

    /**
     * One Toast is created and reused, so later messages replace the text of the same toast
     * instead of queueing new ones. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An overrideColor of -1 means the primary color is derived from the toolbar theme; if that
     * theme attribute is absent, primaryColor keeps its previous value. The secondary color is
     * derived from the primary when a toolbar theme exists. Play, pause and stop are tinted with
     * SRC_IN, which keeps their shape and replaces their color, and the title and time texts take
     * the primary color.
     */
    private void applyThemeColor(int overrideColor) {
        int foregroundColor = overrideColor;
        if (overrideColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (styleId != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, styleId));
                primaryColor = foregroundColor;
            }
        }
        else {
            primaryColor = overrideColor;
        }

        // Falls back to the primary color when no toolbar theme is found.
        secondaryColor = primaryColor;

        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Names the sound type for error toasts. A value other than the three RingtoneManager
     * constants throws IllegalArgumentException; every caller in this class passes one of those
     * three.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Mirrors the audio service's local broadcasts into the views. Nothing is done unless the
     * service plays this activity's playlist, so playback started elsewhere leaves this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String status =
                        intent.getStringExtra(
                                "com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name, because valueOf throws
                // for a null or unknown value.
                AudioService.PlaybackState playerState =
                        AudioService.PlaybackState.valueOf(status);
                switch(playerState) {
                    // Preparing shows the pause button early and resets the time to 0:00 with the
                    // blink stopped, so a new track doesn't start with a hidden time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up here if it isn't cached, because onStop drops the
                    // cached one.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title, unless the title is the no-track
                        // text, which is left in place.
                        if (statusText != null &&
                                ! statusText.equals(getString(
                                        R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // syncPlaybackState restarts the once-a-second progress loop, which stopped
                    // reposting when playback paused or stopped.
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the time text flashing through the blink timer until the next
                    // state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so each handled state change redraws the
                // whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent; the time text is updated with or
                // without a seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message. A real text that arrives while the
                // service is stopped, and while a title other than no-track is shown, is blanked
                // instead, so a stopped player keeps an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(
                        getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if (! "com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch: TRACK_CHANGED is registered in
                // onStart but causes no action here. A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is stored even when the view isn't found yet. It is saved in onSaveInstanceState
     * and reapplied in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(
                    R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the position is valid, the item
     * isn't a live stream, and, for the ringtone type, the device has a cellular radio. The first
     * failure shows a long toast and returns. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(final int position, final int type) {
        if (! isStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            String message = getString(
                    R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                String typeName = getRingtoneTypeName(type);
                String message = getString(R.string.unable_to_set_live_stream,
                        typeName);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            // A device whose phone type is NONE can still set notification and alarm sounds, but
            // not a ringtone.
            if (! hasCellularRadio() &&
                    type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily and ignores the text when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Pulls the current state from the service into the views, and does nothing unless the service
     * plays this playlist. With a track, it sets the title (when the title view isn't cached yet)
     * and the elapsed time, and restarts the progress loop while playing. Without a track, the
     * time reads 0:00. The buttons follow isPlaying either way.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // A cached title view means the title is already current. onStop and playTrack
                // drop the cache to force a refresh here.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progress loop when this runs
                    // repeatedly, as it does on connect, on start and on every Playing broadcast.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the local cursor to index. If the adapter has an item there and the service exists, it
     * hands the service this playlist without auto-start and sends the play action with
     * TRACK_INDEX. If the service isn't bound yet, it binds with the same intent; otherwise the
     * views are synced right away.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so refreshList must already have set one; with no
        // adapter or item, only the local cursor moves.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (AudioItem)(adapter != null ?
                ((TrackListAdapter)adapter).getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next syncPlaybackState reload the title for
            // the new track.
            trackTitleView = null;
            if (! serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Lowercases the type name, giving radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards. A template playlist is put through setLastPlaylist before the service starts: it
     * holds the name, the source, the stored shuffle order, repeat OFF and this class as owner.
     * The receiver later reads the same slot with getLastPlaylist. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio190594_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio190594/radio_playlist_103";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistOrder();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio190594_PlaylistManager.setLastPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190594_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190594_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190594_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190594_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190594_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * On the first call it creates the adapter; later calls swap the playlist into the existing
     * one. It then restores the saved scroll and settles any pending playback if the service is
     * connected. It returns at once if there is no RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity is passed as the context and as both adapter listener types; rows use
            // the radio row layout.
            adapter = new TrackListAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio190594);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((TrackListAdapter)adapter).setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        // A pending start plays only when the service is stopped, or paused on another playlist,
        // so music already playing isn't interrupted. For example, autoPlayTrack 3 with the
        // service playing plays nothing but still clears the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPlaybackPending) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistMatch)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys written by
     * setPlaylistOrder and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the order used when a playlist is built or reloaded: the stored order, else the
     * current playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws for a stored string that isn't a ShuffleMode name. setPlaylistOrder
        // writes name(), which valueOf always parses.
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Reads listIndex, default 0, from this activity's own preferences (getPreferences);
     * saveListState writes that key.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible. With a
     * playlist, it also stores the playback state name and the current index. It runs on pause and
     * before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used by the broadcast handler, syncPlaybackState, the buttons and prev/next. It returns
     * false when the service isn't connected, when there is no playlist, or when the service holds
     * a different playlist.
     */
    private boolean isPlaybackActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that the method returns true and no
     * settings screen is involved.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null TelephonyManager counts as having a radio; otherwise any phone type except NONE does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager mgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null ||
                mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it remembers the
     * request in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Collapses the refresh action view if present and clears any pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    // Hands the new playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the playlist field before calling, so this compares the service's
                // playlist with the new one. When they already match, only the playback state is
                // copied. When they don't, a service playing an unrelated playlist is left alone,
                // and one holding the same playlist gets its current track located in the new
                // list.
                if (! audioServicePlaylist.matches(playlist)) {
                    if (! audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the service's playlist holds the current
                    // item at that index. Otherwise the current item is searched for in the new
                    // list, first as an item and then by URI. For example, with index -1 and a
                    // current item whose URI sits at position 2 in the new list, the result is 2.
                    // An index that stays invalid leaves the new list's cursor unchanged.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(
                            audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem cursor = audioService.getCurrentItem();
                        if (cursor != null) {
                            index = newPlaylist.indexOf(cursor);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(cursor.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list, then installs that list
                // with player type 3, whether or not the service had a playlist before.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the manager service's outcome broadcasts. A loaded or expanded playlist replaces
     * the activity's playlist, a failed load triggers an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds the old one, and in that case the service follows the new list
                // even if syncServicePlaylist returned early.
                boolean playlistMatch = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Repeat resets to OFF in this branch, while the shuffle order comes from the
                // stored value.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist playlistFromService =
                        Radio190594_PlaylistManager.getLastPlaylist();
                // A null slot leaves the current playlist and UI as they are.
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is saved back at once through savePlaylist.
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackState();

                    // Same paused-blink restart as in onServiceConnected, because the new list can
                    // make this screen the active one.
                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to an expansion from the resource arrays, which
                // also starts the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED takes the same steps as a load but doesn't save, because
                // expandPlaylist already asks for SAVE_AFTER_EXPANDING.
                boolean playlistMatch = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist playlistFromService =
                        Radio190594_PlaylistManager.getLastPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            }
            else if (! "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action) &&
                    "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // Only the ERROR action gets here, since the first test skips PLAYLIST_SAVED. The
                // STATUS extra must be a PlaylistStatus name. ERROR_EXPANDING stops the spinner;
                // other statuses are ignored.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stores the current playlist in the manager's static slot, then asks the service to save it
     * to the same JSON file that load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.action.SAVE",
                null, this, Radio190594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190594_playlist.json");
        Radio190594_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190594_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Negative positions are ignored. A tap plays the track through playTrack and logs a Play
     * event.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio190594");
    }

    /**
     * Dispatches the control bar. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop just send their action. Prev and next go to
     * the service only when it plays this playlist. Otherwise they move the local cursor and
     * redraw the list without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", pos);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio190594");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this,
                        audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this,
                        audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states based on the stored order rather than the
            // playlist field, and shows a toast.
            Playlist.ShuffleMode order = getPlaylistOrder();
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // playlist's mode, or from OFF when there is no playlist.
            Playlist.RepeatMode repeatMode =
                    (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each entry uses the track position as its item id and the action as its group id: 6 track
     * info (added only when the item exists), 1 ringtone (also needs a cellular radio), 2
     * notification, 3 alarm, 4 share. An invalid position or an absent playlist yields an empty
     * menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1,
                        position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        position, 0, R.string
                        .audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 can't be a track position, so the item goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The menu group id selects the action, the item id is the track position.
        switch (item.getGroupId()) {
            // Download without playing. The download runs directly on the bound cache service, or
            // through a DOWNLOAD intent with AUTOPLAY false when the service isn't bound. Live
            // streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            ! audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached file, either directly on the bound service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    if (cacheService == null) {
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                    else {
                        cacheService.deleteFile(audioItem.uri);
                    }
                }
                break;

            // Download, then play. It builds a PLAY PendingIntent for the audio service carrying
            // the position, player type, playlist id, manager action prefix, title, and a nested
            // PendingIntent that reloads the playlist file, then passes it to the download. Each
            // PendingIntent takes a fresh code from RequestCodes.next(), because PendingIntents
            // that share a request code and differ only in extras are treated as the same one.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || ! audioItem.isDownloadable() ||
                            audioItem.type.isLiveStream()) {
                        break;
                    }

                    int requestCode = RequestCodes.next();
                    // Local copy of the field, which shadows it for the rest of this case.
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;
                    Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio190594_PlaylistManager.getActionPrefix());
                    if (title != null && ! title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio190594_PlaylistManager.buildLoadIntent(this,
                            "Radio190594_playlist.json");
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    // Without a PendingIntent, nothing is downloaded and an error toast is shown.
                    if (playIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, playIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                    }

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio190594");
                }
                break;

            // Resets a track's saved progress to 0. If the track is the current one of the playing
            // playlist, playback is stopped first. The list redraws when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean redraw = false;
                    Playlist audioServicePlaylist =
                            audioService.getPlaylist();
                    boolean isActivePlaylist =
                            playlist.isSameAs(audioServicePlaylist);
                    if (isActivePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            String itemKey =
                                    playlist.getUri(position);
                            cacheService.setProgress(itemKey, 0);
                        }

                        redraw = true;
                    }
                    else if (cacheService != null) {
                        String itemKey =
                                playlist.getUri(position);
                        cacheService.setProgress(itemKey, 0);
                        redraw = true;
                    }

                    if (redraw) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // The sound-setting entries check the write-settings permission first (API 23 and up),
            // then the storage permission. Each entry does nothing while its feature flag is off.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        setRingtoneWithPermissionRequest(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        setRingtoneWithPermissionRequest(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        setRingtoneWithPermissionRequest(3, position);
                    }
                }
                break;

            // Shares describeTrack's text, or listening_to with the app name when that text is
            // empty. A null item or an absent playlist shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; its onPrepareDialog starts the
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 14 and 15 both start the track and log a Play event.
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio190594");
                break;

            // Pause (16) and stop (17) act only on the current track of the playlist the service
            // is playing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their guard made them do nothing.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the controls, the list and the saved dialog state, then decides how to get the
     * playlist: from the manager service when it is expandable, built directly from resources when
     * it isn't, or by waiting when the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190594_activity_title);

        // Replaces the controls placeholder with the radio controls layout. With NO_ID as the
        // inflated id, the inflated root keeps its own id; the stub is hidden if inflation returns
        // null.
        View v = findViewById(R.id.music_controls);
        if (v != null) {
            ViewStub viewStub = (ViewStub)v;
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Adapter changes don't resize the RecyclerView itself, so it can skip relaying out its
        // own bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean showTrackInfo = false;

        // The platform restores managed dialogs, so the fields they read are restored here first.
        // Dialog 2 rebuilds from the trackInfo fields, and dialog 3 restarts its lookup from
        // trackInfoItem in onPrepareDialog.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra counts only on a fresh start, so a rotation doesn't start the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // If the manager isn't loading, an expandable list is loaded with a maximum age of 0 when
        // a track info dialog is being restored, and one day otherwise. A fixed list is built at
        // once from the four resource arrays and shown.
        if (! Radio190594_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio190594_track_types,
                            R.array.Radio190594_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0L;
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Radio190594/radio_playlist_103";
                Playlist.PlaylistBuilder tracks = pb.fromResources(this, R.array.Radio190594_track_files,
                        R.array.Radio190594_track_titles,
                        R.array.Radio190594_track_descriptions,
                        R.array.Radio190594_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // While a load runs, the flags are recomputed only on a fresh start, since otherwise
            // they come from the saved state. The spinner is started if the manager is expanding.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                        R.array.Radio190594_track_types,
                                R.array.Radio190594_track_files);
            }
            if (Radio190594_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 derives the colors from the toolbar theme; onToolbarSwatchReady applies them
        // again later.
        applyThemeColor(-1);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is loading.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing with OK or cancel clears showingTrackInfo, so
                            // onPrepareDialog stops refilling the dialog and its scroll is no
                            // longer saved.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog(3) builds a new one and starts a fresh lookup. With no
                // task running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * The share entry is forced into the action bar when shareInActionBar is set. The refresh
     * entry is kept only when refreshNeeded is true, and its item is stored so the spinner can
     * expand it; a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running info lookup and drops references; the service was already unbound in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set result stop here. Unhandled ones, including the two shuffle entries, also go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This entry shows the no_current_track toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll is saved before expanding, so restoreScrollPosition in refreshList
                // returns to it when the new list arrives.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio190594");
                Analytics.trackEvent("Radio", "Refresh", null);
                result = true;
                break;

            // Repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistOrder(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistOrder(mode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.share:
                // Share text uses the service's track whenever the service has one, even if it
                // comes from another playlist. That text is the now-playing text, unless it is the
                // no-track text, plus the URI for a remote item. Otherwise the text describes the
                // local current track, and it falls back to listening_to with the app name.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (! title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += ' ';
                            }
                            shareText += currentItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;

            default:
                break;
        }

        if (! result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll and cursor on every pause so restoreScrollPosition can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            // Copies the stored fields into dialog 2. A section with an empty value hides its
            // heading, divider and text, and an empty title shows track_has_no_title.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(R.string.track_has_no_title);
                        }
                    }

                    View artistHeading =
                            trackInfoView.findViewById(
                                    R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView
                                    scroll = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after the dialog lays out the
                                // description; scrolling earlier has no content height to move
                                // within.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(
                                                0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the info lookup for trackInfoItem. Live streams use ShoutcastInfoTask unless
            // the URI is the last one that failed, in which case empty info is shown at once.
            // Asset items read a file descriptor from assets, prefixed with the playlist folder,
            // and other items use StreamInfoTask.
            case 3:
                final AudioItem currentItem = trackInfoItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (differsFromLastBad(currentItem.uri)) {
                            trackInfoItem = currentItem;
                            TrackInfoTask.Listener listener =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public final void onTrackInfo(StreamInfo streamInfo) {
                                            if (streamInfo == StreamInfo.empty()) {
                                                // An empty result records this URI so the next
                                                // request skips the lookup; a non-empty result
                                                // resets the record.
                                                lastBadHtml = currentItem.uri;
                                            }
                                            else {
                                                lastBadHtml = "";
                                            }
                                            showTrackInfo(currentItem, streamInfo);
                                        }
                                    };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                        else {
                            showTrackInfo(currentItem, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = currentItem;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public final void onTrackInfo(StreamInfo streamInfo) {
                                        showTrackInfo(currentItem, streamInfo);
                                    }
                                };

                        if (currentItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = currentItem.uri;
                                // With folder music and URI a.mp3, the asset opened is
                                // music/a.mp3; a null or empty folder uses the URI as is.
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && ! "".equals(audioFolder)) {
                                    filename = audioFolder + "/" +
                                            filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e) {
                                // An unreadable asset still closes the progress dialog, because
                                // showTrackInfo is posted with the empty info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(currentItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, the dialog is removed in a post, which runs after
                    // this preparation returns, and the error is logged.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    String title = "Error (AudioItem null)";
                    Analytics.trackEvent("Radio",
                        "Show Track Info", title);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the pendingType values used for the storage permission request. A grant
     * sets the matching sound for pendingPosition; for example, code 2 granted with position 5
     * calls setRingtone(5, TYPE_NOTIFICATION). The pending request is cleared afterwards in every
     * case, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Request 50 comes from the write-settings screen. resultCode isn't consulted;
     * canWriteSettings is checked instead. If the permission is granted, the flow continues to the
     * storage check with the stored values; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When a stopped activity comes back, an expandable list is refreshed according to the
     * manager's last status. EXPANDED re-expands, SAVED reloads with a one-day maximum age, and
     * other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio190594_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is under way; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves what onCreate reads back, under the same keys. The scroll offset is read from the live
     * view only while dialog 2 is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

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
        outState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        outState.putBoolean("NeedRefreshAction",
                refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with the START action and player type 3. bindingPending guards
     * the bind, so a connection still in progress isn't doubled. It then registers the three local
     * receivers and syncs the views.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound) {
            if (! bindingPending) {
                bindingPending = true;
                Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev396765.app385832.Radio190594.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds, unregisters the receivers and stops the timers. The cached title view and seek bar
     * are dropped, so the next start looks them up again and reloads the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean found = Radio190594_PlaylistManager.isSaving(this);
            if (! found) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink and the progress updates restart when the service connects again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a spinner request doesn't survive the stop.
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatchRgb of -1 means no swatch, and the controls background stays as it is. defaultRgb
     * goes to applyThemeColor, where -1 again means the color is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int defaultRgb) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(defaultRgb);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Candidate parent activities come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks through the shared static checker, passing the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
