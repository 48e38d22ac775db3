/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback of it through a bound
 * AudioService, with AudioCacheService used for downloads and cached progress. The playlist is
 * either built at once from resource arrays or loaded and expanded in the background by
 * Radio71340_PlaylistManager. The manager reports back through local broadcasts, and
 * PlaylistManagerReceiver then swaps the playlist, rebinds the adapter and hands the playlist to
 * the service. Playback broadcasts go to AudioServiceReceiver, which updates the title, elapsed
 * time, seek bar, play/pause buttons and a blink timer used while paused. Row context menus cover
 * ringtones (behind write-settings and storage permission steps), sharing, track-info dialogs fed
 * by background tasks, and cache actions. The service binding and all receivers are set up in
 * onStart and released in onStop, so no broadcast reaches these views after onStop.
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

public class Radio71340 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Managed dialog ids: onCreateDialog builds each dialog the first time it is shown, and
     * onPrepareDialog runs again on every showDialog call to refill it or start the info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone action that was waiting for that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean debugMode = true;

    /**
     * Static, so every instance of the activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColor
     * replaces it from the toolbar theme or from the colour passed in, and derives accentColor
     * from it.
     */
    private int activeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Stays -1 until onCreate resolves it with AppUtils.getThemeId; the share paths pass it to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeId = -1;
    /**
     * Set only by onToolbarSwatchReady when a real swatch arrives, and then painted onto the
     * music_controls container.
     */
    private int swatchColor;

    /**
     * The list shown by the adapter. After binding it may be replaced by the service's own
     * instance when both describe the same playlist, so index and state changes are shared with
     * playback.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cleared in cacheConnection's disconnect callback; the track-info fetches themselves are
     * tracked through infoLoader.
     */
    private TrackInfoTask infoTask;
    /**
     * Cancelled and cleared in onStop. doInBackground reads its activity field, so that field has
     * to be set before execute.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Which ringtone action waits for a permission (1 ringtone, 2 notification, 3 alarm) and on
     * which playlist row. -1 means nothing is pending. Both values are reset after every grant,
     * denial or cancel.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    private Toast toast = null;
    /**
     * serviceStarting is set before bindService, so onStop unbinds even if onServiceConnected has
     * not run yet, and onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * Context menu entries for the ringtone, notification, alarm and share groups are added in
     * onCreateTrackContextMenu, and handled in onContextItemSelected, only while the matching flag
     * is true.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the blink; the blinker's runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. showTrackInfo posts through it, so
     * dialog work runs there even when a task listener calls in from elsewhere.
     */
    private final Handler uiHandler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView elapsedView;

    /**
     * Root of the inflated track-info layout. onPrepareDialog fills its children and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. It is saved across recreation, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description view. onSaveInstanceState saves it, and onPrepareDialog
     * restores it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null only between a track-info request and
     * showTrackInfo or a cancel; it is saved so a recreated activity forces a refresh.
     */
    AudioItem pendingItem;
    TrackInfoTask infoLoader;
    /**
     * A track uri that isNewTrackHtml rejects. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed;
     * start/stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
     * it once the item is available.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh action stays in the menu; it follows playlistExpandable when the
     * playlist comes from the manager.
     */
    private boolean refreshAvailable;
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both playlist and service are ready. onServiceConnected and
     * setupList each check it and clear it after use.
     */
    private boolean playOnLoad;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;

    /**
     * Set when the activity hands over its non-configuration instance during a configuration
     * change.
     */
    private boolean retainingConfig;
    /**
     * Display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * onServiceConnected or setupList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private TextView titleView;
    /**
     * Last text put in the title view. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Each tick toggles the elapsed-time view between visible and invisible, which makes the time
     * blink. It is started when playback pauses and stopped on the other states, and the view is
     * then forced VISIBLE so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (elapsedView != null) {
                elapsedView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the "listening to" text for one item. For example, title "Song", artist "Band" and
     * year "1999" give "Song (Band, 1999)". A linked item then gets " " and its uri appended. With
     * no title, the uri alone is used. A non-empty result is passed through the listening_to
     * format; otherwise, as for a null item, the result is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only the fields that are present go into the parentheses, in artist, album, year
                // order. Title "Song" with only album "Live" gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is added even when parentheses were added, so "Song (Band)" for a remote
                // item becomes "Song (Band) " followed by its uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Returning "" rather than a formatted empty string lets the share paths test length() and
        // fall back to the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Stores the request code and row first, because the rationale dialog and
     * onRequestPermissionsResult read them later rather than taking parameters. Request codes 1, 2
     * and 3 map to ringtone types 1, 2 and 4, the same mapping used by onRequestPermissionsResult
     * and getRingtoneTypeName.
     */
    private void saveWithPermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the user confirms first. OK then requests the
            // permission with the stored code, and Cancel or dismissal clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71340.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which takes the row from
                // permissionItemId because the request carries only the code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the action runs now. For example, request code 3 for
            // row 5 calls setRingtone(5, 4).
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, 1);
                    break;
                case 2:
                    setRingtone(itemId, 2);
                    break;
                case 3:
                    setRingtone(itemId, 4);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Receives the bound AudioService and reconciles it with this activity's playlist. The service
     * comes from the binder's weak-style serviceRef, so audioService can still be null here, and
     * every step below checks for that.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons before anything else, so a reconnect shows the
            // current playback at once.
            updateProgressUi();
            if (audioService != null) {
                // Restarts the blink when the service is already paused on this playlist, since
                // onStop stopped the blinker.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, adopts this list. If it already
                    // holds the same playlist, the activity takes the service's instance instead
                    // and rebinds the adapter, so row highlighting follows playback. A service
                    // busy with another playlist is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Pending autoplay runs here when the service binds after the playlist is
                    // ready. An explicit track wins over playOnLoad, and both are cleared so
                    // setupList does not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnLoad = false;
                    } else if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps pointing at the old instance until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service binds, it is pointed at the file "audio_cache.dat" and asked to merge
     * in and delete this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71340_cache.dat");
        }

        // Dropping the cache service also clears infoTask; cacheService itself keeps its last
        // value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and with what the audio service is doing. It returns a Boolean telling whether
     * any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71340 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs only when both a playlist and a cache service exist; otherwise the result is false
         * and nothing is redrawn.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The first flag holds NetworkState.isStorageReadable(). When it is false no file
                // check runs, so every item marked downloaded is un-marked below. The second flag
                // decides whether queued downloads may start.
                final boolean wifiAvailable = NetworkState.isStorageReadable();
                final boolean cacheableNetwork = NetworkState.isConnected();
                // With an audio service, playback states are reconciled as well. Without one, only
                // the download markers in the else branch are checked.
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands as the
                    // current item, and the stale-state check below stops any item here still
                    // marked as playing.
                    final AudioItem currentAudioItem =
                            playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = activity.playlist.size();
                    for (int index = 0; index < nTracks; index++) {
                        // Checked once per item, so cancel(true) from onStop ends the pass between
                        // items without leaving one half-updated.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentAudioItem);
                            // Items the cache service does not report as downloaded skip the
                            // reconciliation, but can still get a playback state further down.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // File is marked as downloaded, check to make sure it really is
                                    boolean downloaded = false;
                                    if (wifiAvailable) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            downloaded = new File(filePath).exists();
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // The item's state says DOWNLOADED but its flag is not set;
                                    // whether the file exists decides between setting the flag and
                                    // resetting the state to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = false;
                                        if (wifiAvailable) {
                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                                downloaded = new File(filePath).exists();
                                            }
                                        }
                                        if (downloaded) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item is started only on a connected network, and only
                                // if it is downloadable and not a live stream; a queued live
                                // stream stays queued.
                                if (cacheableNetwork && status == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download if the item can be downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // the service is playing from this playlist is left over from
                                    // earlier playback, so it is set to STOPPED.
                                    if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                        if (!playingThisPlaylist || !isCurrentItem) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item gets its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Either case counts as a
                            // change, so each pass during playback redraws the list.
                            if (playingThisPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Same download-marker checks as above; without a service no playback states
                    // are touched.
                    int nTracks = activity.playlist.size();
                    for (int index = 0; index < nTracks; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // File is marked as downloaded, check to make sure it really is
                                    boolean downloaded = false;
                                    if (wifiAvailable) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            downloaded = new File(filePath).exists();
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = false;
                                        if (wifiAvailable) {
                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                                downloaded = new File(filePath).exists();
                                            }
                                        }
                                        if (downloaded) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task makes no UI change, because onStop may already have released the
            // views.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control bar and list. Registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so playback started elsewhere does
            // not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
                switch (status) {
                    case Stopped:
                        // Reset seek progress between tracks
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (elapsedView != null) {
                            if (blinker != null) {
                                blinker.stop();
                                elapsedView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared on stop unless it already shows the no_track text,
                        // so that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button at
                        // once, and resets progress for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (elapsedView != null) {
                            if (blinker != null) {
                                blinker.stop();
                                elapsedView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updateProgressUi restarts the one-second progress ticker, which stops
                        // reposting itself once playback ends.
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if (elapsedView != null) {
                            if (blinker != null) {
                                blinker.stop();
                                elapsedView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text moves. The extra is a position in the
                // units TimeFormatter.format accepts, with 0 as the default.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. A non-empty text that arrives while
                // stopped blanks the title, unless the title shows no_track or statusText is null,
                // so a stopped player does not keep showing an old track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update on a track change
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load falls back to expanding, and expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list. It is also true when the service has no playlist at all.
                boolean playingThisPlaylist =
                    audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists always get repeat OFF and take the shuffle mode from saved
                // preferences, so a stored repeat setting is not restored here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist savedPlaylist = Radio71340_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list, keeping its current track, before the adapter
                    // is rebound. savePlaylist then stores the list through the manager.
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Same refresh and blink restart as after binding, now that the list showing
                    // has changed.
                    updateProgressUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {

                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is rebuilt from resources. expandPlaylist
                // also starts the refresh animation, and PLAYLIST_EXPANDED or ERROR stops it.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with loading, but without an explicit save, because expandPlaylist asks the
                // manager to save after expanding. The animation stops even when no playlist came
                // back.
                boolean playingThisPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist expandedPlaylist = Radio71340_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both calls shown, the playlist field is assigned before the call, so playlist and
        // newPlaylist are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches being true skips the index transfer. Otherwise a service holding a
                // different playlist keeps it: the early return skips both the state copy and
                // setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it points at the item the service
                    // is on. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri. Example: index -1 and the current uri found at row 4
                    // gives 4.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(activeIndex),
                            audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeIndex = newPlaylist.indexOf(activeItem);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // An index that is invalid, such as -1, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // Copies the service state so rows can show the current track as playing or
                // paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service that had no playlist reaches here directly and just adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the track-info dialog content from the item and the fetched stream data, and shows
     * it. Loader and pending item are cleared first, so the progress dialog's cancel no longer
     * acts and onSaveInstanceState stops saving a fetch in flight.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity and means no data. Station "A"
                    // with song "B" gives "A", two line breaks, then "B".
                    if (info != null && info != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = (item.title + crlf + crlf + info.getSongTitle());
                        } else {
                            title = item.title;
                        }
                        // Shoutcast text: online or offline status (any non-zero status counts as
                        // online), then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        shoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline)) + crlf +
                                        getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied, so onPrepareDialog hides those
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a recreated one restores a saved
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether isNewTrackHtml accepted the item's uri.
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code. Back or an
     * outside touch goes to the cancel listener, so each caller clears its pending state there as
     * well.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener continueListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, continueListener)
                .setNegativeButton(android.R.string.cancel, continueListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Updates statusText even when the view is missing. The view is looked up lazily because
     * onStop and playTrack null the field, and updateProgressUi sets the title only while that
     * field is null.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily so the first call after inflation finds the view; the blinker and progress
     * ticker use the cached field.
     */
    private void setTimeText(String text) {
        if (elapsedView == null) {
            elapsedView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedView != null) {
            elapsedView.setText(text);
        }
    }

    /**
     * A swatch of -1 means none arrived, and the container keeps its background. The theme colour
     * is applied either way, and -1 there makes applyThemeColor read the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout container =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The requested playing state is honoured only while the service is on this playlist, so one
     * button of the pair is visible and the other is GONE.
     */
    private void updatePlayPauseButtons(boolean requestedState) {
        final boolean playing = requestedState && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or for the uri stored in lastBadHtml. Live streams that get false skip
     * the Shoutcast fetch and open the dialog with empty info.
     */
    private boolean isNewTrackHtml(String trackUri) {
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system write-settings
     * screen for this package, and onActivityResult picks up from there. Cancel or dismissal
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        });
    }

    /**
     * Result of the storage request from saveWithPermission. An empty grant array, as for an
     * interrupted request, counts as denied. The pending action is cleared in every case,
     * including for codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * The info dialog is inflated once and its view kept in trackInfoView. Its OK and cancel both
     * clear showingTrackInfo so it is not reopened after recreation. The progress dialog's cancel
     * stops a running fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Guarded by the loader, so once showTrackInfo has cleared it a late
                        // cancel does nothing.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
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

    /**
     * For the info dialog, each optional section (artist, album, year, Shoutcast, description)
     * shows its heading, separator and text only when its value is non-empty, and is GONE
     * otherwise. For the progress dialog, preparing it is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // After OK or cancel the flag is false, so a stale dialog prepared again keeps its
                // old contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty or missing title shows the track_has_no_title text instead.
                            titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView =
                                (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position once the view is laid out
                                final ScrollView scrollView =
                                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Every showDialog of the progress dialog starts a new fetch for pendingItem, and
                // each path ends in showTrackInfo with real or empty info.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams use the Shoutcast task unless isNewTrackHtml rejects the uri; a
                    // rejected uri goes straight to the dialog with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            pendingItem = item;
                            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                            infoLoader = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Bundled assets are opened relative to the playlist folder. Folder
                        // "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty folder uses
                        // the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoLoader = assetTask;
                            try {
                                String trackUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String filePath = folder != null && !"".equals(folder)
                                        ? folder + "/" + trackUri : trackUri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item has its info fetched by StreamInfoTask from its uri.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoLoader = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item was pending, as when the dialog is shown without a selection, so an
                    // empty dialog is shown and the case is logged to analytics.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(AudioItem.empty(), StreamInfo.empty());
                            }
                        });
                    }
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reuses one Toast, so a quick run of messages replaces the text instead of queuing. Null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE preference, then the current playlist, then the
     * service, then SEQUENTIAL. The stored value must be a ShuffleMode name, which setPlaylistMode
     * ensures by writing name().
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Private preferences holding the PLAYLIST_MODE and REPEAT_MODE values written below.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the mode to both the local and the service playlist, then stores it so the next
     * resolvePlaylistMode and playlist build use it. commit() writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The service is updated through its own setter, and the local playlist field directly; the
     * choice is also stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Compares by isSameAs rather than by identity, so a separately loaded copy of the same
     * playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Turns ringtone type codes 1, 2 and 4 into their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " +ringtoneType);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and for
     * type 1 a phone radio. Each failure shows its own long toast. On success the item, folder and
     * type go to SetRingtoneService, which answers by broadcast.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lower-cases the fixed label, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text comes from the service when it holds a track: "listening to" plus its title
     * unless that is the no_track text, with the uri added for a remote item. Otherwise it comes
     * from the playlist's current item, and failing that from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle and unhandled repeat choices leave handled false, so
            // super.onOptionsItemSelected still sees the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The scroll position is saved before expanding so that restoreScrollPosition in
            // setupList returns to the same row once the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71340");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * refreshAvailable, and a deferred refresh animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Routes control-bar clicks. Play and pause go to the service as action intents, previous and
     * next go to the service only while it plays this playlist and otherwise move the local index,
     * and the two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play always hands this playlist to the service first, and starts from its current
            // index, or from 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71340");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode rather than the
            // playlist field, so a saved preference decides.
            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast for each step.
            // With no playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
        }
    }

    /**
     * The group id picks the action and the item id is the playlist row, as set up in
     * onCreateTrackContextMenu. A handled group returns true even when its checks fail and nothing
     * happens; unknown groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Ringtone actions need write-settings access first, then storage permission
                    // in saveWithPermission. Without write-settings the system screen is shown,
                    // and onActivityResult resumes the chain.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = formatNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Showing the progress dialog is what starts the fetch, through onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download, then play: the cache service gets a PendingIntent that will play the
                // track. It carries the row, playlist id, manager prefix, optional title and a
                // nested PendingIntent to reload the playlist file first. Each PendingIntent gets
                // a fresh request code because, with flags 0, an equal intent under the same code
                // returns the existing PendingIntent with its old extras.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio71340_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio71340_PlaylistManager.createLoadIntent(this,
                                    "Radio71340_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // The bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with the same autoplay intent starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71340");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                Intent intent;
                                // Download only, with autoplay off. Live streams and items that
                                // are not downloadable are ignored without a message.
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71340");
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause and stop act only if the row is the service's current track on
                        // this playlist; any other row is ignored.
                        boolean isSelectedItem = playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isSelectedItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isSelectedItem = playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isSelectedItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Resets progress: if the row is playing now, playback stops at once and its
                    // cached progress goes to 0; for any other row only the cached progress is
                    // reset, which needs the cache service.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        Intent intent;
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletion goes through the bound service, or through a DELETE intent
                            // when not bound.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before Android M, writing system settings has no runtime check, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE. A missing manager
     * also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The expanded action view serves as the progress indicator. Without a menu item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears any deferred start as well, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Inflates the radio controls, wires the buttons, restores dialog and menu state, then either
     * asks the playlist manager for the playlist or builds it at once from resource arrays. Audio
     * binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71340_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the radio_controls root has in its own layout instead of
            // renaming it.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean shouldForceRefresh = false;
        if (savedInstanceState != null) {
            // A fetch that was in flight when the activity was destroyed is restored through
            // pendingItem, and then forces a fresh playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            shouldForceRefresh = pendingItem != null;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh launch, so rotating the screen does not start the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;

        // While the manager is still busy, no new load starts; the flags are recomputed on a fresh
        // start, and a running expansion gets its animation back.
        if (!Radio71340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71340_track_types,
                        R.array.Radio71340_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                long ttl;
                // A normal start accepts a stored playlist up to a day old (DAY_IN_MILLIS,
                // 86,400,000 ms). Restoring a track-info dialog or a pending fetch passes 0
                // instead.
                if (!shouldForceRefresh && !showingTrackInfo) {
                        ttl = DateUtils.DAY_IN_MILLIS;
                } else {
                    ttl = 0;
                }
                loadPlaylist(ttl);
            } else {
                // A playlist that cannot be expanded is built here from the resource arrays, with
                // no manager round trip or refresh action.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71340/radio_playlist_83";
                builder = builder.fromResources(this,
                        R.array.Radio71340_track_files,
                        R.array.Radio71340_track_titles,
                        R.array.Radio71340_track_descriptions,
                        R.array.Radio71340_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolvePlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71340_track_types,
                        R.array.Radio71340_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio71340_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * A value of -1 means the toolbar theme's primary colour is used. If that theme attribute is
     * absent, activeColor keeps its previous value. accentColor is then derived through
     * ThemeUtils.getSecondaryColor, and activeColor tints the controls.
     */
    private void applyThemeColor(int defaultColor) {
        if (defaultColor == -1) {
            final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = defaultColor;
            }
        } else {
            activeColor = defaultColor;
        }
        accentColor = activeColor;
        final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }
        ImageView imageView =
                (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the local index first, then reads the item through the adapter, so nothing plays before
     * setupList has created it. Without a service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent streamIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                streamIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                startService(streamIntent);

                // Clearing the cached title view lets the next updateProgressUi write the new
                // track's title.
                titleView = null;
                // Binding with the play intent covers the case where onServiceConnected has not
                // run yet.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(streamIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's state and current
     * track, in the activity's own preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so scroll and listeners
     * survive reloads. Then it plays any pending autoplay if the service is already bound.
     */
    private void setupList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            RecyclerView.Adapter adapter = new TrackListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio71340);
            recycler.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on a different playlist. Paused on this one, it is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playOnLoad) {
                return;
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    /**
     * The maximum age goes to the manager, which answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.action.LOAD",
                null, this, Radio71340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71340_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.action.SAVE",
                null, this, Radio71340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71340_playlist.json");
        // The playlist is handed over before the service starts, because the SAVE intent names
        // only the file.
        Radio71340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, modes and owner, then asks it to
     * fill that playlist from the resource arrays and save it. Completion arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio71340_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71340/radio_playlist_83";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio71340_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71340_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71340_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71340_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71340_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71340_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The scroll position is taken only while the info dialog is open, and pendingItem only while
     * a fetch is running. onCreate reads the rest back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Updates seek bar and time once, and reposts itself one second later while the service is
     * playing, so the ticks stop when playback does. A position of -1 shows "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    elapsedView.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Acts only when the service is on this playlist. The title is written only when the cached
     * title view is null. A running ticker is removed before a new one is posted, so
     * updateProgressUi keeps at most one pending.
     */
    private void updateProgressUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (elapsedView != null) {
                            elapsedView.removeCallbacks(progressTicker);
                            elapsedView.postDelayed(progressTicker, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Binds to AudioService once and registers each receiver only when not yet registered. onStop
     * undoes each step, which keeps calls balanced across repeated starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71340.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateProgressUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning from the write-settings screen resumes the pending ringtone action only if the
     * permission was granted and the action is still recorded; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1) {
                        saveWithPermission(permissionRequestCode, permissionItemId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For a manager-built playlist the ad is refreshed, and the list is re-fetched according to
     * the manager's saved status: an expanded one is expanded again, and a saved one is reloaded
     * with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71340_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the manager-built playlist unless the manager is already saving or expanding, then
     * releases everything onStart set up. Cached views are nulled so they are looked up again on
     * return, and the blink is stopped with the time left visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio71340_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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
        titleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (elapsedView != null) {
            elapsedView.removeCallbacks(progressTicker);
            elapsedView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    /**
     * Cancels a track-info fetch still running and drops the pending item and the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71340_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION, is ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71340");
    }

    /**
     * Group ids here must match the cases in onContextItemSelected, and each entry uses the row
     * position as its item id. Track info needs a non-null item; ringtone also needs phone
     * hardware.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone && hasPhoneService()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (allowNotification) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }
}
