/*
 * Runs a radio track list screen whose playback goes through AudioService. onCreate either builds
 * the playlist straight from resource arrays or asks Radio71262_PlaylistManager to load or expand
 * it by intent, with the result coming back as local broadcasts. onStart binds the audio service
 * and registers the receivers, and onStop saves, unbinds and unregisters them. The service
 * connection and PlaylistManagerReceiver reconcile the activity's playlist with the service's
 * through isSameAs and mergeServicePlaylist, while AudioServiceReceiver keeps the title, time,
 * seek bar and play/pause buttons in step with state broadcasts. Context menu choices lead to
 * ringtone setting behind permission checks, sharing, cache downloads and a track info dialog
 * filled by background tasks.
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

import com.mivorio.dev396765.app385832.Playlist.AdvanceMode;
import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistSource;
import com.mivorio.dev396765.app385832.Playlist.RepeatMode;
import com.mivorio.dev396765.app385832.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener interfaces, so the one instance handles clicks on the control buttons
 * and also acts as both the track click callback and the context menu callback;
 * refreshPlaylistView passes this for all of them when it creates the TrackListAdapter.
 */
public class Radio71262 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Keys for the instance state Bundle: onSaveInstanceState writes each of them and onCreate
     * reads them back, so the two places must use the same constants.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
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
    private static final String KEY_STATUS_TEXT = "StatusText";

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string when deciding whether to blank the
     * title after a stop.
     */
    private String statusText;
    /**
     * Assigned only in playlistServiceConnection.onServiceConnected and cleared in onDestroy, so
     * it stays null until binding completes and most handlers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * May be null; the download and delete menu actions then fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receivers are registered on this manager in onStart and removed in onStop, so service
     * broadcasts reach the screen only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * -1 means the theme id has not been looked up yet; onCreate fills it and the share fallback
     * text uses it.
     */
    int themeId = -1;
    /**
     * Vertical scroll of the track info dialog: saved in onSaveInstanceState, restored through a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;

    /**
     * Ringtone request in flight, with -1 meaning none. Codes 1, 2 and 3 stand for ringtone,
     * notification and alarm; the pair survives the permission dialog, the system settings screen
     * and the permission result, and is reset to -1 on cancel or once handled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Replaced by applyToolbarColors, which onCreate calls; this color tints the play, pause and
     * stop buttons and the title and time texts.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Together these keep onStart from binding twice: bindingInProgress is set before bindService,
     * serviceBound only once the connection arrives, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Contents of the track info dialog, set by the info callbacks just before showDialog(2) and
     * carried through instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; with the initial values only share is offered among them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the info task
     * callbacks run on the UI thread where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Records a request to start the refresh animation made while refreshMenuItem did not exist
     * yet; onCreateOptionsMenu honours it once the menu is built, and it is saved with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable; it chooses between loading through the playlist manager and
     * building from resources, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both a playlist and the service are present;
     * onCreate sets it to false and the autoplay paths clear it after use.
     */
    private boolean autoPlayFirst;
    private int lastRotation = -1;
    /**
     * Track to play from the "AutoPlayTrack" extra on first creation; whichever of
     * onServiceConnected or refreshPlaylistView runs with both playlist and service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Set in onCreate; many handlers call recyclerView.getAdapter() without a null check and so
     * depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily through setTrackTitle. onStop and playTrack set it to null, and
     * updateNowPlaying only writes the service's title when it is null, so clearing it is what
     * makes the title refresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * The refresh menu item, or null when the menu is not yet built or refresh was removed;
     * startRefreshAnimation and stopRefreshAnimation test it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable,
     * and a non-null value on restore makes onCreate treat a dialog as showing.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The URL isNewHtml compares against, restored from instance state; being volatile, a write on
     * one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Running info task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoTask pendingCacheTask;

    /**
     * This screen's playlist. It can be replaced by a loaded or expanded playlist, or by the
     * service's own instance when the two are isSameAs, in which case both refer to one object.
     */
    private Playlist playlist;

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventKey() {
        String categoryName = "Radio";
        String label = categoryName.toLowerCase() + "_event";
        return label;
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote item adds
     * a space and its URL. With no title, only the URL is used, and a null item yields "". A
     * non-empty result is passed through R.string.listening_to.
     */
    private String getListeningText(AudioItem audioData) {
        // Starting empty makes the final check return "" without formatting listening_to whenever
        // neither a title nor a URL was found.
        String listeningTo = "";
        if (audioData != null) {
            String title = audioData.title;

            if (title != null && title.length() > 0) {
                String artist = audioData.artist;
                String album = audioData.album;
                String year = audioData.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is added only if at least one of artist, album or year is non-empty,
                // and entries are joined with ", " in that order. For example, with no artist,
                // album "Live" and year "2001", "Song" becomes "Song (Live, 2001)"; with only a
                // year it becomes "Song (2001)".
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
                if (audioData.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioData.uri;
                }
                listeningTo = title;
            } else {
                // Without a title the URL alone is used; a null or empty URL leaves the result
                // empty.
                String url = audioData.uri;

                if (url != null && url.length() > 0) {
                    listeningTo = audioData.uri;
                }
            }
        }

        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and outside touches, which do not reach the button listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Stores the request first so that onActivityResult, on coming back from the settings screen,
     * can resume it with setRingtoneWithPermission.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User clicked OK button; launch the write settings request
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write settings screen for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        // Request code 50 is the value onActivityResult checks to recognise the
                        // return from this screen.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User cancelled the dialog; do not try the write
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases the write permission is
     * granted at install, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service connections and timers
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        // Order matters: the service is stored first so updateNowPlaying and isActivePlaylist can
        // use it, then the time view is set blinking if our playlist is paused, then the playlists
        // are reconciled, and only after that is any pending autoplay started.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Radio71262.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isActivePlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one it takes ours; if it holds an
                // equivalent one we adopt its instance so the current index and state are shared;
                // if it is playing some other list it is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object rather than copying means later index
                        // changes made by the service are seen by this screen and its adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the intent takes precedence over autoPlayFirst; both are
                // cleared after use so the autoplay happens once per creation.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Marks the cache service bound, names audio_cache.dat as its current file and asks it
            // to merge in and delete Radio71262_cache.dat.
            Radio71262.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71262_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops pendingCacheTask.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies timeVisible and then flips it, so the time alternates between shown
        // and hidden; starting from false, the first tick hides it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends
     * on its own after a pause or stop. A position of -1 shows "0:00" and is passed to the seek
     * bar, which clamps it to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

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
                        // The next tick is posted on the seek bar when it exists and on the time
                        // view otherwise; both run on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Broadcast receivers
    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the control area from service broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is playing a different playlist, so another
            // list's playback does not change this screen.
            if (!isActivePlaylist()) return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // on any other string or on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the upcoming title, switches the buttons to the playing
                    // layout, stops the blinking with the time left visible, and resets progress
                    // to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar field is cleared in onStop, so it is looked up again here
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title that already reads no_track is left as it is; any other title is
                        // blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                int newPosition;
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent, which resets the bar and
                    // shows the start time.
                    newPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    newPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                String title;

                // An empty or missing now playing text shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = nowPlaying;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Avoid flashing in "no track" when playing in sequence
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                final String error = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; both actions are received and neither
     * changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignored
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
                // Ignored
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the screen's
     * playlist and is handed on to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the playlist the screen had before this load.
                final boolean shouldPlayTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A freshly loaded playlist starts with repeat off and the shuffle mode from
                // getShuffleMode, which prefers the saved preference.
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio71262_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The merge runs before the list is redrawn so the restored current index is
                    // already in place when the rows are bound.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager; the expanded case
                    // skips this because the expand intent asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (shouldPlayTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isActivePlaylist()) {
                            // Make sure the time view blinks if the audio service is paused
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded the playlist is rebuilt by expanding from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean shouldPlayTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio71262_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (shouldPlayTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the refresh animation cannot stay
                // running after an expansion finishes.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // File has been saved
            } else if ("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, which is left unchanged. The value must
                // name a PlaylistStatus constant, and only ERROR_EXPANDING has an effect: it stops
                // the refresh animation.
                String statusText = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    // Carries the audio service's current track and state over to a newly loaded playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the screen's current one, the new
                // list must be isSameAs the service's or the method returns before setPlaylist,
                // leaving the service's list in place.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index equals the
                    // service's current item; otherwise the current item is searched for in the
                    // new list, first as an item and then by URI.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A lookup result of -1 fails isValidIndex, leaving the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the new list reports the same state as
                // the one it replaces.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves the request, then checks WRITE_EXTERNAL_STORAGE. When permission is missing, the
     * system request uses the same code 1, 2 or 3, so onRequestPermissionsResult can map it back
     * to a ringtone type; when permission is granted, the ringtone is set at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale dialog comes first when the platform says one should be shown; OK
                // then issues the request with pendingRequestCode.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK button
                                ActivityCompat.requestPermissions(Radio71262.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled the dialog; do not try the write
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // any other code does nothing but still clears the pending state below.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event handlers (OnClickListener)
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Each handled branch returns. Play, pause and stop fall through when the service is null,
        // and because the later checks test other ids, such a click does nothing.
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Our playlist is handed to the service before the play intent, so the TRACK_INDEX
                // extra refers to this list; it is 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The intent targets the bound service's own class with its play action, and the
                // service receives it through startService.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                this.startService(intent);

                String categoryName = "Radio";
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(categoryName, "Play", "Radio71262");
                return;
            }
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
                return;
            }
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
                return;
            }
        }

        // When the service is playing our list it moves to the previous track itself; otherwise
        // only the local playlist index moves and the list is redrawn to show it.
        if (id == R.id.prev) {
            if (isActivePlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Mirrors prev: the service advances when it is playing our list, and otherwise the local
        // playlist advances with AdvanceMode.MANUAL.
        if (id == R.id.next) {
            if (isActivePlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, with
        // a toast either way.
        if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF. The cycle goes OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, and setRepeatMode still updates the service and
            // preferences when there is no playlist.
            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event handlers (TrackClickListener)
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        String categoryName = "Radio";
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(categoryName, "Play", "Radio71262");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event handlers (ContextMenuListener)
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id the row position;
        // onContextItemSelected reads both back.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track info entry (group 6) is added only when the item exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Only show ringtone menu items for devices with telephony
        if (ringtoneMenuEnabled && isWifiOnlyDevice()) {
            // Group 1 is the ringtone entry; groups 2, 3 and 4 below are notification sound, alarm
            // sound and share.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, item present, not a live stream, and
     * the device check for the ringtone type. Only when all pass is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        int messageId = R.string.unable_to_set_live_stream;
                        // getRingtoneTypeLabel throws for types other than the three
                        // RingtoneManager constants; every caller in this class passes one of
                        // them.
                        String type = getRingtoneTypeLabel(ringtoneType);
                        String message = getString(messageId, type);
                        Toast.makeText(Radio71262.this, message, Toast.LENGTH_LONG).show();
                    } else if (!isWifiOnlyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio71262.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Radio71262.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio71262.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int messageId = R.string.unable_to_set_no_external_storage;
            String type = getRingtoneTypeLabel(ringtoneType);
            String message = getString(messageId, type);
            Toast.makeText(Radio71262.this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by onCreateTrackContextMenu; -1 goes straight
        // to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();

            // Handled groups return true after their case; an unknown group is passed to the
            // superclass.
            switch (groupId) {
                case 1:
                    // Set as Ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first and storage permission second.
                        // Without write access, requestWriteSettings leads through the settings
                        // screen to onActivityResult, which resumes with
                        // setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set as Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    // Set as Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        // The share text comes from getListeningText, with the app name used when
                        // that text is empty; no intent is started when the playlist or item is
                        // missing.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = getListeningText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(Radio71262.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio71262.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        // Stores the item and shows progress dialog 3; onPrepareDialog for that
                        // dialog starts the fetch that later shows dialog 2.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        // Only downloadable items that are not live streams can be downloaded and
                        // played.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own fresh request code, so the play
                            // intent and the playlist load intent do not replace one another as
                            // matching PendingIntents would.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The play intent carries the track index, playlist id, manager
                            // prefix, title and a PendingIntent that reloads
                            // Radio71262_playlist.json, so playback can be set up once the
                            // download finishes.
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71262_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio71262_PlaylistManager.createLoadIntent(this, "Radio71262_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Uses the bound cache service when present and otherwise sends a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent; a
                            // null PendingIntent shows an error toast instead.
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71262");
                            } else {
                                Toast.makeText(Radio71262.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        // Plain download follows the same path with AUTOPLAY false and no play
                        // intent.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen row and log the same analytics event
                    // as a row tap.
                    playTrack(position);

                    String categoryName = "Radio";
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(categoryName, "Play", "Radio71262");
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Pause and stop apply only when the row is the service's current track in
                        // this same playlist.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Reset progress
                    if (audioService != null && playlist != null) {
                        // For the service's current track, playback is stopped before its cached
                        // progress is set to 0; other rows only have their progress reset, which
                        // needs the cache service. The list is redrawn only if something changed.
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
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

                case 19:
                    // Delete
                    if (playlist != null) {
                        // Deleting goes through the bound cache service or, when it is not bound,
                        // a DELETE intent with the item's URI.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
            return true;

        }

        return super.onContextItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overridden methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71262_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen opened by requestWriteSettings. If access
        // is now granted and both pending values are set, the request continues to the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();

            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager for the service broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Runs after super.onCreate, which has already set the content view, so the views looked
        // up below exist.
        setToolbarTitle(R.string.Radio71262_activity_title);

        // The stub is filled with radio_controls; NO_ID as the inflated id keeps the id from the
        // layout's root instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button is looked up once and wired to this activity's onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Restore information if available
        boolean showingDialog;
        // A non-null trackInfoItem in the saved state means a fetch was running, so a dialog is
        // treated as showing even if showingTrackInfo was false.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the last title into the control area before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            showingDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay track is read only on a fresh start; after recreation it stays -1, so
            // the track is not restarted.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is idle: an expandable playlist is loaded from its saved file, otherwise
        // it is built directly from the resource arrays. If the manager is busy, the flags are
        // recomputed on a fresh start and the result arrives later by broadcast.
        if (!Radio71262_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71262_track_types, R.array.Radio71262_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day's maximum age is passed when no dialog is showing, and 0 when one is.
                long maxAgeMillis = !showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // The name, source and id set here match expandPlaylist, and the class name as id
                // is what the download-and-play intent sends as PLAYLIST_ID.
                builder.name = "Radio71262/radio_playlist_10";
                PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71262_track_files, R.array.Radio71262_track_titles, R.array.Radio71262_track_descriptions, R.array.Radio71262_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71262_track_types, R.array.Radio71262_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio71262_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                LayoutInflater li = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes dialog 3 so that the next showDialog(3)
                // recreates it and onPrepareDialog fetches again; nothing happens if no task is
                // set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share is enabled the item is forced into the action bar with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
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
        // Refresh is kept only for expandable playlists, and a deferred animation request is
        // started once the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info task and drops the references to the item and the service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding because refreshPlaylistView
                // restores it when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                String categoryName = "Radio";
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(categoryName, "Refresh", "Radio71262");
                Analytics.trackEvent(categoryName, "Refresh", null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            // Shuffle choices set handled to false, so the final return also passes the item to
            // the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat choices need a playlist; without one handled is false and the superclass gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String listeningTo = "";
                // The service's now playing text is preferred whenever it has a track, even from
                // another playlist, with the URI appended for remote items; otherwise the current
                // item of this playlist is used, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause so restoreScrollPosition has a value when the
        // list is shown again.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while it is meant to be showing and its view exists. Each
            // section's heading, line and text are shown together when its value is non-empty and
            // hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream whose URL is not the last one that failed gets a fresh ShoutcastInfoTask
            // fetch. That includes the URL that failed last time being different. Otherwise the
            // dialog is filled from StreamInfo.empty() with no network request.
            final AudioItem item = this.trackInfoItem;
            // item is a final local copy, so the callbacks below still have it after trackInfoItem
            // is cleared.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                // For non-live items, the callback clears the task and item at once, so the fetch
                // is no longer saved as in progress, and does the UI work through handler.post.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final StreamInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // The dialog title is the item's title, two line separators
                                    // and the tag title; for example "Song" and "Intro" give
                                    // "Song", a blank line, then "Intro". An empty item title
                                    // leaves only the tag title.
                                    String title = item.title;
                                    if (title != null && title.length() > 0) {
                                        title += System.getProperty("line.separator");
                                        title += System.getProperty("line.separator");
                                    }
                                    title += info.title;
                                    trackInfoTitle = title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    // The year is stored as the tag gives it, for example
                                    // "1999".
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = info.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);

                                    String categoryName = "Radio";
                                    String eventName = "Show Track Info";
                                    String errorDetail = "Error";
                                    // Analytics detail: no title and no description gives "Error
                                    // (no track info found)", a description with a title gives "No
                                    // Error", a description without a title gives "Error (no title
                                    // found)", and a title without a description gives "Error (no
                                    // description found)".
                                    if (trackInfoTitle == null && trackInfoDescription == null) {
                                        errorDetail += " (no track info found)";
                                    } else if (trackInfoDescription != null) {
                                        if (trackInfoTitle != null) {
                                            errorDetail = null;
                                        } else {
                                            errorDetail += " (no title found)";
                                        }
                                    } else {
                                        errorDetail += " (no description found)";
                                    }
                                    if (errorDetail != null) {
                                        Analytics.trackEvent(categoryName, eventName, errorDetail);
                                    } else {
                                        Analytics.trackEvent(categoryName, eventName, "No Error");
                                    }
                                }
                            });
                        }
                    }
                };

                // Asset items are opened from the app's assets, under the playlist folder when one
                // is set; if opening fails, the progress dialog is removed and a toast names the
                // item.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(path);
                        assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio71262.this, "No track information available for '" + item.title + "' (" + item.uri + ")", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets have their info read from the URI
                // by StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed and the failure is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array means the request was interrupted and is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
        // SAVED reloads with a day's maximum age; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio71262_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that an instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // trackInfoItem is non-null only while a fetch is running, so its presence in the Bundle
        // tells onCreate to treat a dialog as showing.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        // Save dialog box state
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the player type from preferences each time the screen starts.
        playbackMode = PodcastPreferences.getPlayerType(this);    //set player type

        // bindingInProgress is set before bindService so a second onStart cannot bind again before
        // the connection arrives; the START intent carries PLAYER_TYPE 3.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
        }

        // Set up receiver if it is not set
        if (audioServiceReceiver == null) {
            // Receivers are created only when their field is null; onStop nulls them after
            // unregistering, so each start registers a fresh set.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up receiver if it is not set
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Has an effect only if the service is already connected; otherwise onServiceConnected
        // performs the same update.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved only for expandable playlists and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio71262_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds on either flag so a bind still pending is released too, then clears both so the
        // next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // De-register since we are in the background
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

        // Stops the blinking and the progress updates so nothing touches the views while stopped.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // These views are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // A vibrant color of -1 leaves the controls' background unchanged; the text color is
        // applied either way, where -1 falls back to the toolbar theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout music = (LinearLayout)findViewById(R.id.music_controls);
            if (music != null) {
                music.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * The body is empty and does not call the superclass.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Tints the player controls with the given color, or with the toolbar theme's color when -1
    private void applyToolbarColors(int textColor) {
        // With -1 the color comes from the toolbar theme's primary color; if there is no toolbar
        // theme, toolbarThemeColor keeps its previous value.
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarThemeColor = textColor;
            }
        } else {
            toolbarThemeColor = textColor;
        }
        // The accent starts as the theme color and becomes the theme's secondary color when a
        // toolbar theme exists; only toolbarThemeColor is applied to the views below.
        toolbarAccentColor = toolbarThemeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private instance methods
    ///////////////////////////////////////////////////////////////////////////

    private boolean isNewHtml(String url) {
        // A null URL is never new. While lastBadHtml is null every non-null URL counts as new, and
        // only a URL equal to lastBadHtml does not.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service builds for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Clears the task and item right away, then does the dialog work on the UI thread. Only a
     * result other than the StreamInfo.empty() object is formatted; the empty result shows just
     * the item's title.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastFormat;
                    String description;
                    if (info != null && info != StreamInfo.empty()) {
                        String title = item.title;
                        // The song title is appended after two line separators only when
                        // non-empty; the five-line block below reports online or offline (status
                        // non-zero means online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        if (info.getSongTitle().length() > 0) {
                            title += lineSeparator;
                            title += lineSeparator;
                            title += info.getSongTitle();
                        }
                        description = title;
                        shoutcastFormat = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        description = item.title;
                        shoutcastFormat = "";
                    }
                    trackInfoTitle = description;
                    trackInfoShoutcast = shoutcastFormat;
                    // Artist, album and year are blanked so onPrepareDialog hides their sections
                    // for live streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String categoryName = "Radio";
                    String eventName = "Show Track Info";
                    // The analytics detail depends on isNewHtml for the item's URI at the moment
                    // the dialog is shown.
                    boolean validHtml = isNewHtml(item.uri);
                    String detail = validHtml ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(categoryName, eventName, detail);
                }
            });
        }
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; maxAgeMillis is passed to the manager as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.action.LOAD", null, this, Radio71262_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71262_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * A playlist built with the same name, source, modes and id as onCreate's is set as the
     * manager's current playlist before the EXPAND intent; the intent names the resource arrays to
     * expand from and asks for a save afterwards.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71262_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Radio71262/radio_playlist_10";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio71262_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71262_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71262_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71262_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71262_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71262_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The animation starts here and is stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING
        // broadcast.
        startRefreshAnimation();
    }

    /**
     * The adapter is created once with this activity as all three listeners; later calls only swap
     * in the current playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71262));

        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring the saved position here means the list returns to the same row after loads and
        // expansions.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // A requested track is played only if the service is stopped, or paused on a
                // different playlist; the index is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an explicit index the first track is played only when autoPlayFirst is
                // set; that flag is cleared after either branch.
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

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved in
        // the instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The index moves in the playlist first and the item is then read from the adapter at that
     * position; playback starts only if that item and the service both exist.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            String playActionName = audioService.getPlayAction();
            Intent intent = new Intent(playActionName, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view field makes updateNowPlaying write the new title, since it fills
            // the title only when that field is null.
            trackTitleView = null;
            // If the service is not bound yet, binding with the play intent follows, and
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    // True when the audio service is playing from this activity's playlist
    private boolean isActivePlaylist() {
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Does nothing unless the service is playing from this screen's playlist. With a track the
     * time is shown and, while playing, one progress chain is started; without a track the time
     * shows "0:00".
     */
    private void updateNowPlaying() {
        if (audioService != null && isActivePlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps only one progressUpdater chain running.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button is shown only while our playlist is playing, and the play button in every
     * other case; the stop button is left as it is.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showStopAndPlay = isPlaying && isActivePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStopAndPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStopAndPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode is written to this playlist, to the service's playlist and to the PLAYLIST_MODE
     * preference that getShuffleMode reads first; commit writes synchronously.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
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
     * The repeat mode goes to the service, the playlist and the REPEAT_MODE preference.
     */
    private void setRepeatMode(final RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Empty or null text shows nothing; otherwise the one Toast is created on first use and its
     * text replaced.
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
     * The playlist reaches the manager through its static current playlist, set before the SAVE
     * intent, and not through the intent itself.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app385832.Radio71262.PlaylistManager.action.SAVE", null, this, Radio71262_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71262_playlist.json");
        Radio71262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Returns true when there is no TelephonyManager or when the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isWifiOnlyDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to their label strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int idOfType;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                idOfType = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                idOfType = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                idOfType = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(idOfType);
    }

    /**
     * With the menu item present its action view is expanded at once; otherwise the request is
     * recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start request so a later menu rebuild does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The first fully visible row is stored in this activity's own preferences, with NO_POSITION
     * stored as 0, together with the playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Scrolls to the stored row, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A saved PLAYLIST_MODE preference wins, then the playlist's mode, then the service's, and
     * otherwise SEQUENTIAL; a saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner/nested classes
    ///////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The activity whose playlist and cache service the task reads.
         */
        Radio71262 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reconciles the cache service's records for every item in the playlist with the files
            // on disk and with the service's playback state. The result is true when any record
            // changed, and onPostExecute then redraws the list.
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Files are treated as present only when wifiOnly is true and the cached file
                // exists; autoDownload decides whether queued items are downloaded.
                boolean wifiOnly = NetworkState.isStorageReadable();
                boolean autoDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only the current item of this same playlist is compared as the track in use.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // The loop checks for cancellation before each item so a cancelled task
                        // stops early.
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        final boolean sameTrack = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(url)) {
                            // Verify file exists
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // A record marked downloaded whose file is not found is switched
                                // to not downloaded.
                                boolean fileExists = wifiOnly && activity.cachedFileExists(cacheItem.fileName);

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in DOWNLOADED state without the downloaded flag gets
                                // the flag when the file exists and is reset to NONE otherwise.
                                boolean fileExists = wifiOnly && activity.cachedFileExists(cacheItem.fileName);

                                // Fix corrupted state in cache
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    // Clear state from cache
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloadable items that are not live streams are downloaded;
                            // a PLAYING or STREAMING record on anything other than the service's
                            // current track is set to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Download tracks that are in the download queue
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                // Fix corrupted state in cache
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (samePlaylist && sameTrack) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(url, state);
                            result = true;
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and continue skips
                    // records that need no change so they do not set the result.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;

                        if (activity.audioCacheService.isDownloaded(url)) {
                            // Verify file exists
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean fileExists = wifiOnly && activity.cachedFileExists(cacheItem.fileName);

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = wifiOnly && activity.cachedFileExists(cacheItem.fileName);

                                // Fix corrupted state in cache
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    // Clear state from cache
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so onPostExecute can read it back as a Boolean.
            return result ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updateUI = ((Boolean)result ? true : false);

            // A cancelled task leaves the list alone even if records changed.
            if (!isCancelled() && updateUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
