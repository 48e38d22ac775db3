/*
 * Shows a radio track list in a RecyclerView and drives a separately running AudioService for
 * playback, reflecting its state in the play/pause buttons, the title and the elapsed-time text.
 * The playlist is either built straight from resource arrays in onCreate or requested from
 * Radio71319_PlaylistManager, whose results come back as local broadcasts that
 * PlaylistManagerReceiver installs into the activity, the service and the adapter. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * every service call here is guarded by a null check on audioService. Long-pressing a row opens a
 * context menu whose group id selects the action and whose item id carries the row position. Track
 * info, ringtone setting with its two-step permission chain, sharing and cache downloads are
 * reached from that menu.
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

public class Radio71319 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * One static helper shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Prefix for PLAYLIST_FILENAME, so the saved playlist file is named
     * "Radio71319_playlist.json".
     */
    private static final String fileRoot = "Radio71319";

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays describe a playlist that Radio71319_PlaylistManager must
     * expand; it decides whether onCreate and onRestart load or expand through the manager and
     * whether onStop saves. It is kept across recreation through the instance state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh spinner was asked for while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can start it once the item is created; it is also saved in the instance
     * state.
     */
    private boolean progressRefreshing;
    /**
     * Refresh action item, null until onCreateOptionsMenu finds it and reset to null when the
     * refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, track 0 is played once both the service and the playlist are available;
     * onServiceConnected and refreshPlaylistAdapter each clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none; it
     * is consumed once, either when the service connects or when the adapter is refreshed, and it
     * takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * Looked up lazily only when a Stopped state arrives, and set back to null in onStop, so
     * progressUpdater and the position handler test it for null before use.
     */
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;

    /*--- Status fields ---*/
    private int toolbarSwatchColor;
    /**
     * Starting tint, replaced by applyToolbarColor once the toolbar theme or swatch color is
     * known.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * These flags gate both the context menu entries and their handlers; ringtone, notification
     * and alarm start disabled, while sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and compared against
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Flipped on each blink tick so the time view alternates between visible and invisible.
     */
    private boolean titleBlinkOn = false;
    private int lastRotation = -1;
    /**
     * Theme id, -1 until onCreate resolves it; it is passed to AppUtils.getAppName when share text
     * falls back to the app name.
     */
    int themeId = -1;

    /*--------------------*/
    /*--- Pending values ---*/
    private int pendingPermissionType = -1;
    /**
     * Track index waiting for the permission flow to finish, -1 when nothing is pending.
     */
    private int pendingPermissionTrack = -1;

    /*--- PlayerActivity ---*/
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /*--- Service ---*/
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection has not arrived yet; it prevents
     * onStart from binding twice and lets onStop unbind a bind that is still in flight.
     */
    private boolean bindPending = false;
    /**
     * Service instance taken from the binder; onStop does not clear it, so after a stop it can
     * still point at the last bound service until onDestroy sets it to null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Set to null when the cache service disconnects.
     */
    private TrackInfoTask cacheListener;
    /**
     * Cancelled and cleared in onStop, so a pass that finishes later does not refresh the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggles the time view on every tick so elapsed time flashes while paused; it is started on
     * Paused and stopped on Preparing, Playing, Stopped and in onDestroy, and each stop path
     * forces the view back to VISIBLE.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Opaque white is the sentinel for "use the theme": for example applyToolbarColor(0xFFFFFFFF)
     * reads the primary color of the toolbar_theme context, while any other value is used as is.
     * When no toolbar theme exists, the white sentinel leaves primaryColor at its previous value.
     * The chosen primary color then tints the play, pause and stop icons and the title and time
     * texts.
     */
    private void applyToolbarColor(int color) {
        if (color == 0xFFFFFFFF) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        // The secondary color falls back to the primary color unless the toolbar theme can derive
        // one from it.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId),
                    primaryColor);
        }
        ImageView v = findViewById(R.id.play);
        if (v != null) {
            // SRC_IN keeps the icon's alpha shape but replaces its pixels with the primary color.
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        v = findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on disk and with the service's
     * playback state, off the main thread. It returns true when any record changed, and
     * onPostExecute then redraws the whole list. doInBackground reads owner's fields directly, so
     * owner must be assigned before execute is called.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio71319 owner;

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, such as one cancelled by onStop, or a pass with no changes leaves
            // the list untouched.
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateAdapter = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Storage readability decides whether a cached file may count as present, and
                // connectivity decides whether queued downloads may start.
                boolean streamingOK = NetworkState.isStorageReadable();
                boolean downloadingOK = NetworkState.isConnected();
                if (owner.audioService != null) {
                    // When the service is on another playlist, the empty item stands in as the
                    // playing item, so no entry of this list matches it.
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // Only entries the cache service reports as downloaded are reconciled
                            // against the disk.
                            if (owner.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded whose file is gone, or whose
                                    // storage is unreadable, loses the flag.
                                    if (!(streamingOK && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(fromUri, false);
                                        updateAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (streamingOK && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when connected, and never
                                // for live streams or items that are not downloadable.
                                if (downloadingOK && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // The current item's status follows the service, whether or not it is
                            // cached: STREAMING or PLAYING while playing, depending on
                            // isStreaming, or PAUSED while paused.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        updateAdapter = true;
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        updateAdapter = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk reconciliation runs, and no playback states
                    // are touched.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (streamingOK && owner.cachedFileExists(cacheItem.fileName)) {
                                        // A flagged record whose file is present is consistent, so
                                        // the loop moves on without marking a change.
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(fromUri, false);
                                }
                                else {
                                    // Records that are neither flagged nor in the DOWNLOADED state
                                    // are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (streamingOK && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return updateAdapter;
        }
    }

    /**
     * Returns false when the cache service is missing or the name is null or empty; otherwise it
     * resolves the path through getFilePath and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Finds the time view lazily and does nothing when the current layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Acts only when the bound service holds this playlist. The title is rewritten only when
     * trackTitleView is null, which is the case after playTrack or onStop has cleared it. A
     * position of -1 shows "0:00".
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the callback before posting keeps repeated calls from stacking
                    // several one-second update loops.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only while the service is playing this playlist, and shows play
     * otherwise; a true isPlaying flag for another playlist still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        boolean showingPlay = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            showingPlay = true;
        }
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Copies the service position into the seek bar, when one exists, and into the time text, then
     * posts itself again 1000 ms later while the service reports playing; once playback stops the
     * loop ends by itself. A position of -1 is shown as "0:00". onStop removes the callback from
     * both views because either may have posted it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created on the thread that constructs the activity and used to move dialog changes made in
     * task callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the playlist cursor, gives the playlist to the service and sends the play action with
     * TRACK_INDEX through startService, so playback keeps running apart from the binding.
     * recyclerView must already be set, as it is after onCreate. Nothing is sent when the adapter
     * has no item at that index or no service is bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio71319.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateNowPlaying fetch it again and
            // write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                // Without a connection the activity binds first; onServiceConnected then calls
                // updateNowPlaying, which covers the refresh done in the else branch.
                bindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71319");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but drops them all when the service holds
     * another playlist or none is bound. Handles state changes, position updates, now-playing text
     * and errors; after each state change the list is redrawn so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing clears the previous track's progress, shows the new title and
                    // already shows the pause button.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows play and makes the time text flash.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped zeroes progress and blanks the title, except when the title is the
                    // no_track text, which stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; when the service is stopped and the
                // title is not already no_track, the title is blanked instead, so a stale track
                // name is not shown.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    displayText = "";
                }
                setTrackTitle(displayText);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Keeps the activity and the service on the same playlist object. After binding, the UI is
     * refreshed and flashing starts if the service is paused on this playlist. A service with no
     * playlist, or an empty one, receives ours; a service already holding an equivalent playlist
     * has its instance adopted. Any pending auto-play then runs, an explicit track index winning
     * over autoPlayPending.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means later cursor, shuffle and repeat
                    // changes made through playlist affect the service's own object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // Refresh list
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is reset; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it keeps the cache service, selects "audio_cache.dat" as the current file and
     * passes this activity's "Radio71319_cache.dat" to requestMergeAndDelete.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71319_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String actionType = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(actionType)) {
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(actionType)) {
            }
        }
    }

    /**
     * Applies results from Radio71319_PlaylistManager. Loaded and expanded playlists are read from
     * the manager's static holder rather than from the intent, get repeat OFF and the saved
     * shuffle mode, and are pushed to the service and the adapter. A load failure falls back to
     * expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String actionType = intent.getAction();
            boolean isOnAudioService = false;
            if ("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionType)) {
                if (audioService != null) {
                    // The check runs before playlist is replaced, so the service is compared with
                    // the old playlist: a service with none or the same one counts as serving this
                    // activity.
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        isOnAudioService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio71319_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    Radio71319.this.playlist.repeatMode = repeatMode;
                    Radio71319.this.playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is saved back at once through the manager.
                    savePlaylist();
                    if (isOnAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restarts the flashing time text if the service is paused on the newly
                    // installed playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionType)) {
                // When the saved playlist cannot be loaded, it is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionType)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        isOnAudioService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio71319_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    Radio71319.this.playlist.repeatMode = repeatMode;
                    Radio71319.this.playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isOnAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.broadcast.ERROR".equals(actionType)) {
                String statusAction = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusAction != null) {
                    // valueOf throws for a status name it does not know; only ERROR_EXPANDING has
                    // an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAction);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71319_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one from the stub.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the view is used without a null check here and in
        // later methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean hasSavedState = false;
        boolean showingTrackInfo = false;

        // Restores the track-info dialog data and the title. The local showingTrackInfo also
        // becomes true when a fetch was still pending, which lowers the load max age below.
        if (savedInstanceState != null) {
            hasSavedState = true;
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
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
            progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        /* Intent handling */
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is honoured only on a fresh start, so recreating the activity,
            // for example after rotation, does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // max age of DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 while track info is showing; a
        // non-expandable one is built from the four resource arrays and shown at once.
        if (!Radio71319_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71319_track_types,
                    R.array.Radio71319_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long loadTimeoutMillis = (this.showingTrackInfo || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(loadTimeoutMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71319/radio_playlist_66";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Radio71319_track_files,
                        R.array.Radio71319_track_titles,
                        R.array.Radio71319_track_descriptions,
                        R.array.Radio71319_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy no new request is made; expandability is recomputed only
            // on a fresh start, since a recreated activity restored it from the bundle, and the
            // spinner shows if an expansion is running.
            if (!hasSavedState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71319_track_types,
                        R.array.Radio71319_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio71319_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The white sentinel tints the controls with the toolbar theme's primary color until a
        // swatch color arrives.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Saves the scroll position and playback cursor so restoreScrollPosition can return to them
     * later.
     */
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * After a stop, an expandable playlist is refreshed again: an EXPANDED status expands once
     * more, a SAVED status reloads with a one-day max age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71319_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Binds the service with the START action and player type 3; BIND_AUTO_CREATE creates the
     * service if it is not running. Receivers are created only when null, which after onStop is
     * every start, and are registered with the local broadcast manager, so only broadcasts from
     * inside this app reach them.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, Radio71319.this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls at once; audioService can still hold the instance from before the
        // last stop, since onStop does not clear it.
        updateNowPlaying();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds, including a bind still pending, and unregisters
     * every receiver. The progress callback is removed from both views because either may have
     * posted it, and the cached title and seek bar views are dropped so they are looked up again.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio71319_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    protected void setContentView() {
        // The activity uses the audio_main layout, which holds the recycler, the control stub and
        // the ad container.
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != 0xFFFFFFFF) {
            toolbarSwatchColor = toolbarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(statusBarColor);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71319_activity_title);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio71319.this,
                                audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio71319");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio71319.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio71319.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent playPrevIntent = new Intent(audioService.getPreviousAction(), null, Radio71319.this, audioService.getClass());
                        startService(playPrevIntent);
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
                            Toast.makeText(Radio71319.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent playNextIntent = new Intent(audioService.getNextAction(), null, Radio71319.this, audioService.getClass());
                        startService(playNextIntent);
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
                            Toast.makeText(Radio71319.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not
                    // on the playlist field.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // A valid index with a null item still offers the permission and share entries
                // under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a telephony radio.
            if (ringtoneAllowed &&
                    hasTelephony()) {
                menu.add(
                        1,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                        2,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(
                        3,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                        4,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 4: // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemText = describeItem(audioItem);
                            // A row with nothing to describe shares "listening to" the app name
                            // instead.
                            String text = itemText.length() == 0 ?
                                    getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : itemText;
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(Radio71319.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio71319.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before the dialog is shown because onPrepareDialog
                        // reads pendingTrackInfoItem to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Writing system settings must be allowed before the storage permission step;
                    // without it the user is first sent to the settings screen, carrying type 1, 2
                    // or 3 and the position through the pending fields.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 14: // play
            case 15: // select
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play",
                        "Radio71319");
                break;
            case 19: // delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent deleteFileIntent = null;
                        // Without a bound cache service the delete is sent as a DELETE intent to
                        // AudioCacheService; otherwise the service is called directly.
                        if (audioCacheService == null) {
                            deleteFileIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteFileIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(deleteFileIntent);
                        }
                        else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 12: // download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and non-downloadable items are skipped; the AUTOPLAY extra is
                    // false, so the file is only fetched.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent = null;
                        if (audioCacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps the play intent and the
                        // load intent from replacing each other, since PendingIntent matching
                        // ignores extras.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71319_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that makes the playlist
                        // manager load this activity's saved playlist file.
                        Intent loadIntent = Radio71319_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // The cache service gets the auto-play intent, either directly or
                            // through a DOWNLOAD intent with AUTOPLAY true, so playback starts
                            // once the download finishes.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71319");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 16: // pause
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio71319.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio71319.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // reset playback position
                // For the service's current track, playback stops and the saved progress is zeroed
                // when the cache service is bound; for any other row, progress is zeroed only with
                // a bound cache service. The list is redrawn in both cases.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(position);
                            audioCacheService.setProgress(fromUri, 0);
                        }
                        needRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        String fromUri = playlist.getUri(position);
                        audioCacheService.setProgress(fromUri, 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences; without a stored value it falls back to the
     * playlist's mode, then to the service's, then to SEQUENTIAL. valueOf throws if the stored
     * text names no mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the shuffle mode to the local and the service playlist, which may be the same
     * object, persists it with a synchronous commit, and shows a toast only for a non-empty
     * message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sends the repeat mode to the service and to the local playlist, then persists it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Hands playlist to the service, keeping the service's current track selected when the service
     * holds an equivalent but different playlist object. A service on an unrelated playlist is
     * left alone.
     */
    private void setServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so saveScrollPosition
                // stores a value that matches the service.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        // The playlist is published through the manager's static holder before the SAVE intent
        // starts, because the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.action.SAVE",
                null,
                Radio71319.this,
                Radio71319_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio71319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only a phone type of NONE means no phone
        // radio.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (tm != null &&
                tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Needs mounted external storage, a valid index and an item that is not a live stream, and a
     * ringtone additionally needs a phone radio. When all of these hold, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type; each failure shows its
     * own toast.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeDesc = getRingtoneTypeLabel(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeDesc);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (ringtoneType == RingtoneManager.TYPE_RINGTONE &&
                            !hasTelephony()) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeDesc = getRingtoneTypeLabel(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeDesc);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the three RingtoneManager types to labels and throws for any other value.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshing) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String displayText = "";
                // With a track loaded, the share text is listening_to around the now-playing
                // title, skipped when it equals no_track, followed by a space and the URI for
                // remote items. Without one, the current playlist row is described instead, and an
                // empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            displayText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (displayText.length() > 0) {
                                displayText += " ";
                            }
                            displayText += currentItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        displayText = describeItem(audioItem);
                    }
                }
                String text = displayText.length() == 0 ?
                        getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : displayText;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio71319.this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.refresh:
                // Refresh stores the scroll position first, so the rebuilt list can return to it
                // after expansion.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71319");
                Analytics.trackEvent("Radio", "Refresh", null);
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expands the refresh item as a spinner when it exists; otherwise it records the request in
     * progressRefreshing so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshing = false;
        }
        else {
            progressRefreshing = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending type and track, then asks the user to open the system
     * MANAGE_WRITE_SETTINGS screen for this package; the return lands in onActivityResult under
     * request code 50. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, ACTIVITY_RESULT_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * When storage write permission is missing, the request is made with the type (1, 2 or 3) as
     * request code, after a rationale dialog if Android suggests one, and the answer arrives in
     * onRequestPermissionsResult. When it is already granted, the ringtone is set at once and the
     * pending values are cleared.
     */
    private void requestRingtonePermission(final int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71319.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 3:
                    setRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_RESULT_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 there is no runtime check for writing settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age it accepts; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long playlistAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.action.LOAD",
                null,
                Radio71319.this,
                Radio71319_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
                playlistAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's holder with an empty playlist carrying the name, modes and owner, then
     * sends the four resource array ids and asks for a save after expanding. The spinner starts
     * right away and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio71319.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio71319_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71319/radio_playlist_66";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71319_PlaylistManager.setCurrentPlaylist(
                builder.build());
        expandIntent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71319_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71319_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71319_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71319_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and only
     * swaps the playlist afterwards, then restores the saved scroll position. Auto-play runs only
     * when the service is stopped, or paused on another playlist, so it never interrupts this
     * playlist. The track index is consumed even when nothing plays, and autoPlayPending is
     * cleared whenever both playlist and service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71319);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter listAdapter = (TrackListAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file shared by every activity that opens the same name; it holds the
     * shuffle and repeat modes. Scroll state instead uses getPreferences, which is private to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index; playbackState must not be null.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int indexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (indexToSave == RecyclerView.NO_POSITION) {
                indexToSave = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", indexToSave);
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
     * True when the bound service holds this playlist, whether or not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Reuses one Toast so a quick series of messages replaces the text instead of queueing toasts;
     * empty or null messages are ignored.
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

    private Toast toast = null;

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it survives into the saved
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /*--- Task Dialogs ---*/
    private final static int DIALOG_GET_TRACK_INFO = 3;
    private final static int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog rebuilds it and onPrepareDialog starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog build = new android.support.v7.app.AlertDialog.Builder(Radio71319.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = build;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    // Live streams are queried with ShoutcastInfoTask only when the URI differs
                    // from lastBadHtml; otherwise the dialog opens at once with empty stream info.
                    if (pendingItem.type.isLiveStream()) {
                        String fromUri = pendingItem.uri;
                        if (isNewBadHtml(fromUri)) {
                            pendingTrackInfoItem = pendingItem;
                            TrackInfoTask.Listener listener =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(StreamInfo streamInfo) {
                                            showTrackInfo(pendingItem, streamInfo);
                                        }
                                    };
                            trackInfoTask = new ShoutcastInfoTask(listener);
                            ((ShoutcastInfoTask) trackInfoTask).execute(new String[]{pendingItem.uri});
                        }
                        else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(final StreamInfo trackInfo) {
                                // An empty StreamInfo result is routed to onError, which only
                                // closes the progress dialog.
                                if (trackInfo == StreamInfo.empty()) {
                                    onError();
                                    return;
                                }
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // The fields are filled and the dialogs switched inside
                                    // handler.post, so the change runs on the handler's thread
                                    // whatever thread the task calls back on.
                                    handler.post(new Runnable() {

                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackInfo.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void onError() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (pendingItem.isAsset()) {
                            String fromUri = pendingItem.uri;
                            trackInfoTask = new AssetInfoTask(listener);
                            AssetFileDescriptor afd = null;
                            try {
                                String assetPath = fromUri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set: folder "music" with URI "a.mp3" opens "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + fromUri;
                                }
                                afd = getAssets().openFd(assetPath);
                                ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the fetch is dropped and the
                                // progress dialog closed, so no result dialog appears.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            trackInfoTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) trackInfoTask).execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else {
                    // A dialog prepared without a pending item, as can happen when it is shown
                    // again after recreation, just closes and records an analytics event.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case DIALOG_TRACK_INFO:
                // A result dialog restored by the system without showingTrackInfo set is left
                // unfilled.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Without a description view the scroll restore is skipped.
                            break;
                        }
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Contents of the track-info dialog, filled by the fetch callbacks or showTrackInfo, and saved
     * and restored across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    View trackInfoView;
    /**
     * True while the result dialog should be showing; the OK button and cancelling clear it.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    /**
     * Current fetch task; cleared when a result or error arrives, or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Result path for live streams. The task and pending item are cleared at once, and the rest
     * runs through handler: without stream info only the item's title and description are shown.
     * With stream info, the song title is appended after a blank line, for example "Station", an
     * empty line, then "Tune", and a block lists online status (non-zero status means online),
     * listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        final AudioItem item = audioItem;
        final StreamInfo streamInfo = info;

        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
                        trackInfoShoutcast = builder.toString();
                        trackInfoDescription = item.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the URI differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds share text from the item. Title "T" with album "A" and year "Y" gives "T (A, Y)"; a
     * remote item then gets a space and its URI. Without a title the URI alone is used, and an
     * empty result returns "" so callers can fall back to the app name.
     */
    private String describeItem(AudioItem item) {
        String itemText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                itemText = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAgg = false;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasAlbum) {
                    hasAgg = true;
                }
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasArtist) {
                    hasAgg = true;
                }
                boolean hasYear = year != null && year.length() > 0;
                if (hasYear) {
                    hasAgg = true;
                }
                if (hasAgg) {
                    itemText = itemText + " (";
                    if (hasAlbum) {
                        itemText = itemText + album;
                        if (hasArtist) {
                            itemText = itemText + ", " + artist;
                        }
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        itemText = itemText + artist;
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemText = itemText + year;
                    }
                    itemText = itemText + ")";
                }
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                itemText = item.uri;
            }
        }
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    private boolean isNewBadHtml(String newHtml) {
        // True for any non-null string that differs from lastBadHtml, including every non-null
        // string while lastBadHtml is null.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Request code for the settings screen, matched in onActivityResult.
     */
    private static final int ACTIVITY_RESULT_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Saved and restored through the instance state; volatile makes each write visible to other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * File the manager saves to and loads from: "Radio71319_playlist.json".
     */
    private static final String PLAYLIST_FILENAME = fileRoot + "_playlist.json";
}
