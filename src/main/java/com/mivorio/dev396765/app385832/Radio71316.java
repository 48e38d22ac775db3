/*
 * Runs a radio station list screen that shows a playlist of stations, drives a bound AudioService
 * through play, pause and stop intents, and mirrors its state in the on-screen controls. Playlist
 * data comes either straight from resource arrays or from Radio71316_PlaylistManager. The manager
 * is asked to load, expand or save and answers with local broadcasts, while the playlist itself is
 * passed through its static last-playlist slot. Three local broadcast receivers are registered in
 * onStart and removed in onStop, together with the service binding. The activity and the service
 * can hold the same Playlist instance, so index, shuffle and repeat changes made here are seen by
 * playback. Track details are fetched by background info tasks behind a progress dialog, then
 * shown in a second dialog whose text survives recreation through the saved instance state.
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
 * Acts as its own click listener for the transport buttons and as the TrackListAdapter's row-click
 * and context-menu listener, so every list interaction ends up in this class.
 */
public class Radio71316 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative positions are dropped before any playlist or service work. A valid row goes through
     * playTrack, which moves the playlist index and asks the service to play, and then a "Play"
     * analytics event is recorded under the ROOTS category.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ROOTS, "Play", "Radio71316");
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id and
     * the action as its group id, and onContextItemSelected relies on exactly that pairing. An
     * invalid position returns before any entry or header is added, so the menu stays empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track info entry is offered only when the row holds a real item, because the
            // info dialog needs the item's uri and title.
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Each sound entry is gated by its allow flag. The ringtone entry also needs a
        // telephony-capable device. With the initial field values, only the share entry (plus
        // track info) is added.
        if ((ringtoneAllowed) && hasPhoneService()) {
            menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE_ID, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Request codes used for runtime permission requests and as pendingRequestCode values;
     * onRequestPermissionsResult and setAsSoundWithPermission map them back to the matching
     * RINGTONE_TYPE value.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sound type codes sent to SetRingtoneService and turned into a label by getSoundTypeName; any
     * value other than these three makes getSoundTypeName throw.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Stamped onto the service's playerType and into play intents each time this screen hands the
     * service a playlist or starts playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * Maximum playlist age, 86400000 ms (24 hours), sent with a normal load request; onCreate
     * sends 0 instead when it is restoring a track-info dialog.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * Context menu group ids pick the action in onContextItemSelected, while the item id carries
     * the row position, so these values only need to differ from one another and from -1.
     */
    private static final int CONTEXT_MENU_GROUP_ADD_TO_QUEUE_ID = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_ID = 14;
    private static final int CONTEXT_MENU_GROUP_START_PLAYBACK_ID = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_ID = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS_ID = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_ID = 19;
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_ID = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO_ID = 6;
    /**
     * Keys for onSaveInstanceState and onCreate; each key must stay identical on both sides, or
     * the restored field silently falls back to its default.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Local broadcast actions and extras exchanged with the audio service; the filter built in
     * onStart must list every action that AudioServiceReceiver tests.
     */
    private static final String STATE_CHANGED = "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = "com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ERROR_SENT = "com.mivorio.dev396765.app385832.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.mivorio.dev396765.app385832.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app385832.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev396765.app385832.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE";
    /**
     * Actions sent back by the playlist manager service; PlaylistManagerReceiver tells load,
     * expand and error results apart by these strings.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev396765.app385832.Radio71316.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev396765.app385832.Radio71316.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app385832.Radio71316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev396765.app385832.Radio71316.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev396765.app385832.Radio71316.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    /**
     * File name passed to every load, save and expand request, so all three operate on the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio71316_playlist.json";
    private static final String RINGTONE_SET = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR_SET_RINGTONE = "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR";
    /**
     * Analytics category for every event this screen records; getAnalyticsEventName lower-cases it
     * to build "radio_event".
     */
    private static final String ROOTS = "Radio";
    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Returns ROOTS in lower case plus "_event", i.e. "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ROOTS.toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names are read from a string-array resource rather than
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ROOTS;
    }

    /**
     * -1 marks the theme id as not yet resolved; onCreate fills it once, and the share actions
     * pass it to AppUtils.getAppName for the fallback text.
     */
    int themeId = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71316_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Carry the chosen sound action and row position across the permission dialog, the system
     * settings screen and the permission result callback. -1 means nothing is pending, and each
     * finished or cancelled path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /**
     * The list's playlist. onServiceConnected may swap it for the service's own instance when the
     * two are the same playlist, so that later index and mode changes reach playback directly.
     */
    private Playlist playlist;
    /**
     * Last text written to the title line; it is kept even when the view is missing and is saved
     * across recreation.
     */
    private String statusText;
    private int toolbarColor;
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    private Toast toast = null;
    private PlayerType playbackMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private TrackInfoTask cacheListener;
    /**
     * Set when the activity hands out its non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Filled by audioServiceConnection; onDestroy clears it. Most UI paths check it for null
     * before use.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection, while serviceBinding marks a bindService call
     * already made. onStart and playTrack check both so the activity does not bind twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Allow flags for the context menu entries; onContextItemSelected checks them again, so a
     * disallowed action does nothing even if its entry exists.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Runs when the audio service binding completes. It syncs the controls with the service,
     * reconciles playlists and consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference object; get() may yield null,
            // which is why the following steps test audioService again.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updateNowPlaying();

            // A paused service that is playing this playlist is shown by blinking the time text.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Playlist reconciliation. If the service already holds a non-empty playlist that
            // isSameAs this one, the activity adopts the service's instance and points the adapter
            // at it. If the service holds no playlist or an empty one, this screen's playlist is
            // pushed to it. A different non-empty playlist is left playing untouched.
            if ((playlist != null) && (audioService != null)) {

                Playlist p = audioService.getPlaylist();

                if ((p != null) && (p.size() != 0)) {
                    if (playlist.isSameAs(p)) {

                        playlist = p;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                }
                // A track index from the launch intent wins over autoPlayFirst. Both are cleared
                // after use, so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays set until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Translates audio service broadcasts into control updates. Every broadcast is ignored unless
     * the service is currently playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;
	        if (STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra must hold the exact name of a PlaybackState constant, since
                // valueOf maps names strictly.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button early and resets the seek bar and time to
                    // zero, so the previous track's position is not left on screen.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked, unless it already reads the no-track text, in
                    // which case that text is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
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
                // Rows show per-track playback state, so the whole list is rebound after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
	        } else if (POSITION_CHANGED.equals(action)) {
                // Both branches update the time text; only the first also moves the seek bar,
                // because the seek bar reference may be null.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(formatTime(newPosition));
                } else {
                    int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTimeText(formatTime(newPosition));
                }
	        } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // An empty now-playing text is replaced by the no-track label. When the service is
                // stopped, the title is blanked unless it already shows that label. For example, a
                // stopped service sending "Song" while the title reads "Song" ends with an empty
                // title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!TRACK_CHANGED.equals(action) && ERROR_SENT.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!RINGTONE_SET.equals(action)) {
                ERROR_SET_RINGTONE.equals(action);
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles playlist manager results. A load or expand result is read from the manager's static
     * last playlist, given this screen's shuffle and repeat modes, synced with the service and
     * shown in the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {
                // The service is to receive the new playlist only when it exists and either has no
                // playlist or already isSameAs this screen's playlist, so another screen's
                // playback is not replaced.
                boolean setServicePlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    setServicePlaylist = false;
                }

                // Repeat mode always starts OFF through getDefaultRepeatMode, while shuffle mode
                // comes from the stored preference via getShuffleMode.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The loaded playlist is taken from the manager's static slot rather than from the
                // intent; a null slot leaves the current list unchanged.
                Playlist s_playlist = Radio71316_PlaylistManager.getLastPlaylist();

                if (s_playlist != null) {

                    playlist = s_playlist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Carries over the service's current index and playback state into the new
                    // playlist before the list is redrawn, then saves the result back to the
                    // playlist file.
                    updatePlaylistFromPlaybackService(playlist);
                    refreshList();
                    savePlaylist();
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updateNowPlaying();
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean setServicePlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    setServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist s_playlist = Radio71316_PlaylistManager.getLastPlaylist();

                if (s_playlist != null) {

                    playlist = s_playlist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    updatePlaylistFromPlaybackService(playlist);
                    refreshList();
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                stopRefreshAnimation();

            } else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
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

    /**
     * On connection to the cache service, this sets its working cache file and asks it to merge
     * and delete this screen's own cache file. Disconnection clears the bound flag and
     * cacheListener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.requestMergeAndDelete("Radio71316_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Background pass that reconciles the cache service's records for every playlist row with
     * files on storage, network state and the current playback. It returns true when any record
     * changed, so onPostExecute can rebind the list. The activity field must be set before
     * execute, and the loop stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio71316 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // validNetwork actually holds whether storage is readable, and validCacheNetwork
                // whether a network connection exists; the file checks use the first and queued
                // downloads the second.
                boolean validNetwork = NetworkState.isStorageReadable();
                boolean validCacheNetwork = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When another playlist is playing, the empty item is compared against each
                    // row, so no row counts as current.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int p = 0; (p < itemCount) && !isCancelled(); p++) {
                        AudioItem audioItem = activity.playlist.getItem(p);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean current = audioItem.isSameAs(item);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone (or whose storage
                                // is unreadable) loses the downloaded flag.
                                if (cache.downloaded) {
                                    if (!(validNetwork && activity.cachedFileExists(cache.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        update = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (validNetwork && activity.cachedFileExists(cache.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                // Queued items start downloading once a network is present, but
                                // only downloadable, non-live items.
                                if (validCacheNetwork && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingThisPlaylist || !current)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The current item gets its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service skips
                            // the row without marking a change.
                            if (isPlayingThisPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();

                    for (int p = 0; (p < itemCount) && !isCancelled(); p++) {
                        AudioItem audioItem = activity.playlist.getItem(p);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                                if (cache.downloaded) {
                                    if (validNetwork && activity.cachedFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (validNetwork && activity.cachedFileExists(cache.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return update;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is rebound only when the pass changed something and was not cancelled in
            // the meantime.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read in onSaveInstanceState to
     * capture the scroll offset.
     */
    private View trackInfoView;

    /**
     * Item whose details are being fetched. It is saved across recreation so that the recreated
     * progress dialog restarts the fetch in onPrepareDialog.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri to decide whether to fetch stream info again; this field
     * is only read, saved and restored here.
     */
    volatile String lastBadHtml;

    /**
     * Returns true for any non-null uri that differs from lastBadHtml, including when lastBadHtml
     * is null; a null uri always yields false.
     */
    private boolean isNewTrackInfoHtml(String trackUri) {
        return (trackUri != null) && (!trackUri.equals(lastBadHtml));
    }

    /**
     * Called from the info task listener. The task and item references are cleared first, so the
     * progress dialog's cancel handler finds no task to cancel. The dialog swap is posted to the
     * handler, created on the main thread, so it runs there whatever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    setTrackInfo(item, streamInfo);
                    // The new content starts at the top; onPrepareDialog scrolls to this value
                    // after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    Analytics.trackEvent(ROOTS, "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info. With stream info, the title
     * becomes the item title, a blank line and the song title, e.g. "Station" and "Song" give
     * "Station", newline, newline, "Song". trackInfoShoutcast then lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * cleared so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // The empty StreamInfo is detected by reference comparison with StreamInfo.empty().
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + streamInfo.getSongTitle() : item.title;
            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private final Handler handler = new Handler();

    private TextView timeCurrentView;
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick flips the time text between visible and invisible; it runs while playback is
     * paused and is stopped by stopBlinking or onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position, then reposts itself every
     * 1000 ms while the service is playing. It is posted on the seek bar when one exists,
     * otherwise on the time view, and onStop removes it from both. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTimeText(formatTime(progress));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Makes a row the current track and asks the service to play it. The playlist index is moved
     * even when the function then returns because the adapter has no item there or no service is
     * bound.
     */
    private void playTrack (int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(which) : null;

        if ((audioItem == null) || (audioService == null)) {
            return;
        }

        // The service is given this playlist before the play intent, so the track index in the
        // intent refers to these rows.
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_RADIO;
        audioService.setAutoStart(false);

        Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        playIntent.putExtra(EXTRA_TRACK_INDEX, which);
        // Starting the service, not just binding it, lets playback continue after this activity
        // unbinds in onStop.
        startService(playIntent);

        // Clearing the cached title view makes updateNowPlaying write the new now-playing text,
        // since it sets the title only when this reference is null.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Stores the text even when the view cannot be found, so it can be saved and restored; the
     * view is looked up once and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Shows exactly one of play or pause. A playing state counts only when the service is playing
     * this screen's playlist, so another playlist's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Track index from the launch intent, -1 when none; refreshList or onServiceConnected consumes
     * it, whichever first finds both playlist and service.
     */
    private int autoPlayTrack = -1;

    private boolean autoPlayFirst;

    /**
     * True when the playlist is managed by the playlist manager service (load, expand, save);
     * false when it is built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and a telephony-capable device for ringtones. Each failure shows a toast. Only when all pass
     * is SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(final int pos, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(pos)) {
                audioItem = playlist.getItem(pos);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String title = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type));
                    Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                } else if ((!hasPhoneService()) && (type == RINGTONE_TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type code to its label: 1 gives ringtone, 2 notification sound, 4 alarm sound;
     * any other code throws IllegalArgumentException.
     */
    private String getSoundTypeName(int id) {
        String title;

        switch (id) {
            case RINGTONE_TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + id);
        }
        return title;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the controls and list, restores saved dialog and status state, then decides where the
     * playlist comes from. Service binding and receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71316_activity_title);

        // The stub is swapped for the radio controls layout; NO_ID lets the inflated root keep the
        // id from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Becomes true when a track-info dialog was showing or being fetched; it forces the
        // playlist load below to use a max age of 0.
        boolean x2nd_Launch = false;
        if (savedInstanceState != null) {

            x2nd_Launch = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = x2nd_Launch;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                x2nd_Launch = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored text is written to the title line right away rather than waiting for
            // the service.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh launch, so recreating the activity does
            // not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is requested from it, and a fixed one
        // is built here from the four resource arrays. When the manager is busy, its pending
        // broadcast supplies the playlist, and only the refresh flags are set (on a fresh launch)
        // plus the spinner if it is expanding.
        if (!Radio71316_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71316_track_types, R.array.Radio71316_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A plain launch sends PLAYLIST_MAX_AGE_MILLIS (86400000); a recreation with a
                // track-info dialog sends 0.
                long maxAge = !showingTrackInfo && !x2nd_Launch ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // The fixed playlist starts with repeat OFF, shuffle from preferences, and this
                // class name as owner, then is shown immediately through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71316/radio_playlist_63";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71316_track_files, R.array.Radio71316_track_titles, R.array.Radio71316_track_descriptions, R.array.Radio71316_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71316_track_types, R.array.Radio71316_track_files);
            }

            if (Radio71316_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 asks applyToolbarColors to take the control color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sends a LOAD request with the playlist file name and maximum age; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio71316.PlaylistManager.action.LOAD",
                null,
                this,
                Radio71316_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private int displayRotation = -1;

    /**
     * needRefreshAction decides whether the refresh menu item is kept. startProgressWhenReady
     * remembers a spinner request made before that item existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Looks the view up once and caches it; without the view the text is simply dropped.
     */
    void setCurrentTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Builds share text from a track. Details follow the title in parentheses in artist, album,
     * year order, comma-separated, e.g. title "T", artist "A", album "B" gives "T (A, B)". Remote
     * items append a space and the uri. With no title the uri alone is used. Null items, and items
     * with neither title nor uri, give an empty result.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; an empty one is returned as is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the pending action, then makes sure storage write permission is held. If a rationale
     * is due, a dialog asks first; otherwise the system request is made directly. Both paths
     * finish in onRequestPermissionsResult using pendingIndex. With permission already granted,
     * the sound is set at once and the pending state is cleared.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71316.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsSound(index, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(index, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(index, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, then stores it.
     * getShuffleMode reads that stored value first, so it also decides the mode of later loads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter, to the local playlist and to
     * preferences; playlist loads take their repeat mode from getDefaultRepeatMode instead.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener that switches on the button id; a back press or
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False without a cache service or with a null or empty path; otherwise checks the file at the
     * path the cache service resolves.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Asks the user to allow system settings changes. OK opens the system screen for this package;
     * the return lands in onActivityResult, which resumes the pending action through
     * setAsSoundWithPermission if the permission is now held.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping playback position. When the
     * service's playlist does not match the old one but isSameAs the new one, the current index is
     * carried over. That index is kept if the service's item at it is still the one playing;
     * otherwise the playing item is searched in the new list by item, then by uri. A service
     * playlist that is neither returns before anything is changed.
     */
    private void updatePlaylistFromPlaybackService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 and its item 3 is the playing item, so
                    // index 3 is kept; had item 3 differed, the playing item might be found at 5
                    // in the new list.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist also copies the service's playback state, so its rows show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing another.
     */
    private void showToast(String message) {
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
     * With -1 the control color is taken from the toolbar theme's primary color, keeping the
     * previous value when no theme attribute exists; any other value is used as given. The play,
     * pause and stop icons and both text lines are tinted with that color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist with this
     * screen's name, modes and owner is seeded into the manager's static slot first, then the four
     * array ids are sent together with the file name and a save-after-expanding flag. The spinner
     * runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71316.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71316_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71316/radio_playlist_63";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71316_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71316_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71316_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71316_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71316_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and then only swaps its playlist, restores the saved scroll
     * position, and consumes pending auto-play. Auto-play starts only when the service is stopped,
     * or paused on a different playlist. For example, with autoPlayTrack 2 and a stopped service,
     * row 2 plays and the request is cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71316));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * One private preferences file holds the shuffle and repeat settings read and written by this
     * screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode, then the local playlist's, then the service's, and falls back to
     * SEQUENTIAL. A stored value must be an exact ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Uses the activity's own preferences file; a missing entry scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Forces the time text visible after stopping, so it is not left hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M no special permission is needed to write system settings, so this is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Counts a missing telephony manager as having phone service; only a reported PHONE_TYPE_NONE
     * disables ringtone actions.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action when the menu item exists. Otherwise the request is remembered so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Works only while the service plays this playlist. The title is updated only when the cached
     * title view is null, as after playTrack or onStop. The progress updater is removed before
     * being reposted so only one copy runs, and the button state follows the service.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts, since
     * the manager reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71316.PlaylistManager.action.SAVE", null, this,
                Radio71316_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio71316_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the return from the system write-settings screen. A pending sound action resumes
     * only when both the request code and the row are set; a denial clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingIndex != -1)) {
                    setAsSoundWithPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands this playlist to the service and plays its current index, or 0
     * without a playlist. Pause and stop simply forward to the service. Previous and next go
     * through the service when it plays this playlist; otherwise they only move the local index
     * and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ROOTS, "Play", "Radio71316");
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
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and confirms with a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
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
     * The item id is the row position set by onCreateTrackContextMenu, and the group id is the
     * action; an id of -1 is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Remembers the row's item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the actual fetch.
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    gettingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
            }
            return true;
        }

        // Set when a track has been started, so the play event is logged
        boolean played = false;
        switch (groupId) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE_ID:
                if (ringtoneAllowed) {
                    // On Android M and later, the system settings permission is obtained first;
                    // storage permission is then handled by setAsSoundWithPermission.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE_ID:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getShareText(audioItem);
                            // When the track gives no share text, the message falls back to the
                            // app name wrapped in the listening_to string.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Queues a download that starts playback when done. The play request is wrapped in a
            // PendingIntent carrying the row, player type, playlist id, manager prefix, title and
            // a second PendingIntent that reloads the playlist file. Fresh request codes from
            // RequestCodes.next() keep these PendingIntents from matching earlier ones.
            case CONTEXT_MENU_GROUP_ADD_TO_QUEUE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71316_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio71316_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_ID:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY_ID:
            case CONTEXT_MENU_GROUP_START_PLAYBACK_ID:
                playTrack(itemId);
                played = true;
                break;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            case CONTEXT_MENU_GROUP_PAUSE_ID:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_ID:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resetting the current playing row also stops playback before its saved progress is
            // set to 0; other rows only need the cache service. The list is redrawn only when
            // something changed.
            case CONTEXT_MENU_GROUP_RESET_PROGRESS_ID:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound, else through a
            // DELETE intent.
            case CONTEXT_MENU_GROUP_DELETE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play and add-to-queue actions set played, so only they record a "Play" event.
        if (played) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent(ROOTS, "Play", "Radio71316");
        }
        return true;
    }

    /**
     * Managed dialogs are created once and reused. Both ways of closing the info dialog clear
     * showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and drops the dialog so it
                // is built fresh next time; with no task running, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
     * The share action is pinned to the toolbar when enabled. The refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed is started now.
     */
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
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the fetch task and blink timer and drops the service reference; the binding itself was
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled options return true; the shuffle items return false after changing the mode, so the
     * superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, so the rebuilt list can return to it
                // through refreshList.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ROOTS, "Refresh", "Radio71316");
                Analytics.trackEvent(ROOTS, "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Shares the service's now-playing text, plus the uri for a remote current item, when
            // the service has a track. Otherwise it shares the current row's share text, and falls
            // back to the app name when both are empty.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the reused info dialog. Each of the artist, album, year, stream-info and description
     * sections, with its heading and divider, is shown only when its text is non-empty, and an
     * empty title is replaced by a placeholder.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Starts the fetch for the progress dialog. Live streams use ShoutcastInfoTask unless
            // their uri equals lastBadHtml, in which case empty info is shown at once. Assets use
            // AssetInfoTask and other items use StreamInfoTask. Each task reports to
            // showTrackInfo.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        gettingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                gettingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo streamInfo) {
                        showTrackInfo(item, streamInfo);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set, e.g.
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is closed and the failure is recorded in
            // analytics.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                });
            }
            Analytics.trackEvent(ROOTS, "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request with the row saved in pendingIndex. A denial does
     * nothing more, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * On return to an expandable playlist, the ads are refreshed, and the playlist is expanded
     * again if the manager last expanded it, or reloaded if it last saved it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71316_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state. The scroll offset is captured only while the info dialog
     * is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Refreshes the player type, binds to the service with a START action unless a binding exists
     * or is in progress, and registers each receiver once. The control state is refreshed at the
     * end.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(ERROR_SENT);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(ERROR_SET_RINGTONE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds and unregisters everything onStart set up, and stops the progress
     * updater. Cached views are dropped so they are looked up again, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio71316_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the controls' background unchanged; the foreground color
     * always goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
