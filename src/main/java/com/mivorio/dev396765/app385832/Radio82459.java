/*
 * Shows a list of radio tracks defined by resource arrays, plays them through a bound background
 * audio service, and mirrors that service's state in a bottom control bar. The playlist is either
 * built straight from the arrays in onCreate or loaded and expanded by the playlist manager
 * service, whose broadcasts replace the playlist field, hand it to the audio service and refresh
 * the list adapter. onStart binds the service and registers three local broadcast receivers;
 * onStop may save the playlist, then unbinds and unregisters them. Ringtone setting runs through
 * chained permission steps kept in two pending fields, and track info through dialog 3, then
 * dialog 2.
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
 * The activity is its own listener three times over: onClick serves the bottom control buttons,
 * and refreshPlaylistView passes this as both the track-click and context-menu listener when it
 * creates the TrackListAdapter, so list taps arrive in onTrackClick and long-press menus in
 * onCreateTrackContextMenu.
 */
public class Radio82459 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {

    /**
     * Like the two receivers below, it is created and registered with localBroadcastManager in
     * onStart, then unregistered and set back to null in onStop. A null value means it is not
     * registered, which is what lets onStart register it again on the next start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver; // Used to receive broadcasts from PlaylistManager
    private static boolean sInitialized = true;
    private AudioService audioService;                      // The background audio service that plays track
    /**
     * Set in onServiceConnected, even if the binder's weak reference has already been emptied, and
     * cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceConnected;                       // Track our connection to the audio service
    /**
     * Set just before each bindService call in this class (onStart and playTrack). onStart binds
     * only when both this and serviceConnected are false. onStop unbinds when either is true and
     * then clears both, so a bind that has not connected yet is still released.
     */
    private boolean serviceBinding;
    /**
     * Filled in by cacheServiceConnection. Cache actions in the context menu and CacheSyncTask
     * call it directly when it is non-null. When it is null, the menu falls back to sending
     * DOWNLOAD or DELETE intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;            // The audio caching service
    private boolean cacheBound;                             // Track our connection to the cache service
    private Playlist playlist;                              // Our list of tracks
    private AudioServiceReceiver audioServiceReceiver;      // Receives broadcasts from AudioService
    private SetRingtoneReceiver setRingtoneReceiver;        // Receives broadcasts from SetRingtoneService
    private LocalBroadcastManager localBroadcastManager;    // Local broadcast manager
    private SeekBar seekBar;                                // To show play progress
    private TextView currentTimeView;                       // Shows time elapsed
    private TextView trackTitleView;                        // Shows what's playing
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Together with pendingTrackIndex, remembers which sound to set (1 ringtone, 2 notification, 3
     * alarm) and for which track. These stay set while a permission dialog, the system
     * write-settings screen or a runtime permission request is in progress. -1 in both means
     * nothing is pending, and every exit path of those flows resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType; the intents built in this
     * class pass the literal 3 as player type instead.
     */
    private PlayerType playerType = PlayerType.STREAM;        // Type of player
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * Starting values only. onCreate ends with applyToolbarColor(-1), which replaces both colors
     * from the toolbar theme when there is one, before the buttons are tinted.
     */
    private int toolbarColor = -536870913;
    private int toolbarColorDark = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a background color other than -1, and then
     * painted onto the music controls bar.
     */
    private int toolbarSwatchColor;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * These four flags are read twice. onCreateTrackContextMenu adds an item only when its flag is
     * set, and onContextItemSelected checks the same flag again before acting, so a menu item
     * cannot run an action whose flag is off.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Blink phase of the elapsed-time view; each titleBlinker tick applies it and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the track-info error paths post through it, so dialog changes happen on the UI thread
     * whatever thread reports the result.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state so a rotation does not start playback again; -1 means none. It is consumed, and
     * reset to -1, by onServiceConnected or refreshPlaylistView, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. On connect it takes the service from the binder's weak
     * reference, shows what is playing, reconciles the two playlists and runs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // ServiceBinder keeps a weak reference to its service
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Get reference to the service
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceConnected = true;

            // updateNowPlaying returns at once unless the service is playing this playlist, so
            // connecting while another playlist plays leaves the controls alone.
            updateNowPlaying();

