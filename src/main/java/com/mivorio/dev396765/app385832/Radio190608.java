/*
 * Hosts a radio screen that lists one fixed playlist in a RecyclerView and drives a bound
 * AudioService through play, pause, stop, previous and next intents. The playlist is either built
 * directly from resource arrays or loaded and expanded by the Radio190608_PlaylistManager service.
 * That service reports back through local broadcasts, which PlaylistManagerReceiver turns into a
 * new playlist, an adapter update and a hand-over to the audio service. AudioServiceReceiver and
 * the self-rescheduling progressUpdater keep the title, time text, blinking and play/pause buttons
 * in step with the service, but only while the service holds this activity's playlist.
 * Long-pressing a row opens a context menu whose group id selects track info, ringtone setting
 * (after WRITE_SETTINGS and storage permission steps), sharing or cache actions. onStart binds the
 * service and registers the receivers, and onStop reverses both and saves the playlist.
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

public class Radio190608 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent activity
     * for the "material" style can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in
     * onCreateTrackContextMenu and the matching branches in onContextItemSelected; with the values
     * set here only Share is added next to Track info.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action or
     * removed from the menu.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Codes 1, 2 and 3 are used both as permission request codes and as selectors: 1 means
     * TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM, in setRingtoneWithPermission and in
     * onRequestPermissionsResult alike.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int REQUEST_EXTERNAL_STORAGE = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult only acts on this value.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The pair holds a ringtone request across permission prompts: the request code (1 to 3) and
     * the playlist position of the chosen row. -1 in either means nothing is pending, and every
     * outcome (grant, denial, cancel) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * True when the playlist comes through the manager's load and expand actions rather than
     * straight from resources; it is saved across recreation and decides what onRestart and onStop
     * do.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updatePlaylistView call starts track 0; both clear
     * it once it is used.
     */
    private boolean needsRefresh;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;

    private boolean retainedForConfigChange;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Remembers that the refresh indicator was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists in onCreate and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It may be replaced by a manager broadcast, or by the service's own
     * instance in onServiceConnected when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; the indicator methods fall back to startProgressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the message
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Defaults used until applyThemeColor runs; when the theme has no toolbar_theme attribute and
     * no swatch colour arrives, the control tint stays at this value.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Set by audioConnection and dropped in onDestroy. serviceBound and bindingPending stop
     * onStart from binding twice while a connection is pending, and let onStop unbind even before
     * onServiceConnected has run.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Null until cacheConnection connects; each cache action checks it and falls back to a
     * startService intent to AudioCacheService when it is missing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioCache metadataTask;
    /**
     * Cancelled and dropped in onStop, so a reconciliation pass cannot outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Visibility the time text takes on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity object is being constructed, on the main thread; task callbacks
     * post dialog changes through it.
     */
    private final Handler mainHandler = new Handler();
    private int statusBarColor;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed (reset to
     * -1) by the first service connection or playlist view update that sees it, so it plays at
     * most once.
     */
    private int autoPlayTrack = -1;

    // Global reference to controls
    private ImageButton playButton;
    /**
     * Views are looked up lazily by the setters. trackTitleView and seekBar are set back to null
     * in onStop, and trackTitleView also in playTrack, so the next update finds them again and
     * refreshPlaybackUi knows to rewrite the title.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    // Fields used to save state for Track Info dialog
    private View trackInfoView;   // Not saved
    /**
     * The track-info fields below survive recreation through onSaveInstanceState and onCreate.
     * showingTrackInfo is true while dialog 2 is meant to be shown and is cleared by its OK button
     * or by cancelling it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a Parcelable
     * so a recreated activity knows a fetch was under way, and it is cleared when the result
     * arrives or the fetch fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which isNotLastBadHtml returns false, so no Shoutcast fetch is started for it;
     * volatile because it may be read from more than one thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate asks AppUtils for the theme id; the share fallback text uses it to look up
     * the app name.
     */
    int themeId = -1;

    /**
     * Walks the playlist on a background thread and makes the cache service's records agree with
     * the files on disk and with what the audio service is playing; the adapter is redrawn only
     * when some record was rewritten.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be assigned before execute: doInBackground reads the playlist and both services
         * through it and has no null check on it.
         */
        Radio190608 activity;

        @Override
        protected final void onPostExecute(Boolean listChanged) {

            // After cancel the result is dropped, so a stopped activity's list is not redrawn.
            if (!isCancelled()) {

                if ((listChanged) && (activity.recyclerView != null)) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {

            boolean listChanged = false;

            // With no playlist or no bound cache service there is nothing to compare, and the task
            // returns false.
            if ((activity.playlist == null) || (activity.cacheService == null)) {

                if (activity.playlist != null) {

                    AudioCacheService cacheService = activity.cacheService;
                }

            } else {

                // Readable storage decides whether cached files count as present; a network
                // connection decides whether queued items may start downloading.
                boolean online = NetworkState.isStorageReadable();
                boolean autoDownload = NetworkState.isConnected();

                // With an audio service the pass also syncs playing, streaming and paused states;
                // without one the second loop below only fixes downloaded flags.
                if (activity.audioService != null) {

                    // When the service plays a different playlist, an empty placeholder item
                    // stands in for the now-playing track, and matchPlaylist keeps any of our rows
                    // from being treated as playing.
                    boolean matchPlaylist = activity.playlist
                            .isSameAs(activity.audioService
                                    .getPlaylist());

                    AudioItem nowPlayingItem = matchPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++) {

                        // Checked once per item so that onStop's cancel(true) ends the walk early;
                        // the partial result then goes to onCancelled instead of onPostExecute.
                        if (isCancelled()) {

                            return listChanged;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;
                            boolean nowPlaying = item
                                    .isSameAs(nowPlayingItem);

                            // Only uris the cache service already knows are reconciled; other rows
                            // are skipped here but can still get a playing state below.
                            if (activity.cacheService.isDownloaded(uri)) {

                                CacheItem cacheItem = activity.cacheService
                                        .getCacheItem(uri);

                                // A record marked downloaded whose file is gone, or whose storage
                                // cannot be read, loses its downloaded flag.
                                if (cacheItem.downloaded) {

                                    if (!online || !activity.cachedFileExists(cacheItem.fileName)) {

                                        activity.cacheService.setDownloaded(uri, false);

                                        listChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A record whose state says DOWNLOADED but whose flag is not
                                    // set is repaired in one of two ways: the flag is set if the
                                    // file exists, otherwise the state goes back to NONE. The list
                                    // counts as changed either way.
                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {

                                        activity.cacheService.setDownloaded(uri, true);

                                    } else {

                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued item starts downloading only while connected, and only
                                // if it is downloadable and not a live stream.
                                if (autoDownload &&
                                        (state == CacheItem.CacheState.QUEUED)) {

                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {

                                        activity.cacheService.downloadFile(item.uri);
                                    }

                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!matchPlaylist || !nowPlaying)
                                ) {

                                    // A row still marked playing or streaming that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED, so at most the one real track shows as playing.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The current track takes its state from the service: playing and
                            // streaming gives STREAMING, playing only gives PLAYING, paused gives
                            // PAUSED, and any other state leaves the record unchanged.
                            if (matchPlaylist && nowPlaying) {

                                CacheItem.CacheState cacheState = activity.audioService
                                        .isPlaying() ?
                                        (activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) :
                                        (activity.audioService.isPaused() ?
                                                CacheItem.CacheState.PAUSED : null);

                                if (cacheState != null) {

                                    activity.cacheService.setStatus(uri, cacheState);
                                    listChanged = true;
                                }
                            }
                        }
                    }

                } else {

                    // Service-less pass: continue skips records that are already consistent, so
                    // listChanged only becomes true when a flag or state was actually rewritten.
                    // For example, a downloaded record whose file still exists leaves the result
                    // false.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++) {

                        if (isCancelled()) {

                            return listChanged;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {

                                CacheItem cacheItem = activity.cacheService
                                        .getCacheItem(uri);

                                if (cacheItem.downloaded) {

                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {

                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);

                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                    continue;

                                } else if (online && activity.cachedFileExists(cacheItem.fileName)) {

                                    activity.cacheService.setDownloaded(uri, true);

                                } else {

                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                listChanged = true;
                            }
                        }
                    }
                }
            }

            return listChanged;
        }
    }

    /**
     * Runs once the bind from onStart or playTrack completes; it decides which playlist instance
     * the activity and service share and starts any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The service comes from the binder's serviceRef; the checks below allow for it being
            // null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            hasTimeText();
            refreshPlaybackUi();

            // After a rebind during a pause, the blinking time text is turned back on.
            if ((audioService != null) &&
                    isCurrentPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {

                startBlinking();
            }

            if ((playlist != null) &&
                    (audioService != null)) {

                // If the service already holds a non-empty playlist describing the same list, the
                // activity adopts that instance so the current index and playback state are
                // shared, and the adapter switches to it. If the service holds a different
                // non-empty list, nothing is handed over and that playback carries on.
                Playlist oldPlaylist = audioService.getPlaylist();

                if ((oldPlaylist != null) &&
                        (oldPlaylist.size() != 0)) {

                    if (playlist.isSameAs(oldPlaylist)) {

                        playlist = oldPlaylist;
                        // The same player type value goes into every PLAYER_TYPE extra this
                        // activity sends.
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(oldPlaylist);
                        }
                    }

                } else {

                    // A service with no playlist, or an empty one, takes this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }

                isCacheEnabled();

                // A pending launch-intent track wins over needsRefresh; both flags are cleared so
                // neither fires again on a later reconnect.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                    return;
                }

                if (needsRefresh) {

                    playTrack(0);
                    needsRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // On connect the service is told to use audio_cache.dat and is given this activity's
            // own Radio190608_cache.dat for requestMergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio190608_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // A disconnect drops metadataTask along with the binding.
            metadataTask = null;
            isCacheEnabled();
        }
    };

    /**
     * Reacts to the audio service's local broadcasts registered in onStart, updating the controls
     * strip and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list does not change these controls.
            if (!isCurrentPlaylistPlaying()) {

                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(intentAction)) {

                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for a missing or unknown name.
                String stateValue = intent
                        .getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);

                switch (playbackState) {

                    case Preparing:

                        // Preparing: show the new title and the pause button, stop any blinking
                        // and reset the progress to 0:00.
                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    case Stopped:

                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // On stop, any title other than the no_track text is blanked; a null
                        // statusText or the no_track message stays as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        // Playing: refreshPlaybackUi rewrites the time and restarts the one-second
                        // progressUpdater.
                        hasSeekBar();
                        hasTimeText();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();

                        break;

                    case Paused:

                        // Paused: the play button returns and the time text starts blinking until
                        // playback resumes or stops.
                        updatePlayButtons(false);
                        startBlinking();

                        break;

                    default:

                        break;
                }

                // Rows are redrawn after every state change so their play-state indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(intentAction)) {

                if (seekBar != null) {

                    // SEEK_POSITION is read as seconds, defaulting to 0, and goes both to the seek
                    // bar and to the formatted time text.
                    int seekTime = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTime);
                    setTimeText(TimeFormatter.format(seekTime));

                } else {

                    hasTimeText();
                    int seekTime = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekTime));
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {

                hasNowPlayingText();
                String action = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a non-empty text is replaced by "" unless the no_track message is
                // showing, so a stale title is not put back after a stop.
                if ((action == null) || (action.length() == 0)) {

                    action = getString(R.string.no_track);

                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {

                    action = "";
                }

                setTrackTitle(action);

            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(intentAction)) {

                // Ignored
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(intentAction)) {

                String error = intent
                        .getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

                // A missing error message leaves the current title in place.
                if (error != null) {

                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Receives the playlist manager's results for the load, save and expand requests sent by
     * loadPlaylist, savePlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {

                // Worked out before the playlist is replaced: true when the service has no
                // playlist or already plays the old one, so the service follows the reload only in
                // those cases.
                boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The repeat mode comes from getRepeatMode and the shuffle mode from preferences,
                // and both are stamped onto the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static; when it is null the
                // broadcast changes nothing.
                Playlist newList = Radio190608_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {

                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter update so the new list has the
                    // service's current index and state when its rows are drawn.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // A freshly loaded list is written back through the manager's save action.
                    savePlaylist();

                    if (isCurrentPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeText();
                    refreshPlaybackUi();

                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {

                        startBlinking();
                    }

                    isCacheEnabled();
                }

            } else if ("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {

                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {

                // Handled like PLAYLIST_LOADED except that nothing is saved from here
                // (expandPlaylist already asked the manager to save) and the refresh indicator is
                // stopped.
                boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Radio190608_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {

                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    if (isCurrentPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // The indicator stops even when the manager returned no playlist.
                stopRefreshIndicator();

            } else if ("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {

                // Ignore

            } else if ("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {

                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING has an effect:
                // it ends the refresh indicator that expandPlaylist started.
                String statusValue = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

                if (statusValue != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {

                        case ERROR_EXPANDING:

                            stopRefreshIndicator();
                            break;

                        default:

                            // Ignore
                            break;
                    }
                }
            }
        }
    }

    /**
     * While paused, each tick alternates the time text between visible and invisible; stopBlinking
     * makes it visible again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(

            new Runnable() {

                @Override
                public void run() {

                    if (timeCurrentView != null) {

                        timeCurrentView.setVisibility( blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Updates the time (and the seek bar when there is one) from the service's position and
     * reposts itself one second later while the service reports playing. Once playback stops or
     * pauses it is not reposted, and the chain ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {

        private static final int REFRESH_INTERVAL_SECONDS = 1;

        @Override
        public void run() {

            if (audioService != null) {

                int seconds;

                if (seekBar != null) {

                    seconds = audioService.getPosition();

                    // A position of -1 means none is available, and the text shows 0:00 instead.
                    if (seconds != -1) {

                        seekBar.setProgress(seconds);
                        setTimeText(TimeFormatter.format(seconds));

                    } else {

                        seekBar.setProgress(seconds);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // It is reposted on the same view that is updated, so removeCallbacks on
                        // that view cancels the chain.
                        seekBar.postDelayed(progressUpdater,
                                REFRESH_INTERVAL_SECONDS * 1000);
                    }

                } else {

                    hasTimeText();
                    seconds = audioService.getPosition();

                    if (seconds != -1) {

                        setTimeText(TimeFormatter.format(seconds));

                    } else {

                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        timeCurrentView.postDelayed(progressUpdater,
                                REFRESH_INTERVAL_SECONDS * 1000);
                    }
                }
            }
        }
    };

    /**
     * Back from the system write-settings screen. If the permission is now granted, the stored
     * ringtone request continues with its storage permission check; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (canWriteSettings()) {

                if ((pendingRequestCode != -1) &&
                        (pendingRingtoneType != -1)) {

                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }

            } else {

                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // Every result also reaches the base class, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Continues a ringtone request after the storage permission dialog. The request code picks the
     * ringtone type and pendingRingtoneType supplies the row position; a denial or an empty result
     * array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {

            case REQUEST_READ_EXTERNAL_STORAGE:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_EXTERNAL_STORAGE:

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every request code, including codes passed on to the
        // base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the control-strip buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(final View v) {

        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // Play always hands this activity's playlist to the service first, then sends
                    // the play action with the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;

                    if (playlist != null) {

                        index = playlist.getCurrentIndex();

                    } else {

                        index = 0;
                    }

                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio190608");
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // When the service holds this playlist, previous and next go through it. Otherwise
                // only the playlist's own cursor moves and the rows are redrawn, so the
                // highlighted row changes without starting playback.
                if (isCurrentPlaylistPlaying()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isCurrentPlaylistPlaying()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist
                            .next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between exactly two states.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // A missing playlist or repeat mode counts as OFF, and each press steps OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {

                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:

                        break;
                }
            }
        }
    }

    /**
     * The item id is the row's playlist position, because onCreateTrackContextMenu passes the
     * position as the id, and the group id selects the action. Groups 1 to 4 and 6 are the ones
     * that method adds.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int itemId = item.getItemId();

        // An id of -1 carries no position and goes straight to the base class.
        if (itemId == -1) {

            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {

            // Records the item and opens progress dialog 3; onPrepareDialog then starts the fetch
            // that eventually replaces it with info dialog 2.
            case 6:     // Track info

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {

                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            case 1:     // Ringtone

                // The ringtone, notification and alarm branches share one path: if WRITE_SETTINGS
                // is already allowed, go straight to the storage permission step; otherwise prompt
                // for the settings screen and resume in onActivityResult.
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {

                        setRingtoneWithPermission(REQUEST_READ_EXTERNAL_STORAGE, itemId);

                    } else {

                        requestWriteSettingsPermission(REQUEST_READ_EXTERNAL_STORAGE, itemId);
                    }
                }

                break;

            case 2:     // Notification sound

                if (notificationSoundEnabled) {

                    if (canWriteSettings()) {

                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE, itemId);

                    } else {

                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE, itemId);
                    }
                }

                break;

            case 3:     // Alarm sound

                if (alarmSoundEnabled) {

                    if (canWriteSettings()) {

                        setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE, itemId);

                    } else {

                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE, itemId);
                    }
                }

                break;

            case 4:     // Share

                // The share text comes from the row's metadata; when buildNowPlayingText returns
                // "" (no title and no uri), a generic listening_to text naming the app is used
                // instead.
                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {

                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {

                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }

                            intent = new android.content.Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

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

                    if (intent != null) {

                        startActivity(intent);
                    }
                }

                break;

            // Download then play: a PLAY intent for this row is wrapped in a PendingIntent that
            // the cache service receives as the autoplay action. A second PendingIntent carries a
            // load request for the saved playlist file. Each PendingIntent gets its own
            // RequestCodes.next() value, so the system does not merge them.
            case 11:    // Cache and play

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    // Live streams and items that are not downloadable are ignored silently.
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        int cacheCompleteReqCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {

                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio190608_PlaylistManager.getPackagePrefix());

                        if ((title != null) && !title.isEmpty()) {

                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio190608_PlaylistManager.createLoadIntent(this,
                                "Radio190608_playlist.json");

                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                cacheCompleteReqCode, intent, 0);

                        if (pendingIntent != null) {

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // service.
                            if (cacheService != null) {

                                cacheService.download(audioItem.uri, false,
                                        true, pendingIntent);

                            } else {

                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio190608");

                        } else {

                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:    // Cache

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        // Same routing as above but with AUTOPLAY false, so the file is only
                        // stored.
                        if (cacheService == null) {

                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);

                        } else {

                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;

            case 13:    // Cancel download

                // Cancelling needs the bound cache service; there is no intent fallback, so
                // nothing happens before it connects.
                if ((playlist != null) &&
                        (cacheService != null)) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {

                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14:
            // Groups 14 and 15 both play the row and log the same analytics event as a tap.
            case 15:    // Play

                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio190608");

                break;

            case 16:    // Pause

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; for any other row the selection does nothing. Auto-start is
                // switched off first.
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                break;

            case 17:    // Stop

                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                break;

            case 18:    // Reset progress

                if ((audioService != null) &&
                        (playlist != null)) {

                    boolean newTrack = false;

                    // For the current track, playback is stopped before the saved progress is
                    // reset to 0; for other rows only the progress is reset, which needs the cache
                    // service. The list is redrawn when either branch ran.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {

                            cacheService.setProgress(playlist
                                    .getUri(itemId), 0);
                        }

                        newTrack = true;

                    } else if (cacheService != null) {

                        cacheService.setProgress(playlist
                                .getUri(itemId), 0);

                        newTrack = true;
                    }

                    if (newTrack) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:    // Delete cached file

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {

                        // Same routing as the download branches: the bound service is called
                        // directly, otherwise a DELETE intent with the item's uri is sent.
                        if (cacheService == null) {

                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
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

        // true tells the framework the selection was handled here.
        return true;
    }

    /**
     * Sets up the controls, the list and the playlist source, and restores the track-info and
     * indicator state saved by onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190608_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {

            // The stub turns into the radio controls strip; NO_ID leaves the inflated root with
            // the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {

                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {

            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {

            stopButton.setOnClickListener(this);
        }

        // audio_main must contain the recycler view; several methods call
        // recyclerView.getAdapter() without checking it first.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {

            themeId = AppUtils.getThemeId(this);
        }

        boolean restoreTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track-info fetch was running when the activity was torn
            // down; it also lowers the load age below.
            if ((pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo"))
                    != null) {

                restoreTrackInfo = true;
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

                // The restored title is shown right away, before the service reconnects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {

            // The launch extra only counts on a fresh start; after recreation it is -1, so a
            // rotation does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file with a
        // maximum age of one day, or 0 while track info is showing or being fetched. Otherwise the
        // list is built synchronously from the four resource arrays.
        if (!Radio190608_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio190608_track_types,
                    R.array.Radio190608_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                long maxAge = DateUtils.DAY_IN_MILLIS;    // 24 hours

                if (showingTrackInfo || restoreTrackInfo) {

                    maxAge = 0;
                }

                loadPlaylist(maxAge);

            } else {

                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(Radio190608.this);

                builder.name = "Radio190608/radio_playlist_108";

                builder = builder.fromResources(Radio190608.this,
                        R.array.Radio190608_track_files,
                        R.array.Radio190608_track_titles,
                        R.array.Radio190608_track_descriptions,
                        R.array.Radio190608_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from preferences and repeat starts OFF, the same seed values
                // expandPlaylist uses.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                updatePlaylistView();
            }

        } else {

            // While the manager is still loading or expanding, its broadcast will bring the
            // playlist. On a fresh start the expandable flag is worked out again, and a running
            // expansion shows the refresh indicator.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio190608_track_types,
                        R.array.Radio190608_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio190608_PlaylistManager.isExpanding(this)) {

                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {

            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info view and 3 is the indeterminate progress
     * shown while info is fetched. Their contents are filled on each show by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case 2:     // Track Info

                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Radio190608.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Both closing paths clear the flag so a later recreation does not
                                // show the info again.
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

                break;

            case 3:     // Getting Track Info
            {
                final ProgressDialog progressDialog = new ProgressDialog(Radio190608.this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog cancels the fetch and forgets the item.
                        // removeDialog discards the managed instance, so the next request builds a
                        // fresh one.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }

            break;

            default:

                dialog =  super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item becomes an always-shown action when sharing is enabled. The refresh item is
     * kept only for expandable playlists, and an indicator requested before this point is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp
                        );
                }
            }

        } else {

            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {

                startRefreshIndicator();
            }

        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // The running fetch is cancelled and the pending item dropped, so no result arrives to
        // open dialogs in a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; processed decides whether the base class also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean processed = false;

        switch (item.getItemId()) {

            case R.id.stop:

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;

            case R.id.share:

                String text = "";

                // With a track loaded in the service, the text is the service's now-playing text
                // wrapped in listening_to, with the uri added for remote items. For example, "X"
                // on remote uri "u" gives listening_to("X") + " u". Otherwise the playlist's
                // current item goes through buildNowPlayingText.
                if ((audioService != null) &&
                        audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) &&
                            (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to,
                                nowPlaying);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if ((nowPlayingItem != null) &&
                            nowPlayingItem
                                    .isRemote()) {

                        if (text.length() > 0) {

                            text += " ";
                        }

                        text += nowPlayingItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }

                // Nothing usable gives a generic line naming the app, so a share always has text.
                if (text.length() == 0) {

                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }

                android.content.Intent intent =
                        new android.content.Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                processed = true;

                break;

            case R.id.shuffle_mode_off:

                // The shuffle items leave processed false, so the base class also receives them;
                // they pass no message, so no toast appears.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:

                // The repeat items are handled only when there is a playlist; without one they
                // fall through to the base class.
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;

            case R.id.refresh:

                // The scroll position is saved before the expansion replaces the adapter's list,
                // because updatePlaylistView restores it afterwards.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Refresh", "Radio190608");
                Analytics.trackEvent("Radio", "Refresh", null);

                processed = true;

                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                processed = true;
                break;

            default:

                break;
        }

        // The base class is asked only for items not handled here.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // The scroll position is stored on every pause, so restoreListPosition can reuse it after
        // a reload.
        saveListPosition();

        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:     // Track Info

                // Each optional section (artist, album, year, Shoutcast, description) shows its
                // heading, divider line and text only when the value is non-empty, and hides all
                // three otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {

                        titleText.setText((trackInfoTitle == null) ||
                                (trackInfoTitle.length() <= 0) ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle);
                    }


                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                        if (artistHeading != null) {

                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {

                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {

                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (artistHeading != null) {

                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {

                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {

                            artistText.setVisibility(View.GONE);
                        }
                    }


                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                        if (albumHeading != null) {

                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {

                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {

                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (albumHeading != null) {

                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {

                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {

                            albumText.setVisibility(View.GONE);
                        }
                    }


                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                        if (yearHeading != null) {

                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {

                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {

                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (yearHeading != null) {

                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {

                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {

                            yearText.setVisibility(View.GONE);
                        }
                    }


                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                        if (scHeading != null) {

                            scHeading.setVisibility(View.VISIBLE);
                        }

                        if (scLine != null) {

                            scLine.setVisibility(View.VISIBLE);
                        }

                        if (scText != null) {

                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (scHeading != null) {

                            scHeading.setVisibility(View.GONE);
                        }

                        if (scLine != null) {

                            scLine.setVisibility(View.GONE);
                        }

                        if (scText != null) {

                            scText.setVisibility(View.GONE);
                        }
                    }


                    View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descrLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descrText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                        if (descrHeading != null) {

                            descrHeading.setVisibility(View.VISIBLE);
                        }

                        if (descrLine != null) {

                            descrLine.setVisibility(View.VISIBLE);
                        }

                        if (descrText != null) {

                            descrText.setText(trackInfoDescription);
                            descrText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                // The scroll is posted so it runs after the new description text
                                // has been laid out; an immediate scrollTo would use the old
                                // height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {

                        if (descrHeading != null) {

                            descrHeading.setVisibility(View.GONE);
                        }

                        if (descrLine != null) {

                            descrLine.setVisibility(View.GONE);
                        }

                        if (descrText != null) {

                            descrText.setVisibility(View.GONE);
                        }
                    }

                }

                break;

            // Starts the fetch for the pending item. A live stream gets a Shoutcast query unless
            // its uri equals lastBadHtml, in which case empty info is shown at once. An asset is
            // opened from the APK, and anything else is read by StreamInfoTask from its uri.
            case 3:     // Getting Track Info

                if (pendingTrackInfoItem != null) {

                    final AudioItem trackInfoItem = pendingTrackInfoItem;

                    if (trackInfoItem.type.isLiveStream()) {

                        if (isNotLastBadHtml(trackInfoItem.uri)) {

                            pendingTrackInfoItem = trackInfoItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                                @Override
                                public void onTrackInfo(StreamInfo trackInfo) {

                                    showTrackInfo(trackInfoItem, trackInfo);
                                }
                            };

                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(trackInfoItem.uri);

                        } else {

                            showTrackInfo(trackInfoItem, StreamInfo.empty());
                        }

                    } else {

                        pendingTrackInfoItem = trackInfoItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(StreamInfo trackInfo) {

                                showTrackInfo(trackInfoItem, trackInfo);
                            }
                        };

                        // Asset uris are relative to the playlist's folder when it has a non-empty
                        // one, for example folder "radio" and uri "a.mp3" give "radio/a.mp3".
                        if (trackInfoItem.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            String uri;

                            try {

                                uri = trackInfoItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;

                                if ((assetFolder != null) &&
                                        !"".equals(assetFolder)) {

                                    uri = assetFolder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetInfoTask.execute(afd);

                            } catch (IOException e) {

                                // If the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog is removed on a later main-thread pass, not
                                // inside this prepare call.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {

                                    mainHandler.post(new Runnable() {

                                        public void run() {

                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                        } else {

                            StreamInfoTask fileTrackInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = fileTrackInfoTask;
                            String uri = trackInfoItem.uri;
                            fileTrackInfoTask.execute(uri);
                        }
                    }

                } else {

                    // No pending item (for example after a restore without one): the progress
                    // dialog is dismissed and the case is logged.
                    if (mainHandler != null) {

                        mainHandler.post(new Runnable() {

                            public void run() {

                                removeDialog(3);
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back to a stopped activity with an expandable playlist: after an earlier expansion
     * the list is expanded again, and after a save it is reloaded if no more than a day old; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio190608_PlaylistManager
                    .getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(DateUtils.DAY_IN_MILLIS);    // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {

            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {

            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {

                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE so the service exists while the activity is visible.
     * bindingPending is set before the call, so a second onStart before the connection arrives
     * does not bind again.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {

            bindingPending = true;

            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, keeping registrations one to one.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Updates the controls at once if the service is already connected; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart and stops all periodic UI work so nothing posts to views while the activity
     * is hidden.
     */
    @Override
    public void onStop() {

        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding; an expansion
        // saves its own result.
        if (playlistExpandable) {

            if (!Radio190608_PlaylistManager.isSavingOrExpanding(this)) {

                savePlaylist();
            }
        }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that is still pending is also unbound, which cancels the connection request.
        if (serviceBound || bindingPending) {

            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {

            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {

            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeBlinker != null) {

            timeBlinker.stop();
        }

        // Stops the progress chain only where refreshPlaybackUi posts it.
        if (timeCurrentView != null) {

            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The cached title and seek bar are dropped so the next start finds them again and
        // refreshPlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();

    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int itemColor) {

        // -1 means no status-bar colour was found; the controls strip keeps its background then.
        if (statusBarColor != -1) {

            this.statusBarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {

                musicControls.setBackgroundColor(this.statusBarColor);
            }
        }

        applyThemeColor(itemColor);
    }

    /**
     * Tints the play, pause and stop icons and the title and time texts. With -1 the colour is the
     * toolbar theme's primary colour; if the theme attribute is missing, the previous toolbarColor
     * stays in use.
     */
    private void applyThemeColor(int newToolbarColor) {
        if (newToolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
                newToolbarColor = ThemeUtils.getPrimaryColor(context);
                toolbarColor = newToolbarColor;
            }
        } else {
            toolbarColor = newToolbarColor;
        }

        toolbarTextColor = toolbarColor;
        // The secondary colour is derived from toolbarColor through the toolbar theme.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarTextColor = ThemeUtils.getSecondaryColor(context, toolbarColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {

            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {

            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {

            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {

            textView.setTextColor(toolbarColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {

            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio190608_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // The base class uses this to decide whether the parent activity can be reached from here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    public final void onTrackClick(int position) {

        // Negative positions are ignored and start no playback.
        if (position < 0) {

            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio190608");
    }

    /**
     * Builds the row menu: every entry uses the row position as its item id and an action code as
     * its group id, and onContextItemSelected reads both back. An invalid position gets no header
     * and no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                         int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isNotPhoneDevice to return true.
            if (ringtoneEnabled && isNotPhoneDevice()) {

                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {

                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {

                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {

                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Settings.System.canWrite only exists from API 23; earlier versions have no runtime check for
     * this, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns true when the TelephonyManager is unavailable or reports any phone type, and false
     * only for PHONE_TYPE_NONE.
     */
    private boolean isNotPhoneDevice()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The pending pair is stored first because the permission callbacks read it later. Without
     * WRITE_EXTERNAL_STORAGE, a rationale dialog or the system request is shown and the method
     * returns, and onRequestPermissionsResult finishes the job. With the permission granted, the
     * ringtone is set at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int ringtoneType) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case Dialog.BUTTON_POSITIVE:

                                        // The request code is read from the field when OK is
                                        // pressed, not from the method argument.
                                        ActivityCompat.requestPermissions(Radio190608.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:

                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }

            return;
        }

        switch (requestCode) {

            case REQUEST_READ_EXTERNAL_STORAGE:

                setRingtoneForType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE:

                setRingtoneForType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_EXTERNAL_STORAGE:

                setRingtoneForType(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:

                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Explains why the settings permission is needed, then opens the system write-settings screen
     * for this package; the answer comes back to onActivityResult under code 50. Cancel, any other
     * button or dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case Dialog.BUTTON_POSITIVE:

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:

                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the
     * position is valid, that the item is not a live stream, and that a ringtone is not being set
     * on a device with PHONE_TYPE_NONE. Any failure shows a toast; otherwise SetRingtoneService
     * receives the item, the playlist folder and the ringtone type.
     */
    private void setRingtoneForType(final int position, final int ringtoneType)
    {
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem;
                boolean isAudioItem = playlist.isValidIndex(position);

                if (isAudioItem) {

                    audioItem = playlist.getItem(position);

                } else {

                    audioItem = null;
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {

                        String ringtoneLabel = getRingtoneLabel(ringtoneType);

                        Toast.makeText(Radio190608.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneLabel),
                                Toast.LENGTH_LONG).show();

                    } else if (!isNotPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(Radio190608.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            String ringtoneLabel = getRingtoneLabel(ringtoneType);

            Toast.makeText(Radio190608.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument; the back
     * key or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A web uri
     * is appended after a space. With no title only the uri is used. A non-empty result is wrapped
     * in listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String text = "";

        if (audioItem != null) {

            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Empty strings count as missing, the same as null.
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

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

                if (audioItem.isRemote()) {

                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;

                } else {

                    text = title;
                }

            } else {

                String uri = audioItem.uri;

                if ((uri != null) && (uri.length() > 0)) {

                    text = audioItem.uri;
                }
            }
        }

        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    private void showToast(String message) {

        // A null or empty message shows nothing.
        if ((message != null) && (message.length() > 0)) {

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
     * Only the three RingtoneManager types used by this class map to a label; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneLabel(final int type) {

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

        String label = getString(stringId);

        return label;
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; the file name is fixed and not taken from this class's
     * name.
     */
    private SharedPreferences getAudioPreferences() {

        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode goes on the activity's playlist, on the service's playlist (often the same object
     * after onServiceConnected adopts it) and into preferences, where getShuffleMode reads it
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {

            servicePlaylist = audioService.getPlaylist();

        } else {

            servicePlaylist = null;
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after already sees
                // the new value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {

            showToast(message);
        }
    }

    /**
     * The service receives the mode through its own setter, the activity's playlist gets it
     * directly, and it is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {

            showToast(message);
        }
    }

    /**
     * The playlist is handed over through the manager's static before the SAVE intent starts,
     * because the service saves whatever that static holds.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.action.SAVE",
                null, this, Radio190608_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190608_playlist.json");

        Radio190608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state.
     */
    private boolean isCurrentPlaylistPlaying() {

        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.action.LOAD",
                null, this, Radio190608_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190608_playlist.json");

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, source, shuffle mode, repeat OFF
     * and owner class, and passes the resource array ids the service fills it from.
     * SAVE_AFTER_EXPANDING writes the result to the same file loadPlaylist reads. The indicator
     * started here ends on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190608.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio190608_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);

        builder.name = "Radio190608/radio_playlist_108";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist newPlaylist = builder.build();
        Radio190608_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190608_track_files);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190608_track_titles);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190608_track_descriptions);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190608_track_types);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190608_playlist.json");

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * The order is stored preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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

    private static Playlist.RepeatMode getRepeatMode() {

        return Playlist.RepeatMode.OFF;
    }

    private static boolean hasSeekBar() {

        return false;
    }

    private static boolean hasTimeText() {

        return true;
    }

    private static boolean hasNowPlayingText() {

        return true;
    }

    private static boolean isCacheEnabled() {

        return false;
    }

    // Returns whether the cached copy of a file is present on disk
    private boolean cachedFileExists(String fileName) {

        // A null or empty name counts as absent; the path comes from the cache service, so without
        // one the result is false.
        return (cacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {

        // If the service's old playlist matches the activity's, only the playback state is copied.
        // If it is a different list, the method returns and hands nothing over. If it is the same
        // list in another instance, the current index is carried over. If the service had no
        // playlist, the new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {

            Playlist oldAudioPlaylist = audioService.getPlaylist();

            if (oldAudioPlaylist != null) {

                Playlist.prepare();

                if (!oldAudioPlaylist.matches(playlist)) {

                    if (!oldAudioPlaylist.isSameAs(newPlaylist)) {

                        return;
                    }

                    // The old current index is kept when its item is still the service's current
                    // item. Otherwise the service's current item is looked up in the new list, by
                    // item and then by uri. For example, if the service plays Y and Y sits at
                    // position 2 of the new list, the index becomes 2.
                    int index = oldAudioPlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(oldAudioPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem oldTrack = audioService.getCurrentItem();

                        if (oldTrack != null) {

                            index = newPlaylist.indexOf(oldTrack);

                            if (index == -1) {

                                index = newPlaylist.indexOfUri(oldTrack.uri);
                            }

                        } else {

                            index = -1;
                        }
                    }

                    // An index that is not valid for the new list (including -1) leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {

                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that position with auto-start off.
     * The item is looked up through the adapter, so nothing plays before the adapter exists.
     */
    private void playTrack(final int position) {

        if (playlist != null) {

            playlist.setCurrentIndex(position);
        }

        TrackListAdapter audioListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(position) : null;

        if (item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is dropped so refreshPlaybackUi sets the new track's title.
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls once the connection arrives.
                if (!serviceBound) {

                    bindingPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

                } else {

                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Reads the position saveListPosition stored in this activity's own preferences; it defaults
     * to the top row.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {

            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {

            // -1 means no row is fully visible, and it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {

                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("listIndex", position);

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
     * The adapter is created once and given new playlists afterwards, so the RecyclerView keeps
     * its adapter. The scroll position is restored after every update.
     */
    private void updatePlaylistView() {

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            int rowId = R.layout.audio_list_row_radio190608;

            recyclerView.setAdapter(new TrackListAdapter(this, this,
                    this, playlist, rowId));

        } else {

            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) &&
                (audioService != null)) {

            // A pending autoplay starts only when the service is stopped, or paused on another
            // playlist, so an active playback is not interrupted. It is cleared either way.
            if (autoPlayTrack >= 0) {

                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (!needsRefresh) {

                return;

            } else {

                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {

                    playTrack(0);
                }
            }

            needsRefresh = false;
        }
    }

    /**
     * Only for this activity's playlist: writes the title (only when the title view was dropped),
     * the time and the button state, and restarts the progress chain while playing.
     */
    private void refreshPlaybackUi() {

        if ((audioService != null) &&
                isCurrentPlaylistPlaying()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seconds = audioService.getPosition();

                if (seconds != -1) {

                    setTimeText(TimeFormatter.format(seconds));

                } else {

                    setTimeText("0:00");
                }

                if (audioService.isPlaying() &&
                        (timeCurrentView != null)) {

                    timeCurrentView.removeCallbacks(progressUpdater);
                    // The earlier callback is removed first, so repeated calls keep a single
                    // one-second chain.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }

            } else {

                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(final boolean playing) {

        // The pause button shows only while playing this playlist; in every other case the play
        // button shows.
        boolean show = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (show) {

                playButton.setVisibility(View.GONE);

            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (show) {

                pauseButton.setVisibility(View.VISIBLE);

            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(final String text) {

        // The text is stored before the view lookup, so saved state keeps it even when the
        // controls strip has no title view.
        this.statusText = text;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(text);
        }
    }

    private void setTimeText(final String text) {

        if (timeCurrentView == null) {

            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {

            timeCurrentView.setText(text);
        }
    }

    private void startBlinking() {

        if (timeBlinker != null) {

            timeBlinker.start();
        }
    }

    private void stopBlinking() {

        // The time text is made visible again because a blink tick may have left it hidden.
        if ((timeBlinker != null) &&
                (timeCurrentView != null)) {

            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {

        if (seekBar == null) {

            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {

            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * With the menu item present, its action view is expanded now. Otherwise
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {

        boolean makeVisible = false;

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

        } else {

            makeVisible = true;
        }

        startProgressWhenReady = makeVisible;
    }

    private void stopRefreshIndicator() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void setTrackInfo(final AudioItem audioItem,
                              final StreamInfo trackInfo) {

        // A missing result, or the StreamInfo.empty() instance (compared by reference), gives just
        // the item title and an empty Shoutcast section. Otherwise the song title follows the item
        // title after a blank line, for example "Jazz" and "Tune" give "Jazz\n\nTune". Five status
        // lines are built from the station stats: online or offline by a non-zero status,
        // listeners, peak, max and bitrate.
        if ((trackInfo != null) &&
                (trackInfo != StreamInfo.empty())) {

            String crlf = System.getProperty("line.separator");

            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    audioItem.title + crlf + crlf +
                            trackInfo.getSongTitle() :
                    audioItem.title;

            trackInfoShoutcast = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);

        } else {

            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always empty here, so onPrepareDialog hides those sections;
        // the description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem,
                               final StreamInfo trackInfo) {

        // The fetch state is cleared at once, so onDestroy or a cancel no longer sees a running
        // task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {

            // The dialog swap is posted to the thread mainHandler belongs to: the progress dialog
            // is removed, the fields are filled, the scroll is reset and info dialog 2 is shown.
            mainHandler.post(new Runnable() {

                public void run() {

                    removeDialog(3);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNotLastBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNotLastBadHtml(final String url) {

        // A null url gives false, the same as a match.
        return (url != null) &&
                !url.equals(lastBadHtml);
    }
}
