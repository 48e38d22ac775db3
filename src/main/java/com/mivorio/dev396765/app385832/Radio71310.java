/*
 * Screen that lists a fixed set of radio tracks and drives playback through a bound AudioService.
 * It offers play, pause, stop, previous, next, shuffle and repeat controls plus a per-track
 * context menu. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, requested from Radio71310_PlaylistManager. The manager hands
 * results back through a static current playlist plus local broadcasts, which
 * PlaylistManagerReceiver turns into syncPlaylist, refreshList and savePlaylist calls. onStart
 * binds the audio service and registers three local receivers and onStop undoes both, so
 * service-dependent code must tolerate audioService being null. Context menu entries carry the
 * track position as item id and the action as group id, and ringtone actions pass through a
 * write-settings and storage permission chain held in pendingPermRequest and pendingPermType.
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
import android.graphics.Color;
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
 * Implements the control-button click listener and both TrackListAdapter callbacks, so refreshList
 * passes this activity to the adapter as the row click listener and as the context-menu listener.
 */
public class Radio71310 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Keys in the activity's own getPreferences file. saveState writes the first fully visible row
     * under KEY_LIST_INDEX and, when a playlist exists, its playback state name and current index;
     * restoreScroll reads KEY_LIST_INDEX back, defaulting to row 0.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate. KEY_GETTING_TRACK_INFO
     * holds the AudioItem whose info was still being fetched, so a recreated activity knows to
     * resume that fetch; KEY_TRACK_INFO_SCROLL_Y is stored only while the info dialog is showing.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * File name handed to Radio71310_PlaylistManager in the LOAD, SAVE and EXPAND requests and in
     * the load intent attached to download-and-play, so all of them refer to the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio71310_playlist.json";
    private static final String EXTRA_MANAGER_FILENAME = "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app385832.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev396765.app385832.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev396765.app385832.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD";

    /**
     * Actions AudioService broadcasts through LocalBroadcastManager; onStart builds
     * AudioServiceReceiver's filter from all five, and the receiver compares the action against
     * these same strings with equals.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app385832.broadcast.ERROR";

    /**
     * Result actions of SetRingtoneService, which setRingtone starts; SetRingtoneReceiver is
     * registered for both in onStart and unregistered in onStop.
     */
    private static final String RINGTONE_SET_INTENT = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_INTENT = "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR";

    /**
     * Actions the playlist manager broadcasts. PlaylistManagerReceiver adopts the manager's
     * current playlist on LOADED and EXPANDED, starts an expansion on NOT_LOADED, and hides the
     * refresh spinner on EXPANDED and on an ERROR whose status is ERROR_EXPANDING.
     */
    private static final String PLAYLIST_LOADED_INTENT = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_INTENT = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_INTENT = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_INTENT = "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.broadcast.ERROR";

    /**
     * Written into EXTRA_PLAYER_TYPE extras and into audioService.playerType each time this
     * activity hands a playlist to the service, so the service is told the same player type on
     * every such path.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Maximum age sent with LOAD requests: 86,400,000 ms is 24 × 60 × 60 × 1000, one day. onCreate
     * sends 0 instead when a track info dialog is being restored, and onRestart sends this value
     * when the manager reports SAVED.
     */
    private static final long SAVED_PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO is what starts the info fetch; DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateTrackContextMenu adds each entry with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group
     * and reads the position back from the item id. MENU_ITEM_PLAY_THIS + 1, which is 15, is
     * handled like MENU_ITEM_PLAY_THIS.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY_THIS = 14;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET_PROGRESS = 18;
    private static final int MENU_ITEM_DELETE = 19;

    // Request codes
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * Each request code also selects the ringtone type: 1 maps to RingtoneManager.TYPE_RINGTONE, 2
     * to TYPE_NOTIFICATION and 3 to TYPE_ALARM, both in requestRingtonePermission and in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen; it differs from 1 to 3 so
     * onActivityResult can recognise the return from that screen and resume the stored ringtone
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ringtone request waiting on a permission: pendingPermRequest holds a request code from 1 to
     * 3 and pendingPermType holds the track position passed as audioIndex; -1 in either means
     * nothing is pending. requestRingtonePermission and showRequestWriteSettings set both, and
     * declining a dialog, any permissions result, or an ungranted return from settings resets both
     * to -1.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType before the audio service is
     * bound.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stays -1 until onCreate resolves it with AppUtils.getThemeId; it is passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int themeId = -1;

    private Toast toast = null;

    private String statusText;

    /**
     * Tint for the control icons and texts, replaced by applyToolbarColor; toolbarColor is set in
     * onToolbarSwatchReady when the swatch isn't white, and toolbarBackColor is derived from the
     * text color through the toolbar theme's secondary color.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int toolbarBackColor = 0xDFFFFFFF;

    /**
     * Gates for the per-track context menu. Each of the four entry flags is checked when the entry
     * is added in onCreateTrackContextMenu and again in onContextItemSelected, so with a flag
     * false the entry isn't offered and a selection of that group does nothing. shareMenuAllowed
     * decides whether the options menu keeps its share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Phase for blink(); each call flips it, so the time view alternates between visible and
     * invisible while blinkRunner runs.
     */
    private boolean blinkState = false;

    /**
     * audioService is set in onServiceConnected and cleared in onDestroy. bindRequested turns true
     * when bindService is called and audioBound when the connection arrives; onStart binds only
     * while both are false, and onStop unbinds when either is true and then resets both.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean bindRequested = false;

    /**
     * Set true and false by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    /**
     * True when Playlist.isExpandable reports the playlist comes through the playlist manager.
     * Then onCreate requests a load instead of building it from resources, onStop asks the manager
     * to save it, and onRestart reloads or re-expands it. It is kept in the Bundle so recreation
     * keeps the choice while the manager is still busy.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshList with a bound service, or the next service connection, plays
     * track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist the list shows and the controls act on. It is replaced by the manager's playlist on
     * LOADED and EXPANDED broadcasts, and by the service's own instance in onServiceConnected when
     * isSameAs reports the same playlist, so the UI and the service then share one object.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A Handler built without a Looper argument attaches to the thread that constructs the
     * activity, the main thread; dialog removal, error toasts and the track info dialog are posted
     * through it.
     */
    private final Handler uiHandler = new Handler();

    private TrackInfoTask trackInfoTask;
    /**
     * infoTask is the running track info fetch, cancelled by the progress dialog's cancel listener
     * and by onDestroy. contextItem is the item whose info is being fetched and is saved in the
     * Bundle so a recreated activity resumes the fetch. lastBadHtml is the location isNewBadHtml
     * compares against; a live stream with that location skips the metadata fetch.
     */
    TrackInfoTask infoTask;
    AudioItem contextItem;
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Contents of the track info dialog kept as plain fields so onSaveInstanceState can store them
     * and onPrepareDialog can refill a recreated dialog. trackInfoView is the layout inflated in
     * onCreateDialog; showingTrackInfo is cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshList and onServiceConnected first has both a playlist and a bound service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * refreshMenuItem is the refresh action, null before the menu exists or after it was removed.
     * startProgressWhenReady records a spinner request made while refreshMenuItem was null so
     * onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh action stays
     * in the menu. Both flags are kept in the Bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private AudioCacheService cacheService;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Static fields, so they are shared by every instance of the activity and outlive recreation
     * within the process.
     */
    private static boolean firstRun = true;
    private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();

    /**
     * Lowercases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71310_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" key.
        return compatHelper.isReachable(this, "material");
    }

    /**
     * Registered in onStart for RINGTONE_SET_INTENT and RINGTONE_ERROR_INTENT and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_INTENT.equals(action)) {
            } else if (RINGTONE_ERROR_INTENT.equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts while the activity is started. LOADED and EXPANDED
     * both adopt Radio71310_PlaylistManager.getCurrentPlaylist() with repeat forced to OFF and the
     * stored shuffle mode, line its current track up with the service, and redraw the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_INTENT.equals(action)) {
                // Computed before playlist is replaced because it compares the service's playlist
                // with the old UI playlist: true when the service has no playlist yet or holds
                // this screen's playlist. Only then is the service handed the new instance below;
                // a service holding some other playlist keeps it.
                boolean playFirstTrack = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                // The manager passes its result through a static holder rather than the intent;
                // null means there is nothing to adopt and the rest of the branch is skipped.
                Playlist newPlaylist = Radio71310_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncPlaylist runs before refreshList so the adapter draws the rows with the
                    // current index already matched to the service's track.
                    syncPlaylist(playlist);
                    refreshList();
                    // After a load the adopted playlist, with the repeat and shuffle modes just
                    // applied, is written back through a SAVE request.
                    savePlaylist();
                    if (playFirstTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    updateUi();

                    // A paused session on this playlist makes the time view blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }

                }

            } else if (PLAYLIST_NOT_LOADED_INTENT.equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays;
                // the manager answers that request with an EXPANDED or ERROR broadcast handled
                // here.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_INTENT.equals(action)) {
                // Same adoption as LOADED but with no SAVE request, since expandPlaylist already
                // asks the manager to save after expanding, and with no updateUi or blink check.
                // The spinner is hidden even when the manager returned no playlist.
                boolean playFirstTrack = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio71310_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (playFirstTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                hideRefreshSpinner();
            } else if (PLAYLIST_SAVED_INTENT.equals(action)) {

            } else if (PLAYLIST_ERROR_INTENT.equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a name PlaylistStatus doesn't
                // declare. Only ERROR_EXPANDING has an effect: it stops the spinner that
                // expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Handles the return from the write-settings screen opened by showRequestWriteSettings. When
     * settings are now writable and a request is still stored, the ringtone flow resumes at the
     * storage permission check with the stored request code and track position; otherwise the
     * pending pair is reset.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermType != -1) {
                    requestRingtonePermission(pendingPermRequest, pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as startService actions
     * and do nothing while audioService is null; previous and next use the service when it holds
     * this playlist and otherwise move the local index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play action so the track index
                    // in the intent refers to it; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71310");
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
                // If the audio service is running the current audio playlist, use it to
                // change track.
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist only checks that the service holds this playlist, so
                    // the previous action goes to the service even while it is paused or stopped.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this playlist only the local current index moves and
                    // the rows are redrawn; nothing starts playing. A null playlist shows the
                    // no-playlist toast instead.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // If the audio service is running the current audio playlist, use it to
                // change track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Same as previous, stepping forward; the advance is marked MANUAL because it
                    // comes from the button, not from a track ending.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between two states: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL. getPlaylistMode reads the stored preference first, so the
                // toggle starts from the last saved choice rather than from the playlist object.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode counts as
                // OFF, so a tap sets ONE_TRACK on the service and in preferences even though there
                // is no playlist object to update.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }


    /**
     * Dispatches on the group id, which names the action, and treats the item id as the row
     * position that onCreateTrackContextMenu stored there. An item id of -1 and any group not
     * listed go to super; every listed group returns true even when its checks stop it from doing
     * anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Ringtone, notification and alarm share one chain: with writable system settings
            // (always true before M) the storage permission is checked next; otherwise the
            // write-settings prompt comes first and onActivityResult resumes the same request
            // afterwards.
            case MENU_ITEM_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION,
                                id);
                    } else {
                        showRequestWriteSettings(REQUEST_RINGTONE_PERMISSION,
                                id);
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION,
                                id);
                    } else {
                        showRequestWriteSettings(REQUEST_NOTIFICATION_PERMISSION,
                                id);
                    }
                }
                break;
            case MENU_ITEM_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM_PERMISSION,
                                id);
                    } else {
                        showRequestWriteSettings(REQUEST_ALARM_PERMISSION,
                                id);
                    }
                }
                break;
            case MENU_ITEM_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // The position comes from the menu item id; a null item shows the
                        // could-not-get-item toast and nothing is shared.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // buildTrackLabel already wraps the label in the listening_to text; an
                            // empty label, meaning no title and no location, falls back to
                            // listening_to with the app name.
                            String artistAndTitle = buildTrackLabel(audioItem);
                            if (artistAndTitle.length() == 0) {
                                artistAndTitle = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, artistAndTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only downloadable items that aren't live streams are cached; for any other
                    // item this entry does nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two fresh request codes from RequestCodes.next: this one for the play
                        // PendingIntent and another for the load PendingIntent below.
                        // PendingIntents with the same component, action and request code count as
                        // equal, and flag 0 returns the existing one with its old extras, so
                        // distinct codes keep each request's own track index and title.
                        int offset = RequestCodes.next();
                        Playlist intentPlaylist = playlist;
                        String intentTitle = audioItem.title;

                        // Play request addressed to AudioService, carrying the row position, this
                        // playlist's id, the manager's preferences name and the title when
                        // non-empty; it is wrapped as a PendingIntent and handed to the cache
                        // service with the download.
                        Intent intent = new Intent(
                                "com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, id);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                        if (intentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", intentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71310_PlaylistManager.getPreferencesName());
                        if (intentTitle != null && !intentTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", intentTitle);
                        }


                        // A PendingIntent that asks the manager to load PLAYLIST_FILENAME travels
                        // inside the play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio71310_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent playIntent = PendingIntent.getService(this, offset,
                                intent, 0);

                        if (playIntent != null) {
                            // A bound cache service is called directly with the play
                            // PendingIntent; otherwise AudioCacheService is started with the
                            // DOWNLOAD action, the location, AUTOPLAY true and the same
                            // PendingIntent.
                            if (cacheService != null) {
                                // If service is running, ask it to play the track.
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                // Otherwise, ask the service to download and play the track.
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71310");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same download without a play request: AUTOPLAY false when starting the
                        // service, downloadFile when it is bound.
                        if (cacheService == null) {
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Deletes the cached copy for the item's location, directly when the cache service is
            // bound and through a DELETE action otherwise.
            case MENU_ITEM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI,
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unlike download and delete, cancelling has no startService route; with no bound
            // cache service nothing happens.
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stores the item in contextItem and shows the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO picks contextItem up and starts the fetch.
            case MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        contextItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Both group ids play the track at the item-id position, the same as a row click.
            case MENU_ITEM_PLAY_THIS:
            case MENU_ITEM_PLAY_THIS + 1:
                playTrack(id);

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71310");
                break;

            // Pause and stop act only when this playlist is the service's and the chosen position
            // is its current index, so choosing them from another row's menu does nothing.
            // setAutoStart(false) is applied before the action reaches the service.
            case MENU_ITEM_PAUSE:
                if (audioService != null) {
                    boolean nowPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (nowPlaying) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_ITEM_STOP:
                if (audioService != null) {
                    boolean nowPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (nowPlaying) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track of the service's playlist, playback is stopped and the stored
            // progress for its location set to 0 when the cache service is bound; for any other
            // track only the progress is reset, and only with a bound cache service. The rows are
            // redrawn when either branch ran.
            case MENU_ITEM_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;

                    boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (nowPlaying) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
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

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores saved state and obtains the playlist: built at once from
     * resources, requested from the manager, or, while the manager is already busy, left to its
     * broadcast. Binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71310_activity_title);

        // Inflate the media controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout replaces the stub; with NO_ID as the inflated id the inflated root
        // keeps the id from its own layout. If inflation yields no view the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find buttons now that the view is inflated.
        if (playButton == null) {
            // The buttons live in the inflated controls layout, so they are looked up after
            // inflation, each one only while its field is still null.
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

        // The list must exist in audio_main; recyclerView is dereferenced without null checks
        // here, in playTrack and in the click and receiver code.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Becomes true when the Bundle carries an item whose info was still being fetched;
        // together with showingTrackInfo it makes the load request below use a max age of 0.
        boolean setShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            contextItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (contextItem != null) {
                setShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The status line goes straight into the title view so the previous text shows before
            // the service reconnects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so a spinner requested before the last menu existed is started again by
            // onCreateOptionsMenu, and the refresh action is kept or removed as before.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // The AutoPlayTrack extra is read only on a fresh start with no Bundle, so recreating the
        // activity with the same intent doesn't queue the track again.
        Intent intent = getIntent();
        if (intent != null) {
            // If activity was started by a request to play a track, save track index to
            // use later.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the playlist is available, use it.
        // If the playlist isn't available, request it.
        pendingRefresh = false;
        // While the manager is still loading or expanding no second request is sent; the result
        // arrives through PlaylistManagerReceiver.
        boolean isLoadingOrExpanding = Radio71310_PlaylistManager.isLoadingOrExpanding(this);
        if (isLoadingOrExpanding == false) {
            // Expandable playlists get the refresh action and a LOAD request; others are built
            // synchronously from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71310_track_types, R.array.Radio71310_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Ask the manager to load the playlist.
                long maxAgeMillis = SAVED_PLAYLIST_MAX_AGE;
                // 0 instead of one day when a track info dialog was open or being fetched at
                // recreation.
                if (showingTrackInfo || setShowingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                requestPlaylistLoad(maxAgeMillis);

            } else {
                // Create the playlist without loading or expanding.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name, source AUTOMATIC, stored shuffle mode and repeat OFF as the shell
                // that expandPlaylist builds.
                builder.name = "Radio71310/radio_playlist_57";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio71310_track_files,
                        R.array.Radio71310_track_titles,
                        R.array.Radio71310_track_descriptions,
                        R.array.Radio71310_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy the expandable flag is computed here and
            // needRefreshAction follows it; after recreation the Bundle values read above are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71310_track_types, R.array.Radio71310_track_files);
            }
            // The menu may not exist yet; showRefreshSpinner then records the request for
            // onCreateOptionsMenu.
            if (Radio71310_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and display an ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // displayRotation keeps the rotation at creation and stays -1 when there is no default
        // display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE is 0xFFFFFFFF, which as an int is -1, so this call takes applyToolbarColor's
        // white branch and tints the controls with the toolbar theme's primary color.
        applyToolbarColor(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates audio_track_info into trackInfoView for onPrepareDialog to fill;
     * OK and cancel both clear showingTrackInfo so it isn't restored. The progress dialog's cancel
     * stops the running fetch, clears contextItem and removes the dialog so the next showDialog
     * builds a new one; with no task stored, cancelling leaves the dialog cached.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return (new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create());
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            contextItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * share is forced into the action bar with its icon when allowed and removed otherwise. The
     * refresh item is kept only while needRefreshAction is set, and a spinner requested before the
     * menu existed is started now that refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuAllowed) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        contextItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat entries require a playlist and report handled; shuffle entries apply even without one
     * but leave handled false, so super.onOptionsItemSelected runs for them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.share:
            // Share text comes from the service's now-playing text unless it is empty or the
            // no_track string, with the current item's location appended after a space when the
            // item is remote; else from the label of this playlist's current item; else from
            // listening_to with the app name.
            String artistAndTitle = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    artistAndTitle = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (artistAndTitle.length() > 0) {
                        artistAndTitle += " ";
                    }
                    artistAndTitle += currentItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                artistAndTitle = buildTrackLabel(currentItem);

            }

            if (artistAndTitle.length() == 0) {
                artistAndTitle = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeId));
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, artistAndTitle);
            startActivity(send);
            handled = true;
            break;

        // Stores the scroll position before asking the manager to expand again; the spinner runs
        // until an EXPANDED or ERROR_EXPANDING broadcast.
        case R.id.refresh:
            handled = true;

            saveState();
            expandPlaylist();

            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio71310");
            Analytics.trackEvent("Radio", "Refresh", null);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // Only shows a toast; the list isn't scrolled.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll row and playback info on each pause so restoreScroll returns to the same
     * row, and resets retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveState();
        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, copies the stored fields into trackInfoView, hiding the artist,
     * album, year, extra-info and description groups (heading, divider and text) whose text is
     * empty. fillTrackInfo sets artist, album and year to empty strings, so those groups stay
     * hidden for info it produced. For DIALOG_GETTING_TRACK_INFO, starts the fetch for
     * contextItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fill the view from the saved data.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text;
                        // A null or empty title shows track_has_no_title.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        } else {
                            text = trackInfoTitle;
                        }
                        titleView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has been laid out
                            // and the text measured. trackInfoScrollY is 0 for a new dialog,
                            // because showTrackInfo resets it, and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            break;
        // A live stream uses ShoutcastInfoTask unless its location equals lastBadHtml, in which
        // case the dialog opens at once with StreamInfo.empty(); an asset uses AssetInfoTask on a
        // descriptor from the app's assets; anything else uses StreamInfoTask. Every listener
        // calls showTrackInfo, which clears infoTask and contextItem.
        case DIALOG_GETTING_TRACK_INFO:
            // Get the track's info from the context item.
            // The dialog is dismissed once the info has been read.
            if (contextItem != null) {
                // Captured as a final local so the listener keeps the item after contextItem is
                // cleared.
                final AudioItem audioItem = contextItem;

                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        contextItem = audioItem;

                        TrackInfoTask.Listener client = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };

                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(client);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {audioItem.uri});
                    } else {
                        // Don't bother checking for metadata again if 7.html has returned
                        // HTML during this run.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }

                } else {
                    contextItem = audioItem;

                    TrackInfoTask.Listener client = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(audioItem, streamInfo);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(client);
                        infoTask = assetTask;
                        try {
                            // Assets are opened relative to the playlist's folder when it has one:
                            // folder "tracks" and location "a.mp3" give "tracks/a.mp3"; a null or
                            // empty folder leaves the location as is.
                            String path = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            contextItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio71310.this,
                                                R.string.error_track_info_is_not_available,
                                                Toast.LENGTH_LONG).show();
                                        Analytics.trackEvent("Radio", "Show Track Info", "Error (IOException)");
                                    }
                                });
                            }
                        }

                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(client);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {audioItem.uri});
                    }
                }


            } else {
                // With no item to fetch, the progress dialog is removed and an error toast shown,
                // again posted so it runs after showDialog returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio71310.this,
                                    R.string.error_track_info_is_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a ringtone type and uses pendingPermType as the track
     * position; an empty or denied result sets nothing. The pending pair is reset afterwards in
     * every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * For manager-backed playlists, coming back from the stopped state refreshes the ad and
     * re-syncs with the manager: EXPANDED triggers a new expansion and SAVED a load with the
     * one-day max age; other statuses request nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71310_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(SAVED_PLAYLIST_MAX_AGE);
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
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (contextItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, contextItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent and BIND_AUTO_CREATE, guarded by audioBound and
     * bindRequested so a repeated onStart doesn't bind twice, and registers each receiver only
     * while its field is null; onStop reverses all of this and nulls the fields.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (audioBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET_INTENT);
            intentFilter.addAction(RINGTONE_ERROR_INTENT);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_INTENT);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_INTENT);
            intentFilter.addAction(PLAYLIST_SAVED_INTENT);
            intentFilter.addAction(PLAYLIST_EXPANDED_INTENT);
            intentFilter.addAction(PLAYLIST_ERROR_INTENT);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, then
     * undoes onStart: unbinds when bound or a bind is pending, unregisters the receivers, stops
     * blinking and progress updates, and hides the spinner. trackTitleView and seekBar are nulled
     * so they are looked up again, and a null trackTitleView makes the next updateUi write the
     * now-playing title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && Radio71310_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        showTimeView();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunner);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A white swatch leaves the controls' background alone; any other color becomes the background
     * of the music_controls layout, and the text color is applied through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        if (backColor != Color.WHITE) {
            toolbarColor = backColor;
            LinearLayout bcontrols = (LinearLayout)findViewById(R.id.music_controls);
            if (bcontrols != null) {
                bcontrols.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored; any other row is played.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;

        playTrack(position);

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71310");
    }

    /**
     * Each entry is added with its action as the group and the row position as the item id, which
     * onContextItemSelected relies on. Track info is offered only when the row has an item, and
     * the ringtone entry also requires isPhoneIdle.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneIdle()) {
                menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * White text, including the -1 passed from onCreate, is replaced by the toolbar theme's
     * primary color when the theme attribute resolves; toolbarBackColor starts as the text color
     * and becomes the theme's secondary color when a theme exists. Play, pause and stop icons are
     * tinted with SRC_IN and the title and time texts recolored.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == Color.WHITE) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarBackColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarBackColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }

        ImageView iview;
        iview = (ImageView) findViewById(R.id.play);
        if (iview != null) {
            iview.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        iview = (ImageView) findViewById(R.id.pause);
        if (iview != null) {
            iview.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview;
        tview = (TextView) findViewById(R.id.track_title);
        if (tview != null) {
            tview.setTextColor(toolbarTextColor);
        }
        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(toolbarTextColor);
        }
        iview = (ImageView) findViewById(R.id.stop);
        if (iview != null) {
            iview.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With blinkState false the view is hidden and the flag set, and the next call shows it again;
     * without a time view nothing changes.
     */
    private void blink() {
        if (timeCurrentView != null) {
            int vis = blinkState ? View.VISIBLE : View.INVISIBLE;
            timeCurrentView.setVisibility(vis);
            blinkState = !blinkState;
        }
    }

    /**
     * Returns the item's label inside the listening_to text. A title with album "A" and year
     * "1999" gives "Title (A, 1999)", and a linked item appends " " plus its location. An item
     * without a title uses its location. A null item, or one with neither title nor location,
     * gives an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            // Build the track's text label, adding album, artist, and year if available.
            String itemTitle = audioItem.title;

            // A title is decorated with whichever of album, artist and year are non-empty, in that
            // order, separated by ", " inside parentheses; with none of them the bare title is
            // kept. Example: title "T", no album, artist "B", year "2000" gives "T (B, 2000)".
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String extras = "";
                    extras += itemTitle;
                    extras += " (";

                    if (hasAlbum) {
                        extras += album;
                        if (hasArtist) {
                            extras += ", " + artist;
                        }
                        if (hasYear) {
                            extras += ", " + year;
                        }
                    } else if (hasArtist) {
                        extras += artist;
                        if (hasYear) {
                            extras += ", " + year;
                        }
                    } else if (hasYear) {
                        extras += year;
                    }
                    extras += ")";

                    itemTitle = extras;
                }

                // Remote items also get their location after a space, so the shared text carries
                // it.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
                title = itemTitle;

            } else {
                // Without a title the location itself becomes the label; a null or empty location
                // leaves the empty string.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier releases this returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Gives the manager an empty playlist shell (name, source, shuffle and repeat) through its
     * static setter, then starts the EXPAND action with the four resource array ids, the playlist
     * file name and a request to save afterwards. The shell is set before startService since the
     * intent carries no playlist. The spinner runs until the EXPANDED or error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio71310_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71310/radio_playlist_57";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist myPlaylist = builder.build();
        Radio71310_PlaylistManager.setCurrentPlaylist(myPlaylist);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71310_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71310_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71310_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71310_track_types);
        intent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * With metadata, the title becomes the item title, two line separators and the song title, so
     * "Station" and "Song" give Station, a blank line, Song; the extra-info text lists online or
     * offline (non-zero status means online), current and unique listeners, peak, maximum and
     * bitrate on separate lines. The check is by reference against StreamInfo.empty(). Artist,
     * album and year are cleared on both paths, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastInfo;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            String streamTitle;
            if (streamInfo.getSongTitle().length() > 0) {
                streamTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
            } else {
                streamTitle = audioItem.title;
            }
            trackInfoTitle = streamTitle;

            int statusRes = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String currentListeners = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners));
            String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
            shoutcastInfo = getString(statusRes) + newline +
                    currentListeners + newline +
                    peakListeners + newline +
                    maxListeners + newline +
                    bitRate;
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The stored PLAYLIST_MODE preference wins; without it the current playlist's mode is used,
     * then the service's, then SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Preferences file holding the shuffle and repeat modes, separate from getPreferences, which
     * holds the scroll row.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.mivorio.dev396765.app385832.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Readable name of the three RingtoneManager types for the refusal toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * True when the cache service is bound, the name is non-empty, and the file at the service's
     * path for that name exists.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null location that differs from lastBadHtml; while lastBadHtml is null every
     * non-null location counts as new.
     */
    private boolean isNewBadHtml(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Returns true when there is no TelephonyManager, and otherwise true when the device reports a
     * phone type other than PHONE_TYPE_NONE; call state isn't consulted.
     */
    private boolean isPhoneIdle() {
        boolean isIdle;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            isIdle = true;
        } else {
            int phoneType = tm.getPhoneType();
            isIdle = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isIdle;
    }

    /**
     * Means the service holds the same playlist as this screen; it says nothing about whether
     * audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * restores the scroll. With a bound service, a pending auto-play track or pendingRefresh
     * starts playback when the service is stopped, or is paused on a different playlist; && binds
     * tighter than ||, so a service paused on this same playlist is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio71310));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the launching intent's request is acted on
                // at most once.
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given max age; the outcome comes back as
     * one of the broadcasts PlaylistManagerReceiver handles.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.action.LOAD",
                null, this,
                Radio71310_PlaylistManager.class);
        intent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Already granted: the ringtone is set
     * at once for the type matching the request code and the pending pair reset. Not granted: a
     * rationale dialog whose OK requests the permission, or a direct request; the answer reaches
     * onRequestPermissionsResult, which reads pendingPermType.
     */
    private void requestRingtonePermission(int request, int audioIndex) {
        int permRequest = request;

        pendingPermRequest = request;
        pendingPermType = audioIndex;

        String checkPerm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, checkPerm);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    checkPerm)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio71310.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permRequest);
            }
        } else {
            // Permission has already been granted
            switch (permRequest) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the seek bar up first if onStop had cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Reads the row stored by saveState from the activity's own preferences and scrolls there; 0
     * when none was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, stored as 0. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void saveState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter because the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71310.PlaylistManager.action.SAVE",
                null, this, Radio71310_PlaylistManager.class);
        intent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        Radio71310_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the UI playlist and stores it under REPEAT_MODE; a null
     * or empty toastText, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatType, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatType);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatType;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatType.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Refuses without mounted external storage, for an invalid position, for live streams, and for
     * the ringtone type while isPhoneIdle is false; otherwise SetRingtoneService is started with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int audioItem, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(audioItem)) {
                    item = playlist.getItem(audioItem);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio71310.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneIdle() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio71310.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the mode on both the UI playlist and the service's playlist, which may be separate
     * objects, and stores it under PLAYLIST_MODE, the key getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stops blinking and forces the time view visible, so it isn't left hidden by the blink phase.
     */
    private void showTimeView() {
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // Show the track info dialog.
        infoTask = null;
        // Posts the dialog work to uiHandler so it runs on the main thread whatever thread the
        // task's listener is called from. The progress dialog is removed before the info dialog
        // opens with scroll offset 0, and the analytics label depends on whether the location
        // differs from lastBadHtml.
        contextItem = null;
        if (uiHandler != null) {
            final AudioItem trackItem = audioItem;
            final StreamInfo trackInfo = streamInfo;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String description = "";
                    if (isNewBadHtml(trackItem.uri)) {
                        description = "Valid 7.html";
                    } else {
                        description = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", description);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument;
     * dismissing without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showRefreshSpinner() {
        // Use the menu item, if available.  If not, set the indicator to be shown when available.
        boolean startProgressWhenReady = true;
        // With the menu ready the action view is expanded as the spinner; otherwise the field
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Collapses the spinner when the menu exists and clears any recorded request so
     * onCreateOptionsMenu won't start it.
     */
    private void hideRefreshSpinner() {
        // Use the menu item, if available.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view isn't found, since onSaveInstanceState stores it
     * and the stopped-state checks compare it with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the visible text instead of queueing
     * several toasts.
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
     * Stores the request, then asks the user to open the system screen for this package's
     * write-settings permission; OK starts it with REQUEST_WRITE_SETTINGS so onActivityResult can
     * resume, while Cancel or dismissal resets the pending pair.
     */
    private void showRequestWriteSettings(int request, int audioIndex) {
        pendingPermRequest = request;
        pendingPermType = audioIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermRequest = -1;
                    pendingPermType = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * The pause button shows only when the argument is true and the service holds this playlist;
     * otherwise play shows. Example: a service playing another playlist still leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void updateUi() {
        // Update the UI based on current audio service state.
        if (audioService != null) {
            // Refreshes the controls only when the service holds this playlist. The title is
            // written only while trackTitleView is null, as it is at first and after onStop or
            // playTrack clears it. A position of -1 shows 0:00. While playing, progressRunner is
            // rescheduled one second later after removing any pending copy, so repeated calls keep
            // a single update loop.
            boolean isPlaying = isPlayingThisPlaylist();
            if (isPlaying) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int duration = audioService.getPosition();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTimeText(durationText);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressRunner);
                            timeCurrentView.postDelayed(progressRunner, 1000L);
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
     * Aligns the given playlist with the service's, then hands it to the service; with no service
     * playlist it is handed over directly. When the service's playlist neither matches the
     * playlist field nor is the same playlist as the argument, it returns early and the service
     * keeps its own. Otherwise, if they don't match, the service's index is kept when it points at
     * the service's current item, else that item is looked up in the argument by item and then by
     * location, and a valid result is applied; the playback state is then copied.
     */
    private void syncPlaylist(Playlist uiPlaylist) {
        if (audioService != null && uiPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Keep the current track in step with what the service is playing.
                if (servicePlaylist.matches(playlist) == false) {
                    if (servicePlaylist.isSameAs(uiPlaylist) == false) {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = uiPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = uiPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    boolean isTrackSet = uiPlaylist.isValidIndex(currentTrack);
                    if (isTrackSet) {
                        uiPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                uiPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(uiPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Moves the current index, then plays only when the adapter has an item at that position and
     * the service is bound. The play intent carries the position, and trackTitleView is nulled so
     * updateUi writes the new title. While audioBound is false the same intent is also used to
     * bind; otherwise updateUi refreshes at once.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        boolean hasTrack = audioItem != null;
        if (hasTrack) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                trackTitleView = null;
                if (!audioBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }

    /**
     * Runs once a second while the service reports playing, updating the time text and, when
     * present, the seek bar; a position of -1 shows 0:00. It reposts itself on the seek bar when
     * there is one and on the time view otherwise, and onStop removes it through the time view.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int duration;
                if (seekBar != null) {
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunner, 1000L);
                    }
                }
            }
        }
    };

    // Brings the cache state of each playlist item in line with the player and the stored files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read without a null check in doInBackground, so it must be assigned before execute.
         */
        Radio71310 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && radio.cacheService != null) {
                // hasNetwork gates the on-disk checks made through isCachedFile; hasWifi gates
                // starting queued downloads.
                boolean hasNetwork = NetworkState.isStorageReadable();
                boolean hasWifi = NetworkState.isConnected();

                // If the playlist is playing, use the current track item.
                if (radio.audioService != null) {

                    // When the service holds this playlist its current item is the track to
                    // mirror; otherwise AudioItem.empty() is what each row is compared with.
                    boolean isCurrentList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentList ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = radio.playlist.size();
                    for (int t = 0; t < trackCount; ++t) {
                        if (isCancelled()) break;

                        AudioItem audioItem = radio.playlist.getItem(t);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isTrack = audioItem.isSameAs(currentTrack);
                            if (radio.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);

                                // Reconciles the downloaded flag with the file: flag set but the
                                // file not found, or hasNetwork false, clears the flag; flag clear
                                // with state DOWNLOADED sets the flag when the file is found and
                                // resets the state to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean removeProgress = true;
                                    if (hasNetwork && radio.isCachedFile(cacheItem.fileName)) {
                                        removeProgress = false;
                                    }
                                    if (removeProgress) {
                                        radio.cacheService.setDownloaded(fromUri, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = true;
                                        if (hasNetwork && radio.isCachedFile(cacheItem.fileName)) {
                                            isCached = true;
                                        } else {
                                            isCached = false;
                                        }
                                        if (isCached) {
                                            radio.cacheService.setDownloaded(fromUri, true);
                                        } else {
                                            radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED item starts downloading when hasWifi is true and the
                                // item is downloadable and not a live stream. A PLAYING or
                                // STREAMING item that isn't the service's current track on this
                                // playlist is marked STOPPED, so other rows don't keep a play
                                // state.
                                if (hasWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start a queued download.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(audioItem.uri);
                                    }
                                    // Set state of tracks that aren't the current track.
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentList || !isTrack)) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Mirror the player's state on the current track.
                            if (isCurrentList && isTrack) {
                                // The current track's state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other player
                                // state the row is skipped unchanged.
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    CacheItem.CacheState streamState;
                                    if (radio.audioService.isStreaming()) {
                                        streamState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        streamState = CacheItem.CacheState.PLAYING;
                                    }
                                    state = streamState;
                                } else if (radio.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                radio.cacheService.setStatus(fromUri, state);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded-flag reconciliation runs,
                    // and play states are left as they are.
                    int trackCount = radio.playlist.size();
                    for (int t = 0; t < trackCount; ++t) {
                        if (isCancelled()) break;

                        AudioItem audioItem = radio.playlist.getItem(t);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (radio.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);
                                boolean changed = false;
                                if (cacheItem.downloaded) {
                                    boolean updateProgress = true;
                                    if (hasNetwork && radio.isCachedFile(cacheItem.fileName)) {
                                        updateProgress = false;
                                    }
                                    if (updateProgress) {
                                        changed = true;
                                        radio.cacheService.setDownloaded(fromUri, false);
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = true;
                                    if (hasNetwork && radio.isCachedFile(cacheItem.fileName)) {
                                        isCached = true;
                                    } else {
                                        isCached = false;
                                    }
                                    if (isCached) {
                                        radio.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                if (changed) {
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the rows once on the main thread when any cache state changed and the task
            // wasn't cancelled.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; audioService may come back null,
            // which the checks below allow for.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;
            updateUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If the service's non-empty playlist is the same playlist, the activity adopts the
            // service's instance so both share one object; if the service has none or an empty
            // one, it is given this playlist; a different non-empty playlist is left in place.
            // Then a pending auto-play track, which takes precedence, or pendingRefresh starts
            // playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Playlists are the same playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                    return;
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Calls setCurrentFile and requestMergeAndDelete with the two cache file names as soon
            // as the service connects.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71310_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            trackInfoTask = null;
        }
    };

    /**
     * BlinkTimer runs blink() repeatedly; startBlink starts it and showTimeView stops it.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            blink();
        }
    });

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates
     * buttons, title and time and redraws the rows; POSITION_CHANGED moves the seek bar and time
     * text; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the activity if its the current playlist that will be playing.
            if (isPlayingThisPlaylist() == false) {
                return;

            } else if (BROADCAST_STATE_CHANGED.equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showTimeView();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // Stopping resets progress and shows play; the title is cleared unless it already
                // is the no_track text.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    showTimeView();

                    if (statusText != null) {
                        if (statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                case Playing:
                    updateUi();
                    updatePlayPauseButtons(true);
                    showTimeView();
                    break;

                default:
                    break;
                }

                // Refresh the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));

                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                // Null or empty text becomes the no_track string; non-empty text is replaced by an
                // empty title while the service is stopped and the current title isn't no_track.
                if (trackTitle != null && trackTitle.length() != 0) {
                    // Keep the title cleared while playback is stopped.
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                        trackTitle = "";
                    }

                } else {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);

            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