            // A paused service for this playlist is shown by blinking the elapsed time, the same
            // cue AudioServiceReceiver gives on a Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();      // Start blinking
                }
            }

            // If we have a playlist and a reference to the service, tell the service about it (if
            // they don't have one yet) or take theirs (if it is the same playlist)
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks gets our playlist installed without anything being
                // started.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, or has one with no tracks. Use ours.
                    audioService.setPlaylist(playlist);
                    // Each place in this class that hands a playlist to the service also sets
                    // playerType to 3, and most also call setAutoStart(false) as here.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // If the service is using our playlist, use its copy so the current track
                    // state carries over
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter holds its own playlist reference, so it must be switched as
                        // well, or the list would keep showing the old object's current track.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);      // Use their playlist
                        }
                    }
                }

                // An explicit track wins over autoPlayPending. Example: launched with
                // AutoPlayTrack 2, the service connects after the playlist is built, so
                // playTrack(2) runs and autoPlayTrack returns to -1, and a later reconnect does
                // not replay it. Without a playlist this block is skipped and refreshPlaylistView
                // handles auto-play later.
                int startTrack = autoPlayTrack;
                if (startTrack >= 0) {
                    playTrack(startTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the connected flag is cleared. serviceBinding keeps its value, so onStart does
            // not issue a second bind until onStop has reset both flags.
            serviceConnected = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it points the service at the shared cache file
     * and passes this activity's own cache file name to requestMergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // ServiceBinder keeps a weak reference to its service
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Get reference to the service
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio82459_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheBound falls with the connection, and pendingTask is dropped along with it.
            pendingTask = null;
        }
    };
    /**
     * -1 means not looked up yet. onCreate fills it from AppUtils.getThemeId, and it is passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeId = -1;
    /**
     * Blinks the elapsed-time view while playback is paused. It is started on pause and stopped on
     * Preparing, Playing, Stopped and onStop. Each stop is followed by forcing the view VISIBLE,
     * because stopping mid-cycle could otherwise leave it hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Until the time view has been looked up, a tick does nothing.
            if (currentTimeView == null)
                return;
            // Example: with the flag false the view is hidden and the flag becomes true, so the
            // next tick shows it again.
            if (titleBlinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkVisible = !titleBlinkVisible;
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once a second. It reposts itself only while the
     * service reports isPlaying, so pausing or stopping ends the chain without any removal.
     * updateNowPlaying removes pending copies before posting, so two chains do not run together.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 is the service's "no position" value. The bar receives it as is, and the text
                // is reset to "0:00" rather than formatted.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Both are assigned in onCreate. playTrack, onClick and the broadcast receivers call
     * recyclerView.getAdapter() without checking the field, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and re-applied in onCreate, and the Stopped handling compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean isRetaining;
    /**
     * Whether the track arrays describe a playlist that the playlist manager must load or expand.
     * It chooses loading over building in onCreate, re-expansion or reload in onRestart, and
     * saving in onStop, and it is restored from saved state along with needRefreshAction, which
     * decides whether the options menu keeps its refresh item.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;       // The refresh action, so it can be started or stopped
    private boolean startProgressWhenReady; // Remember to start refresh progress indeterminate when
    // we actually have the refresh action
    private boolean needRefreshAction;
    /**
     * Only ever cleared, on cache-service disconnect.
     */
    private TrackInfoTask pendingTask;
    /**
     * Read by onPrepareDialog(2) to decide whether to fill the track-info dialog, and cleared when
     * that dialog is confirmed or cancelled. It is also saved, so that after a restart onCreate
     * reloads an expandable playlist with max age 0.
     */
    boolean showingTrackInfo;               // Whether we are showing track info
    private View trackInfoView;
    /**
     * Text sections of the track-info dialog. showTrackInfo fills them, and onPrepareDialog(2)
     * shows only the non-empty ones. All are saved and restored with the instance state, so the
     * dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), used by onPrepareDialog(3)
     * to start the lookup and saved as "GettingTrackInfo". It is cleared when the result is shown,
     * or when the lookup fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * isNewHtml treats a stream URI equal to this value as not new, which makes onPrepareDialog
     * skip the network lookup and show empty info. It is saved and restored as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or a missing card returns false, which makes
     * setRingtoneOrSound refuse with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * -1 means no swatch color, so the controls bar keeps its background. The text color goes to
     * applyToolbarColor either way, which treats -1 as "take the toolbar theme's primary color".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {

        if (toolbarBackgroundColor != -1) {
            toolbarSwatchColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(toolbarTextColor);
    }

    // Call this when the playlist changes so we refresh the list view
    private void refreshPlaylistView() {

        // Returns when the list view has not been found yet. The first call creates the adapter
        // with the row layout and this activity as all three listeners. Later calls only swap in
        // the current playlist, and then the saved scroll position is reapplied.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio82459));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play from here starts only when the service is stopped, or paused on a different
        // playlist, so a track already playing or paused on this list is not interrupted. Example:
        // service paused on this playlist and autoPlayTrack 3: nothing plays, yet autoPlayTrack is
        // still reset to -1.
        if ((playlist != null) && (audioService != null)) {
            int trackIndex = autoPlayTrack;
            if (trackIndex >= 0) {

                boolean isPlaylistPlaying;
                Playlist currentPlaylist = audioService.getPlaylist();
                isPlaylistPlaying = playlist.isSameAs(currentPlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(trackIndex);
                }

                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {

                    boolean isPlaylistPlaying;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    isPlaylistPlaying = playlist.isSameAs(currentPlaylist);

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(0);
                    }
                } else {
                    // Neither request is pending, so the trailing reset is skipped;
                    // autoPlayPending is already false here.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    // Gets the SharedPreferences for the AudioActivity
    private SharedPreferences getPlayerPreferences() {
        // One shared preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys. The list
        // position uses the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
                Context.MODE_PRIVATE);
    }

    // Get the playlist mode (shuffle or sequential)
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of precedence: saved preference, then the current playlist, then the service, then
        // SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw
        // IllegalArgumentException.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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

    // Sets the shuffle mode and saves it
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        // The mode goes to our playlist and to the service's playlist, which may be the same
        // object. It is committed synchronously, so getPlaylistMode sees it at once. A null or
        // empty message, as the options menu passes, skips the toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Save the index of the first visible item in the list
    private void saveListPosition() {

        if (layoutManager == null)
            return;

        // -1 (nothing fully visible, or an empty list) is stored as 0. Playback state and current
        // index are written alongside it but are not read back by restoreListPosition.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        // Save our preferences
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

    // Scroll the list to the saved position
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top of the list when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Returns true if the audio service is playing this playlist
    private boolean isPlayingThisPlaylist() {
        // False whenever either side is missing; otherwise Playlist.isSameAs decides, not object
        // identity.
        if (audioService == null)
            return false;
        if (playlist == null)
            return false;
        Playlist p = audioService.getPlaylist();
        return (playlist.isSameAs(p));
    }

    // Set the repeat mode and save it
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service and our playlist both get the mode, and it is committed to REPEAT_MODE in
        // the player preferences. As with shuffle, the toast only appears for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a message about the change
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Show a message on the screen at the bottom
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0))
            return;
        // One Toast is created lazily and reused, so a new message replaces the text of the one on
        // screen instead of queueing another toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void applyToolbarColor(int toolbarTextColor) {

        // -1 asks for the toolbar theme's primary color. If the theme has no toolbar_theme
        // attribute (id 0), toolbarColor keeps its previous value. toolbarColorDark is derived
        // from toolbarColor, while the tinting below uses only toolbarColor for play, pause, stop,
        // title and time.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
                toolbarColor = ThemeUtils.getPrimaryColor(context);
            }
        } else {
            toolbarColor = toolbarTextColor;
        }
        toolbarColorDark = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColorDark = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        // Play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        // Current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        // Stop button
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Handle clicks of the play, pause etc. buttons
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        // Each branch needs a service or a playlist; when one is missing, the click does nothing
        // or shows error_no_playlist.
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands our playlist to the service and asks it to start at our current index, or
            // at 0 without a playlist. Example: current index 4 sends TRACK_INDEX 4 with
            // PLAYER_TYPE 3. An analytics play event follows.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Ask the service to start playing
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio82459");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves the track itself. Otherwise only
            // our playlist's cursor moves and the list is redrawn, so the highlighted track
            // changes without anything playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, which reads the
            // saved preference first.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's
            // mode, or from OFF if there is no playlist.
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
            }
        }
    }

    private void setCurrentTime(String timeString) {
        // The view is looked up lazily and then cached; unlike the title view, it is kept across
        // onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view does not exist yet, so the text can still be
        // saved and re-applied later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Play the track at the specified index
    private void playTrack(int trackIndex) {

        // The index is set first so the adapter and the service see the new selection. Nothing
        // else happens when the adapter has no item at that index or the service is not connected
        // yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // Give our playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Start the audio service on the selected track
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                // startService keeps the service running on its own, not only while this activity
                // is bound to it.
                startService(intent);
                // updateNowPlaying sets the title only while trackTitleView is null, so clearing
                // it forces the new track's text to be fetched. A connected service updates at
                // once; otherwise the bind below leads to onServiceConnected.
                trackTitleView = null;        // Clear this so we get a new one for the new track
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    // This can be called two ways:
    // 1. When the service is already connected and we need to set the status to show what is
    //    playing
    // 2. When the service connects for the first time, and we need to set the status to show what
    //    is playing if anything is playing
    private void updateNowPlaying() {

        // Only do this if the audio service is playing tracks from this playlist
        if ((audioService == null) || !isPlayingThisPlaylist())
            return;

        // The title is read from the service only when no title view is cached, that is, the first
        // time after a start or a new track. Later changes arrive as NOW_PLAYING_TEXT_CHANGED
        // broadcasts.
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing before posting keeps a single progressUpdater chain alive when this
                    // runs repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only when the service plays this very playlist, so the play button stays
        // visible while another playlist plays. When both views exist, exactly one of the two is
        // visible after this call.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Gets the sound type name from the int constant
    private String getSoundTypeName(int type) {
        int id = 0;
        // Only the three RingtoneManager types have a name and anything else throws, so callers
        // must map menu codes 1 to 3 to these constants first.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    // Sets the ringtone/notification sound/alarm sound from the selected audio file
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {

        // Checks run in order, and each failure shows a toast and stops: storage mounted, playlist
        // present, index valid, not a live stream, and, for ringtones, a phone radio. The copy
        // itself is done by SetRingtoneService, whose broadcasts SetRingtoneReceiver receives.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can't be set on a device without a phone
        if (!isNotGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            // Reached only for a ringtone on a device whose phone type is PHONE_TYPE_NONE;
            // notification and alarm sounds pass on any device. Example: a tablet without
            // telephony reports NONE, so isNotGsmPhone is false and the ringtone is refused.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Start the service to set the ringtone/notification sound/alarm sound
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    // Returns true unless the device has no phone radio
    private boolean isNotGsmPhone() {
        // True when there is no TelephonyManager at all or the phone type is anything other than
        // NONE, so CDMA and SIP devices count as phones too.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // WRITE_EXTERNAL_STORAGE permission must be granted by the user before saving the file
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Codes 1, 2 and 3 double as context-menu group ids and as permission request codes, which
        // is how onRequestPermissionsResult maps a result back to a sound type. The pending values
        // are stored first because the dialog and permission callbacks arrive later.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Not allowed to save the file. See if we should explain before requesting permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Must explain why we need to save a file
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Shown when the user denied the permission before. OK requests it
                                // with pendingRequestCode as the request code; Cancel, any other
                                // button or a dismissal clears the pending state.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio82459.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // We can just request permission without explaining
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted
            switch (ringtoneType) {
                // With permission already granted, the code maps straight to a RingtoneManager
                // type and the pending state is cleared at once; codes outside 1 to 3 do nothing.
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // In API 23, permissions must be granted by the user to do certain things
    private boolean canWriteSettings() {
        // Before API 23 the WRITE_SETTINGS grant cannot be withheld, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        } else {
            return true;
        }
    }

    // In API 23, WRITE_SETTINGS permission must be granted to set ringtones
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Opens the system write-settings screen for this package with request code 50.
        // onActivityResult then checks canWriteSettings again and, if access is granted, continues
        // into setRingtoneWithPermission with the pending values. Example: alarm on track 5 under
        // API 23: (3, 5) pending, settings screen, result 50, storage permission request 3, then
        // setRingtoneOrSound(5, TYPE_ALARM).
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Shows a permission explanation dialog
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        // One click listener serves both OK and Cancel and tells them apart by the which argument;
        // back or a touch outside goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, (onClickListener))
                .setNegativeButton(android.R.string.cancel, (onClickListener))
                .setOnCancelListener((onCancelListener))
                .create();
        dialog.show();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean autoPlayPending; // Play will start when the service connects

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio82459_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activities are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
        // No-op for this activity
    }

    @Override
    protected void setContentView() {
        // onCreate looks up the control stub and the recycler inside this layout, so it must
        // contain R.id.music_controls and R.id.recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Starts refreshing the playlist
    private void expandPlaylist() {
        // Before the service starts, the manager is given an empty playlist shell through its
        // static shared slot. The shell carries the name, AUTOMATIC source, current shuffle mode,
        // repeat OFF and this class's name as id. The extras name the four resource arrays and the
        // JSON file and ask for a save afterwards. The result comes back as a PLAYLIST_EXPANDED or
        // ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio82459_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(Radio82459.this);
        b.name = "Radio82459/radio_playlist_92";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getPlaylistMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.id = getClass().getName();
        Playlist p = b.build();
        Radio82459_PlaylistManager.setSharedPlaylist(p);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio82459_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio82459_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio82459_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio82459_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio82459_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshAction();
    }

    // Show the refresh action and remember to show the indeterminate progress when it shows up
    private void showRefreshAction() {
        // Example: expandPlaylist runs before the options menu exists, so refreshMenuItem is null
        // and the flag is set. onCreateOptionsMenu then finds the item and calls this again, which
        // expands it and clears the flag.
        boolean doIt;
        // If the action is available right now, do it. Otherwise, remember to do it when the
        // action is available.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doIt = false;
        } else {
            doIt = true;  // Save status till later
        }
        startProgressWhenReady = doIt;
    }

    // Hide the refresh action and forget any pending progress
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no menu item exists, so a later menu creation does not start a stale
        // spinner.
        startProgressWhenReady = false;     // forget any pending progress
    }

    // Hands a newly loaded playlist to the audio service, keeping the selected track in step
    // with what the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing to do without both a service and a new playlist.
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        // Whenever the service already had a playlist, the new list also copies the service's
        // playback state after the index handling below.
        if (servicePlaylist != null) {
            Playlist.prepare();
            // The selection is carried over only when the service's list differs from ours but is
            // the same stream as the new one. The service's own index is kept if that slot still
            // holds the item being played; otherwise the item is searched for in the new list,
            // first by item, then by URI. Example: index -1 and the current item found at 4, so
            // the new list selects 4. An invalid result leaves the new list's index as it was.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // These are both the same audio stream.
                int selectedTrackIndex = servicePlaylist.getCurrentIndex();
                if (selectedTrackIndex == -1 || !AudioItem
                        .areSame(servicePlaylist.getItem(selectedTrackIndex),
                                audioService.getCurrentItem())) {
                    selectedTrackIndex = -1;
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        selectedTrackIndex = newPlaylist.indexOf(item);
                        if (selectedTrackIndex == -1) {
                            selectedTrackIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                }
                if (newPlaylist.isValidIndex(selectedTrackIndex)) {
                    newPlaylist.setCurrentIndex(selectedTrackIndex);
                }
            }
            // Take over the playback state of the service
            newPlaylist.playbackState = audioService.getState();
        }

        // The new list is installed in the service even when the comparisons above skipped the
        // index carry-over.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    //------------------------------------------------------------------------
    // Broadcast Receiver for playlist manager
    //------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the playlist manager's local broadcasts: loaded, not loaded, saved, expanded
         * and error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced: true when the service has no playlist or
                // holds the old one. It can only be true with a service present, so the
                // audioService calls guarded by it below do not hit null.
                boolean isResumed = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        isResumed = true;
                    }
                }

                // The loaded list would otherwise bring its own modes. Repeat comes from the old
                // playlist (OFF if there is none) and shuffle from getPlaylistMode, so the saved
                // preference wins for shuffle.
                Playlist.RepeatMode oldRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();

                Playlist newList = Radio82459_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;         // Use the loaded playlist

                    // We need to preserve repeat and shuffle modes
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // If we already have an audioService, pass it the playlist
                    syncServicePlaylist(playlist);

                    // Put playlist in the adapter
                    refreshPlaylistView();

                    // The loaded list is written straight back through savePlaylist; the
                    // PLAYLIST_SAVED broadcast that follows is ignored.
                    savePlaylist();

                    if (isResumed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();      // Start blinking
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file triggers a full expansion, which answers with
                // PLAYLIST_EXPANDED.
                expandPlaylist(); // The file does not exist or some other expected problem. Expand playlist
            } else if ("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as for a loaded playlist, except that the result is not saved here,
                // because the expand request already asks the manager to save, and the now-playing
                // views are not refreshed.
                boolean isResumed = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        isResumed = true;
                    }
                }

                Playlist.RepeatMode oldRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();

                Playlist newList = Radio82459_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;         // Use the expanded playlist

                    // We need to preserve repeat and shuffle modes
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // If we already have an audioService, pass it the playlist
                    syncServicePlaylist(playlist);

                    // Put playlist in the adapter
                    refreshPlaylistView();

                    if (isResumed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs a reaction, stopping the spinner. valueOf throws on a
                // status name that is not a PlaylistStatus constant.
                String value = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();        // Stop any action spinner
                            break;
                    }
                }
            }

        }
    }

    //------------------------------------------------------------------------
    // Broadcast receiver for Audio Service
    //------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from AudioService broadcasts. All of them are ignored unless the
         * service is playing this playlist, so playback started from another screen never changes
         * this one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Do nothing if our playlist is not the one currently being played
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw. Example: Paused shows the play button
                // and starts blinking; Playing refreshes the time and title through
                // updateNowPlaying and stops blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Get and show the track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();      // Stop blinking
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();      // Stop blinking
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();      // Start blinking
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();      // Stop blinking
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is blanked unless it already shows the no_track text
                        // or no title was ever set.
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Notify the adapter that the playback state may have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the formatted position; the seek bar is moved only when one
                // has been found.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTime(text);
                } else {
                    // Show current playing time
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTime(text);
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show what's playing
                String text =
                        intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped, a non-empty
                // text becomes "" unless the title already shows no_track. Example: after Stopped
                // has blanked the title, statusText is "", not no_track, so an incoming track name
                // is blanked as well.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // When stopped, don't show the last track
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText
                                    .equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // A service error message takes the title's place until the next title change.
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

    //------------------------------------------------------------------------
    // Broadcast receiver for Set Ringtone Service
    //------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    //------------------------------------------------------------------------
    // Track click and context menu listener interfaces
    //------------------------------------------------------------------------

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as -1 for a row that has no adapter position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio82459");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids name the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
        // every item id is the track position; onContextItemSelected reads both. The ringtone
        // entry also needs a phone radio, matching the check in setRingtoneOrSound.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone) {
            if (isNotGsmPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (canSetNotificationSound) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // -1 in the item id means no track position, so the item is left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {

            // Ringtone, notification and alarm follow the same path: write-settings access first
            // (API 23 and later), then the storage permission, then setRingtoneOrSound.
            case 1: // Ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            // Shares the selected track rather than the playing one. buildNowPlayingText returns
            // "" when the item has neither title nor URI, and the app name is used instead.
            case 4: // Share
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            // Create the "I'm listening to ..."
                            String trackTitle = buildNowPlayingText(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }

                            // Set up the share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Track info
                // showDialog(3) creates the progress dialog, and onPrepareDialog(3) then starts
                // the lookup for pendingTrackItem.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 14: // Play
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio82459");
                break;

            // Downloads only items that are downloadable and not live streams: through the bound
            // cache service, or by a DOWNLOAD intent with AUTOPLAY false when not bound.
            case 12: // Download to the cache
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {

                                    Intent intent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                    startService(intent);

                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;

            case 11: // Download to the cache and play
                // Download, then play: the play request is built now and wrapped in a
                // PendingIntent that the cache service fires once the download completes.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {

                                // Create the intent that plays the track once it is downloaded
                                int requestCode = RequestCodes.next();
                                // requestCode above, like the code for the load intent, comes from
                                // RequestCodes.next(). PendingIntents are matched by code and
                                // intent without extras, and with flags 0 a match returns the
                                // earlier PendingIntent with its old extras.
                                Playlist p = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                                if (p != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                            p.id);
                                }
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio82459_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                                }

                                // Let the service load our playlist before playing
                                Intent loadIntent = Radio82459_PlaylistManager.createLoadIntent(
                                        Radio82459.this, "Radio82459_playlist.json");
                                // The play intent carries the playlist id, the manager's action
                                // prefix and a PendingIntent that loads the saved JSON file. With
                                // these the service can rebuild this playlist before playing track
                                // id, even without the activity.
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Radio82459.this,
                                                RequestCodes.next(), loadIntent, 0));

                                // Execute the download
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                // A null PendingIntent means playback cannot be scheduled, so a
                                // toast replaces the download. The fallback DOWNLOAD intent passes
                                // the play PendingIntent as AUTOPLAY_INTENT, with AUTOPLAY true.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio82459");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            case 13: // Mark as cached
                // Calls cancelDownload for the item's URI, and only while bound to the cache
                // service.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 19: // Delete from the cache

                // If we are not bound to the cache service, send the URL to the service so it
                // can delete the cached file.

                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 16: // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause and stop act only when the service holds this playlist and the
                        // menu's track is its current one; otherwise the selection is consumed
                        // silently.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Radio82459.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Radio82459.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 18: // Remove the downloaded file
                // If the track is the one playing here, playback is stopped first; then its cache
                // progress is reset to 0. changed stays false when the cache service is not bound
                // and the track is not current, so the list is redrawn only after a real change.
                boolean changed = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 2: // Notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3: // Alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Groups handled above return true even when a condition stopped them from acting.
        return true;
    }

    // Build the "...is listening to..." string
    private String buildNowPlayingText(AudioItem item) {

        // Format: the title, then "(artist, album, year)" with only the non-empty parts, then the
        // URI for remote items, all wrapped in listening_to. Example: title "Song", artist "A",
        // empty album, year "1999", local item gives listening_to for "Song (A, 1999)". With no
        // title the URI alone is used; with neither, "" is returned.
        String name = "";
        if (item == null)
            return name;

        String trackTitle = item.title;
        if ((trackTitle != null) && (trackTitle.length() > 0)) {
            String artist0 = item.artist;
            String artist1 = item.album;
            String artist2 = item.year;
            boolean isArtist0 = (artist0 != null) && (artist0.length() > 0);
            boolean isArtist1 = (artist1 != null) && (artist1.length() > 0);
            boolean isArtist2 = (artist2 != null) && (artist2.length() > 0);
            if (isArtist0 || isArtist1 || isArtist2) {
                trackTitle += " (";
                if (isArtist0) {
                    trackTitle += artist0;
                    if (isArtist1) {
                        trackTitle += ", " + artist1;
                    }
                    if (isArtist2) {
                        trackTitle += ", " + artist2;
                    }
                } else if (isArtist1) {
                    trackTitle += artist1;
                    if (isArtist2) {
                        trackTitle += ", " + artist2;
                    }
                } else if (isArtist2) {
                    trackTitle += artist2;
                }
                trackTitle += ")";
            }
            if (item.isRemote()) {
                if (trackTitle.length() > 0)
                    trackTitle += " ";
                trackTitle += item.uri;
            }
            name = trackTitle;
        } else if ((item.uri != null) && (item.uri.length() > 0)) {
            name = item.uri;
        }

        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    //------------------------------------------------------------------------
    // Load/Save state
    //------------------------------------------------------------------------

    // Save the playlist
    private void savePlaylist() {
        // The playlist travels through the manager's static shared slot, which must be filled
        // before the SAVE service starts.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.action.SAVE", null,
                this, Radio82459_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio82459_playlist.json");
        Radio82459_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Passes a maximum age in milliseconds to the manager. onCreate passes 0 when track info is
     * being restored and 24 hours (86,400,000) otherwise; onRestart always passes 24 hours.
     * Replies arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.action.LOAD", null,
                this, Radio82459_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio82459_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    //----------------------------------------------------
    // Track info
    //----------------------------------------------------

    void showTrackInfo(final AudioItem item, final StreamInfo result) {

        // Clearing these first means the progress dialog's cancel listener finds no loader, and a
        // later onSaveInstanceState stores no pending item.
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Dismiss the progress dialog
                            removeDialog(3);

                            // Format the result
                            String content = "";
                            // The result is compared by reference with StreamInfo.empty(). Only a
                            // real result adds the stream's song title after a blank line and
                            // builds the status section. Status 0 reads as offline and any other
                            // value as online, followed by listener counts and bitrate on separate
                            // lines.
                            if ((result != null) && (result != StreamInfo.empty())) {
                                String separator = System.getProperty("line.separator");
                                if (result.getSongTitle().length() > 0) {
                                    content = item.title + separator +
                                            separator + result.getSongTitle();
                                } else {
                                    content = item.title;
                                }
                                trackInfoShoutcast =
                                        getString(result.status == 0 ? R.string.metadata_status_offline
                                                : R.string.metadata_status_online) +
                                                separator +
                                                getString(R.string.metadata_current_listeners,
                                                        result.currentListeners, result.uniqueListeners) +
                                                separator +
                                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                                separator +
                                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                                separator +
                                                getString(R.string.metadata_bitrate, result.bitrate);
                            } else {
                                content = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Set and show the track info
                            trackInfoTitle = content;
                            // Artist, album and year are always blank here, so their sections stay
                            // hidden; the description comes from the playlist item.
                            trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            // Send the result to Analytics
                            Analytics.trackEvent("Radio", "Show Track Info",
                                    (isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                        }
                    }
            );
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL is never new; any other URL is new unless it equals lastBadHtml.
        return ((url != null) && !url.equals(lastBadHtml));
    }

    //----------------------------------------------------
    // Activity life cycle
    //----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the stub must be inflated before the play, pause and stop buttons
        // are looked up, because they live in the radio_controls layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio82459_activity_title);

        // Stick in the controls at the bottom
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.radio_controls);
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if (inflatedView == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        // Set up click listener for play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up click listener for pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Set up click listener for stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app's accent color if it hasn't been set yet
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean showTrackInfo;

        // If we're not starting fresh, restore the saved state
        if (savedInstanceState != null) {
            // A visible track-info dialog, or an unfinished lookup restored from
            // "GettingTrackInfo", sets showTrackInfo, so an expandable playlist is reloaded with
            // max age 0 below.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // See if we got extras
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads the auto-play extra, so recreating the activity does not
            // trigger playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // No new request is started while the manager is already loading or expanding; its
        // broadcast will deliver the playlist instead.
        if (!Radio82459_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio82459_track_types,
                            R.array.Radio82459_track_files);

            // If this is a dynamic playlist, load it. Otherwise, just create the playlist
            // and refresh the view.
            if (playlistExpandable) {
                needRefreshAction = true;
                long millis;

                boolean showInfo = showingTrackInfo;
                // Example: a rotation with the info dialog open gives millis 0, while a plain
                // start gives 24 × 60 × 60 × 1000 = 86,400,000.
                if ((showInfo || showTrackInfo)) {
                    millis = 0;
                } else {
                    millis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(millis);
            } else {

                // A fixed playlist is built at once from the four resource arrays, with the same
                // name, source, modes and id that expandPlaylist uses, and shown without involving
                // the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio82459.this);
                builder.name = "Radio82459/radio_playlist_92";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio82459_track_files,
                        R.array.Radio82459_track_titles,
                        R.array.Radio82459_track_descriptions,
                        R.array.Radio82459_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {

            // The playlist manager is busy; remember whether the playlist is expandable
            if (savedInstanceState == null) {
                // After a restart the expandable and refresh flags were already restored from
                // saved state, so they are computed here only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio82459_track_types,
                        R.array.Radio82459_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while an expansion is already running; the flag route in
            // showRefreshAction covers the menu not existing yet.
            if (Radio82459_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // This lets user set the volume with the hard buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up our Audio Content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Figure out the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs after the controls are inflated, so the theme color reaches the buttons;
        // onToolbarSwatchReady may recolor them later.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case 2: // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener((new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }))
                        .create();
                break;

            case 3: // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3, so the next showDialog(3)
                // builds a fresh one and onPrepareDialog runs again. Once showTrackInfo has
                // cleared the loader, cancelling does nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: // Track info
                // Each of the five sections follows one pattern: heading, divider and text are
                // shown when the string is non-empty and set to GONE otherwise, so an empty
                // section leaves no gap.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (textView != null) {
                            String text;
                            if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                                text = getString(R.string.track_has_no_title);
                            } else {
                                text = trackInfoTitle;
                            }
                            textView.setText(text);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so that the scroll happens after layout, when the
                                    // text has its height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3: // Getting track info
                // Runs each time dialog 3 is shown and starts the lookup for pendingTrackItem;
                // without one, it reports that nothing was found.
                if (pendingTrackItem != null) {

                    // Start the task to get the track info
                    final AudioItem item = pendingTrackItem;
                    // Live streams go to ShoutcastInfoTask unless their URI equals lastBadHtml, in
                    // which case the empty result is shown at once.
                    if (item.type.isLiveStream()) {
                        // Only do this for a new html type of url
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                        } else {
                            pendingTrackItem = item;
                            Radio82459TrackInfoListener listener = new Radio82459TrackInfoListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingTrackItem = item;
                        Radio82459TrackMetadataCallback callback = new Radio82459TrackMetadataCallback(this, item);
                        // Assets are opened as file descriptors under the playlist folder when one
                        // is set. An IOException clears the lookup state and posts the error
                        // runnable instead of leaving the progress dialog up. Other items are read
                        // by StreamInfoTask from their URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoLoader = task;

                            try {
                                String trackFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String file = (folder != null && !"".equals(folder))
                                        ? folder + "/" + trackFile : trackFile;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio82459TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so a not-found message is
                    // posted and the case is reported to analytics.
                    if (handler != null) {
                        handler.post(new TrackInfoNotFoundRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so it cannot report back to a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Put the share icon in the action bar
        if (showShareAction) {
            // Share is forced onto the action bar when showShareAction is set, and removed from
            // the menu otherwise.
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

        // Keep the refresh action so its progress can be shown
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists; a spinner requested before
            // the menu existed is started now through showRefreshAction.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {

        int id = aItem.getItemId();
        boolean handled = false;
        switch (id) {

            case R.id.refresh: {
                // Saving the list position first lets refreshPlaylistView scroll back to the same
                // row once PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio82459");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                // Always answers with the no_current_track message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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

            case R.id.shuffle_mode_on:
                // The shuffle choices leave handled false, so the base class also receives them.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share: {

                // Share from the menu prefers what the service is playing, whatever playlist that
                // is: its now-playing text unless that is the no_track placeholder, plus the URI
                // for remote items. Without a track it uses our playlist's current item, and if
                // both give nothing, the app name.
                String nowPlayingText = "";

                // If the player is playing, build the string from the current item
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.hasTrack();
                    if (isPlaying) {

                        // Get the stream's title if it is not the default value
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }

                        // Append the item's URI if it should be shared
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += item.uri;
                        }
                    }
                }

                // If the player is not playing, use the current item of the playlist
                if (!isPlaying) {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem item = playlist.getCurrentItem();
                            nowPlayingText = buildNowPlayingText(item);
                        }
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop playing
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(aItem);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If access is now granted and a
        // request is pending, the flow continues with the storage permission; otherwise the
        // pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type (1 to 3) from setRingtoneWithPermission, and the
        // track comes from pendingTrackIndex. Pending values are cleared after every result,
        // granted or not, including codes passed on to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand a dynamic playlist depending on the playlist manager's status
        if (playlistExpandable) {
            // Only expandable playlists get here. An EXPANDED status triggers a fresh expansion
            // and SAVED a reload with a 24-hour max age; any other status leaves the current list.
            AdManager.refresh();

            PlaylistStatus newStatus = Radio82459_PlaylistManager.readStatus(this);
            if (newStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (newStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so restoreListPosition can bring the list back after the activity
        // returns.
        saveListPosition();
        isRetaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match those read in onCreate. The scroll offset is taken from the live view
        // only while the info dialog is showing.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If the service is not started it gets started. If it is started, this just binds to it.
        if (!serviceConnected && !serviceBinding) {
            // The START intent with BIND_AUTO_CREATE creates the service when it is not running
            // and binds to it; onServiceConnected carries on from there.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null, so repeated onStart calls
        // without an onStop in between do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio82459.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses whatever service reference is held. On a first start it is null and this returns;
        // after a restart, onStop has not cleared audioService, so the screen is updated right
        // away.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only save the playlist if we need to and it isn't already being saved
        if (playlistExpandable && !Radio82459_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved when leaving, unless the manager is already saving
            // or expanding and will write the file anyway.
            savePlaylist();
        }

        // Cancelled so that its onPostExecute skips the list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService also runs for a bind still in progress, matching the serviceBinding flag
        // set before each bindService.
        if (serviceConnected || serviceBinding) {
            unbindService(serviceConnection);
            serviceConnected = false;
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
        // Cached views are dropped so they are looked up again on the next start, and the title is
        // fetched again by updateNowPlaying.
        trackTitleView = null;
        seekBar = null;
        // Blinking and progress updates stop with the screen, and the time view is left visible.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Hide the refresh action and forget any pending progress
        hideRefreshAction();
    }

    // Brings the cache state of the playlist's items up to date
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be assigned before execute(), since doInBackground reads it first thing. The task
         * compares each playlist item's cache entry with the files on disk and with what the
         * service is playing, and returns whether anything changed.
         */
        Radio82459 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean didUpdate = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // hasMobile gates the on-disk file checks and hasWiFi the restart of queued
                // downloads.
                boolean hasMobile = NetworkState.isStorageReadable();
                boolean hasWiFi = NetworkState.isConnected();

                if (activity.audioService != null) {
                    AudioItem currentItem;

                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity
                            .audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            // Check the cached entry for this item
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {

                                boolean isValid;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Two cases. A set downloaded flag is cleared when the file cannot
                                // be confirmed: no file name, the file missing, or hasMobile
                                // false. A DOWNLOADED state without the flag becomes flagged when
                                // the file exists and NONE otherwise. Example: flag set but the
                                // file deleted gives setDownloaded(uri, false) and didUpdate true.
                                if (cacheItem.downloaded) {
                                    isValid = false;
                                    if (hasMobile && (activity.audioCacheService != null)) {
                                        String localPath = cacheItem.fileName;
                                        if ((localPath != null) && (localPath.length() > 0)) {
                                            File file = new File(activity.audioCacheService
                                                    .getFilePath(localPath));
                                            if (file.exists()) {
                                                isValid = true;
                                            }
                                        }
                                    }
                                    if (!isValid) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isValid = false;
                                    if (hasMobile && (activity.audioCacheService != null)) {
                                        String localPath = cacheItem.fileName;
                                        if ((localPath != null) && (localPath.length() > 0)) {
                                            File file = new File(activity.audioCacheService
                                                    .getFilePath(localPath));
                                            if (file.exists()) {
                                                isValid = true;
                                            }
                                        }
                                    }
                                    if (!isValid) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState
                                                .NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    didUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items restart downloading when hasWiFi holds. PLAYING or
                                // STREAMING marks on anything but the service's current item of
                                // this list become STOPPED.
                                if (hasWiFi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // If it isn't playing now, make it stop
                                    if (!isPlayingThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }

                            // Look for the current and playing selected item
                            if (isPlayingThisPlaylist && isCurrent) {
                                // The current item's state is rewritten from the service on each
                                // pass (STREAMING, PLAYING or PAUSED) and counted as an update, so
                                // the list redraws while it plays or pauses.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    didUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                } else {

                    // We don't have an audioService. Just look at URLs.

                    int trackCount = activity.playlist.size();
                    // Without a service only the on-disk checks run, and play states are left
                    // untouched.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            // Check the cached entry for this item
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {

                                boolean isValid;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    isValid = false;
                                    if (hasMobile && (activity.audioCacheService != null)) {
                                        String localPath = cacheItem.fileName;
                                        if ((localPath != null) && (localPath.length() > 0)) {
                                            File file = new File(activity.audioCacheService
                                                    .getFilePath(localPath));
                                            if (file.exists()) {
                                                isValid = true;
                                            }
                                        }
                                    }
                                    if (!isValid) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isValid = false;
                                    if (hasMobile && (activity.audioCacheService != null)) {
                                        String localPath = cacheItem.fileName;
                                        if ((localPath != null) && (localPath.length() > 0)) {
                                            File file = new File(activity.audioCacheService
                                                    .getFilePath(localPath));
                                            if (file.exists()) {
                                                isValid = true;
                                            }
                                        }
                                    }
                                    if (!isValid) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState
                                                .NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(didUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        // Refresh the list
        @Override
        protected final void onPostExecute(Object result) {

            boolean didUpdate = (Boolean) result;
            // A cancelled task never touches the list; otherwise the adapter is redrawn only when
            // doInBackground reported a change.
            if (!isCancelled()) {
                if (didUpdate) {

                    // Update the list to show the cache status
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
