/*
 * Shows a playable list of radio tracks defined in resource arrays and drives playback through a
 * bound AudioService. The playlist is either built directly from the resource arrays or loaded,
 * expanded and saved by Radio190603_PlaylistManager; the activity passes each list through that
 * manager's static current-playlist slot and gets results back as local broadcasts. onStart binds
 * the audio service and registers three local receivers, and onStop reverses both, so the UI only
 * follows service broadcasts while the activity is visible. A track's context menu can fetch track
 * metadata into managed dialogs, set a track as ringtone, notification or alarm sound after the
 * write-settings and storage permission steps, share it, or drive download, pause, stop and delete
 * actions. A nested AsyncTask reconciles each track's cache state with the files on disk and the
 * player's state.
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

import com.mivorio.dev396765.app385832.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, its own row-click listener and its own
 * context-menu builder for the track list adapter, so all user input in the list and the control
 * bar enters through methods of this class.
 */
public class Radio190603 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * named "material" can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * When true, track 0 starts once both the playlist and the service are available;
     * onServiceConnected and updateAdapter reset it to false after acting on it, so it fires at
     * most once per setting.
     */
    private boolean autoPlayOnLoad;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio190603_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The value -1 means the theme has not been resolved yet; onCreate fills it from AppUtils, and
     * the share actions later pass it to AppUtils.getAppName for the fallback share text.
     */
    int themeId = -1;

    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist position
     * are waiting on a permission step, across the dialog, the settings screen and the permission
     * callback; -1 in either means nothing is pending. The type also serves as the permission
     * request code.
     */
    private int pendingPermissionRequest = -1, pendingPermissionTrack = -1;

    /**
     * True when the resource arrays describe a list that has to be expanded by the playlist
     * manager; it selects the load path in onCreate, the reload in onRestart and the save in
     * onStop, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set in onCreate for
     * expandable lists and restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * Records that a refresh animation was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found; stopRefreshAnimation clears
     * it.
     */
    private boolean progressWhenReady;

    // Share entry in the track context menu
    private boolean shareAllowed = true;

    // Share action in the options menu
    private boolean shareActionAllowed = true;

    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource, so the list can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // The name is lowercased before the suffix is added, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist: an empty playlist shell with this screen's id and
     * modes is published to the manager, then the manager service is asked to expand it from the
     * four resource arrays and save the result. The outcome arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast handled by PlaylistManagerReceiver, which stops the refresh animation
     * started at the end of this method.
     */
    private void refreshPlaylist() {
        // The intent targets the manager with the application context; the action string carries
        // this screen's prefix, which matches the broadcasts PlaylistManagerReceiver listens for.
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio190603_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used when the list is built directly in onCreate, so both paths produce
        // playlists that can be recognised as the same list.
        builder.id = "Radio190603/radio_playlist_106";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle mode comes from the saved preference when there is one, so a refresh keeps
        // the user's last choice; repeat mode is reset to OFF.
        builder.shuffleMode = resolvePlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The shell goes into the manager's static slot before the EXPAND request is sent, and
        // PlaylistManagerReceiver reads the expanded result back from the same slot.
        Radio190603_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio190603_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio190603_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio190603_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio190603_track_types);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190603_playlist.json");
        // Asking the manager to save after expanding writes the result to the JSON file named just
        // above, which is why the PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // If the options menu does not exist yet, this only sets progressWhenReady and the
        // animation begins when the menu is created.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the largest age in milliseconds
     * the caller accepts. The reply is PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.action.LOAD", null,
                this, Radio190603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190603_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button code it
     * receives; the cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * setAsSound checks this first; any external storage state other than MEDIA_MOUNTED, including
     * read-only, makes it show the no-storage toast instead.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs when the app cannot yet write system settings: it records the pending type and
     * position, explains why, and on OK opens the system write-settings screen with request code
     * 50. onActivityResult picks the flow up again from the pending fields; Cancel, back and any
     * other button clear them.
     */
    private void requestWriteSettingsPermission(final int streamType, final int position) {
        pendingPermissionRequest = streamType;
        pendingPermissionTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's own write-settings toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                // Request code 50 is the one onActivityResult checks to resume the
                                // sound request.
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Second permission step, needing storage write access. If access is missing it either
     * explains first (when the system says a rationale should be shown) or requests it at once,
     * using the sound type as request code so onRequestPermissionsResult can map the answer back.
     * If access is already granted it maps the type to a RingtoneManager constant, for example 2
     * to TYPE_NOTIFICATION, calls setAsSound and clears the pending fields.
     */
    private void setSoundWithPermission(final int streamType, final int position) {
        pendingPermissionRequest = streamType;
        pendingPermissionTrack = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, 1 to 3,
                                        // which the switch in onRequestPermissionsResult turns
                                        // back into a RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio190603.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        streamType);
            }
        } else {
            // Permission already granted: set the sound that was requested.
            switch (streamType) {
                // Types other than 1, 2 or 3 match no case, so nothing is set, but the pending
                // fields below are still cleared.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The request code is the sound type stored earlier, so 1, 2 and 3 map to ringtone,
     * notification and alarm. Only the first grant result is checked, and an empty array, which
     * the system reports for an interrupted request, sets nothing. Any other code is passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        int soundType;

        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingPermissionTrack, soundType);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingPermissionTrack, soundType);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingPermissionTrack, soundType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every outcome, granted, denied or passed on, so a
        // later request starts from -1.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50, the return from the write-settings screen, is handled here; every code
        // also reaches the superclass below.
        switch (requestCode) {
            case 50:
                // Settings activity for WRITE_SETTINGS permission
                if (canWriteSettings()) {
                    // Both halves of the pending pair must have survived the trip to settings; any
                    // cancel path would have reset them to -1. With permission now granted, the
                    // flow moves on to the storage-permission step.
                    if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access is granted at install, so only newer
        // versions ask Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * The list shown on screen; it stays null until built or loaded, and it is replaced by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    // We need to save these in local variables because rebuilding the
    // dialog contents every time slows down metadata extraction.
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    int trackInfoScrollY;

    boolean showingTrackInfo;

    /**
     * The metadata fetch currently running for the progress dialog; cancelling that dialog or
     * destroying the activity cancels it and sets it to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The track whose metadata is being fetched; onSaveInstanceState stores it under
     * "GettingTrackInfo" so a recreated activity can start the fetch again.
     */
    AudioItem trackInfoItem;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoLoader;

    /**
     * A stream URL compared by isNewTrackHtml: when a live stream's URL equals it, the Shoutcast
     * fetch is skipped and empty info is shown. It is kept across recreation, and volatile makes a
     * write from any thread visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_DESCRIPTION = 2, DIALOG_PROGRESS = 3;

    /**
     * Created on first use and then reused, so each new message replaces the text of the toast
     * that is showing instead of queueing another.
     */
    private Toast toast = null;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Replaced by applyToolbarColors in onCreate and again when a toolbar swatch arrives; it
     * colours the control buttons and texts.
     */
    private int toolbarColor = -536870913;

    private int toolbarTint = -536870913;

    /**
     * The palette colour from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarSwatchColor;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; together with
     * bindPending it stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives; onStop unbinds when
     * either this or serviceBound is set, then clears both.
     */
    private boolean bindPending = false;

    /**
     * With all three false, onCreateTrackContextMenu adds none of the sound entries and
     * onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; every use checks it
     * for null, since it is unset until the first connection.
     */
    private AudioService audioService;

    /**
     * A track position passed in the launch intent as "AutoPlayTrack"; it is read only on a fresh
     * start and reset to -1 after it is played, so it fires once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheTask;

    /**
     * Connects this screen to the audio service. On connect it hands over or adopts the playlist
     * and then performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit service running in our own
            // process, we can cast its IBinder and access it directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Does nothing unless the service is playing this screen's own list.
            updateProgressUi();

            // A paused service playing this list makes the time text blink right away, as the
            // Paused broadcast would.
            if ((audioService != null) && isQueueActive()
                    && (audioService.getState() == PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, is given this screen's playlist without
                // starting it.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same list, its instance is adopted here
                    // and handed to the adapter, so the current index and state are shared; a
                    // different list in the service is left untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter
                                = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit index from the launch intent wins over autoPlayOnLoad; both are
                // cleared so a later reconnect does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is pointed at the shared cache file and asked to merge
            // and delete this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio190603_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped when the cache service goes away.
            trackInfoLoader = null;
        }
    };

    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    /**
     * A handler created on the thread that constructs the activity, the main thread, so runnables
     * posted to it touch views safely.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Updates the time text, and the seek bar when one is cached, from the service position, then
     * schedules itself again after 1000 ms for as long as the service reports playing. A position
     * of -1 shows "0:00"; once playback stops the chain ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The repeat goes through whichever view is cached; onStop removes it from
                        // currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // updateProgressUi starts the same chain and removes any pending copy
                        // first, so only one update is queued at a time.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * While paused, each tick of the blink timer toggles the time text between visible and
     * invisible; stopBlinking ends the timer and makes the text visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // The flag flips after it is applied, so starting from false the first tick hides
                // the text, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ------------------- UI Controls -----------------------------

    // The seek bar slider
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTime; it carries the progress and blink callbacks.
     */
    private TextView currentTimeView;

    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop set it to null so it is found again,
     * and updateProgressUi takes null as the cue to fetch the title from the service.
     */
    private TextView trackTitleView;

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Null until the options menu is built, and also when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * The last title text passed to setTrackTitle; it is saved across recreation and compared with
     * the no_track string so a stopped player does not blank that text.
     */
    private String statusText;

    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // Handle receipt of "broadcast" change messages from the service
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; the receivers below are registered through it, so they only see
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean blinkVisible = false;

    /**
     * Mirrors the player state in the control bar. Every broadcast is ignored unless the service's
     * list is this screen's list, so a service playing another screen's list does not change this
     * UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isQueueActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on null or an unknown name.
                switch (PlaybackState.valueOf(state)) {
                    // A track being prepared shows its now-playing text, the pause button and a
                    // progress of zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // On stop the title is blanked, except when it already shows the no_track
                    // text, which stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateProgressUi();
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

                // Rows are redrawn after every state change, whichever state arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing; the seek bar is only moved
                // when one is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text turns into the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the title already shows
                // no_track, matching the Stopped case above.
                String nowPlayingText
                        = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // The service may send a now playing text update while stopped.
                    if ((audioService != null)
                            && (audioService.getState() == PlaybackState.Stopped)) {
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String errorMessage
                        = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result actions in onStart and unregistered in onStop.
     */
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
     * Receives the playlist manager's results. Loaded and expanded lists are read from the
     * manager's static slot, given repeat OFF and the resolved shuffle mode, merged with the
     * service's playing position and pushed to the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean updatingService;
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;

                // Computed before playlist is replaced, so it compares the service's list with the
                // old screen list: the service is updated only when it has no list or was playing
                // this screen's list.
                updatingService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = resolvePlaybackMode();

                // The loaded list is read from the static slot the manager filled; a null slot
                // leaves the current list and service untouched.
                Playlist newPlaylist = Radio190603_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's position is carried into the new list before the adapter sees
                    // it, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // A loaded list is saved again through the manager; the expanded branch skips
                    // this because the expansion request already asked the manager to save.
                    savePlaylist();

                    if (updatingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUi();
                    if ((audioService != null) && isQueueActive()
                            && (audioService.getState() == PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the list is expanded from the resource arrays
                // instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updatingService;
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;

                updatingService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = resolvePlaybackMode();

                Playlist newPlaylist = Radio190603_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (updatingService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the slot is empty, so a failed expansion does not
                // leave the spinner running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the refresh animation, and other errors leave the UI as it is.
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Carries the current track position over to the new playlist and attaches it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns at once when the service or the new list is missing. If the service has no list,
        // the new list is attached with no position carried over. If the service's list matches
        // the screen's current list, only the playback state is copied. Otherwise the service's
        // list must be the same list as the new one, or the method returns without attaching; in
        // that case the current item is located in the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int curIndex = servicePlaylist.getCurrentIndex();

                    // When the service's index is -1, or the item at that index is not the item
                    // the service is playing, the index is searched in the new list by item and
                    // then by URI; for example a playing item found at position 4 of the new list
                    // sets its index to 4.
                    if ((curIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(curIndex),
                            audioService.getCurrentItem())) {
                        // The item loaded in the service doesn't match the item at the
                        // current index, so find the current track in the new list.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            curIndex = newPlaylist.indexOf(item);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }

                // The new list takes the service's playback state, so rows can show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            // Attach the new playlist to the service
            audioService.setPlaylist(newPlaylist);
            // Every hand-over in this class sets player type 3 together with the list.
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the managed dialogs. The description dialog is inflated here and filled in
     * onPrepareDialog; the progress dialog stays indeterminate while a metadata task runs, and
     * cancelling it cancels that task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_DESCRIPTION:
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK and on cancel lets the saved state
                                // record that the dialog is closed, so a recreated activity does
                                // not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog is removed rather than dismissed, so the next showDialog
                            // builds it again and its preparation starts a new fetch.
                            removeDialog(DIALOG_PROGRESS);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_DESCRIPTION:
                // The fields are filled only while showingTrackInfo is set by showTrackInfo or
                // restored from saved state.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv;
                    View heading, line;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section, here the artist, shows its heading, divider line and
                    // text only when its value is non-empty, and hides all three otherwise; the
                    // album, year, Shoutcast and description sections below follow the same rule.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restoring the scroll position has to wait until the
                            // contents have been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Posting the scroll waits until the text has been laid out, so the
                            // saved offset from trackInfoScrollY lands where it was.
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // The item is copied into a final local so the listeners created below can use it
                // after trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    // Live streams get a Shoutcast fetch unless their URL matches lastBadHtml, in
                    // which case the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            trackInfoItem = item;

                            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        // Bundled assets are opened through the asset manager; the playlist
                        // folder, when non-empty, is put in front of the path, so folder "audio"
                        // and URI "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;

                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task references are dropped
                                // and the progress dialog is removed by a posted runnable that
                                // runs after this preparation returns.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showingTrackInfo = false;
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read by StreamInfoTask from their URI.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // after this preparation returns and the failure is logged to analytics.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                showingTrackInfo = false;
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL gives false, and while
     * lastBadHtml is null every non-null URL counts as new.
     */
    private boolean isNewTrackHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Needs a connected cache service and a non-empty path; the service maps the name to a file
     * path, which is then checked on disk, so callers such as CacheStatusTask run it off the main
     * thread.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private SharedPreferences getSettingsPrefs() {
        // The shuffle and repeat choices live in this private preference file under PLAYLIST_MODE
        // and REPEAT_MODE, separate from the per-activity preferences used for the scroll
        // position.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE preference wins; without one the current playlist's mode is used,
     * then the service's, and SEQUENTIAL when neither exists. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode resolvePlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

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
     * Reads the "listIndex" value from this activity's own preferences, defaulting to the top row,
     * and scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible (-1), together
     * with the playlist's state name and current index when a list exists; commit writes
     * synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor prefs = preferences.edit();

                if (prefs != null) {
                    prefs.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        prefs.putString("playerState", playlist.playbackState.name());
                        prefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefs.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its list is the same list as this screen's; most UI
     * updates from the service are gated on it.
     */
    private boolean isQueueActive() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * startBlinking only needs the timer; stopBlinking also needs the time view, so that it can be
     * forced back to visible.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the repeat mode to the service and to the screen's list, stores it under REPEAT_MODE
     * and shows the message when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSettingsPrefs();

        if (preferences != null) {
            SharedPreferences.Editor prefs = preferences.edit();

            if (prefs != null) {
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the screen's list and on the service's list, which may be the same object,
     * then stores it under PLAYLIST_MODE so resolvePlaybackMode returns it from now on.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getSettingsPrefs();

        if (preferences != null) {
            SharedPreferences.Editor prefs = preferences.edit();

            if (prefs != null) {
                prefs.putString("PLAYLIST_MODE", shuffleMode.name());
                prefs.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Checks in order that storage is mounted, that a playlist exists, that the position is valid,
     * that the track is not a live stream, and for ringtones that the device has telephony; each
     * failed check shows its own long toast. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only ringtones need telephony; notification and alarm sounds can be set
                        // on any device.
                        if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent serviceIntent
                                    = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string, for example TYPE_ALARM to the alarm_sound
     * text; any other value throws IllegalArgumentException. The callers in this class pass only
     * the three types handled here.
     */
    private String getSoundTypeName(int soundType) {
        int soundTypeResId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundTypeResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(soundTypeResId);
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Makes the index current in the screen's list, takes the track from the adapter, then hands
     * the list to the service and sends its play action with that index. Nothing is sent when the
     * adapter has no item there or the service is not connected; a fresh bind is made when the
     * activity is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter
                = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                startService(intent);

                // Clear the textview so it will be refreshed next time that's needed
                trackTitleView = null;

                // bindPending is set before binding so onStart does not bind a second time; when
                // already bound the UI updates at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        // Cache the current time text view for efficiency
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even when the view cannot be found, so the saved state still
        // carries it.
        statusText = trackTitle;

        // Cache the track title text view for efficiency
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The playing flag counts only when the service is playing this screen's list; exactly one of
     * the play and pause buttons is visible, for example pause visible and play gone while
     * playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isQueueActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Task references are cleared at once; the rest is posted to the UI handler, which removes the
     * progress dialog, fills the cached fields and shows the description dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String summary;

                    // A null info or the StreamInfo.empty() instance (compared by reference)
                    // yields the plain title and an empty summary.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is appended after a blank line, so station "Jazz"
                        // with song "Blue" becomes "Jazz", an empty line, then "Blue".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;

                        // The summary lists online or offline status (from a non-zero status),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        summary = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        summary = "";
                    }

                    trackInfoShoutcast = summary;
                    // Artist, album and year are emptied so their sections are hidden, and the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset the scroll position because we're opening the dialog
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the fields.
                    showingTrackInfo = true;

                    showDialog(DIALOG_DESCRIPTION);

                    // The analytics label depends on isNewTrackHtml for the item's URI.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackHtml(item.uri)
                                    ? "Valid 7.html"
                                    : "Invalid 7.html"
                    );
                }
            });
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio190603");
    }

    /**
     * Expands the refresh item's action view as a busy indicator; without a menu item yet,
     * progressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = (refreshMenuItem == null);
    }

    /**
     * Also clears progressWhenReady so a menu created later does not start the indicator again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Acts only when the service is playing this screen's list: it shows the service position as
     * time text, starts the one-second updater while playing and sets the play and pause buttons.
     */
    private void updateProgressUi() {
        if ((audioService != null) && isQueueActive()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the cached view was dropped, which happens in
                // playTrack and onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String progress
                        = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTime(progress);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single pending updater when this runs
                        // several times in a row.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter for the first list or hands later lists to the existing one, restores
     * the saved scroll row and then handles auto-play. Auto-play starts only when the service is
     * stopped, or paused on a different list, so a paused session of this list is not restarted;
     * for example a stored index 2 with a stopped service plays track 2.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio190603));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnLoad) {
                    // Without an auto-play request the method ends here, leaving the flag false as
                    // it was.
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * The list goes into the manager's static slot before the SAVE request so the manager writes
     * the current list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.action.SAVE", null,
                this, Radio190603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio190603_playlist.json");

        Radio190603_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls and list, restores saved state, then gets a playlist: by asking the
     * manager to load (expandable lists), by building it from the resource arrays, or by waiting
     * for a manager that is already loading. Colours and volume control are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio190603_activity_title);

        // The ViewStub is replaced by the radio control layout, which keeps the ids of its own
        // views, so the button lookups below find them.
        ViewStub buttonController
                = (ViewStub) findViewById(R.id.music_controls);

        if (buttonController != null) {
            buttonController.setLayoutResource(R.layout.radio_controls);
            buttonController.setInflatedId(View.NO_ID);

            View v = buttonController.inflate();

            if (v == null) {
                buttonController.setVisibility(View.GONE);
            }
        }

        // The play, pause and stop buttons all report to onClick.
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

        // Initialize recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list layout depends on a RecyclerView with id recycler being present in the content
        // view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Whether track info was being shown or fetched before the restart
        boolean restoringTrackInfo;

        // Restores the track-info strings, scroll offset, title and menu flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a metadata fetch was under way; it counts as restoring track info
            // so the loaded playlist is not limited by age.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start, so a rotation does not play
            // the track again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // When the manager is not already loading, this instance starts the work; otherwise it
        // waits for the manager's broadcast and only restarts the indicator if an expansion is
        // running.
        if (!Radio190603_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio190603_track_types,
                    R.array.Radio190603_track_files);

            if (this.playlistExpandable) {
                needRefreshAction = true;

                // A saved list up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) is
                // accepted normally; while track info is shown or restored the maximum age passed
                // is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Lists that need no expansion are built at once from the four resource arrays
                // with the same id and mode rules as refreshPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio190603/radio_playlist_106";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio190603_track_files,
                        R.array.Radio190603_track_titles,
                        R.array.Radio190603_track_descriptions,
                        R.array.Radio190603_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = resolvePlaybackMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                updateAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated instance keeps the saved
            // value.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio190603_track_types,
                        R.array.Radio190603_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio190603_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            // Set the background color for the whole control bar.
            LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);

            if (frame != null) {
                frame.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * With -1, the colour comes from the toolbar theme's primary colour; when the theme attribute
     * does not resolve, the previous toolbarColor stays. The tint is derived from that colour, and
     * the play, pause, stop icons and both texts are tinted with toolbarColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        toolbarTint = toolbarColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            // The secondary colour is derived from the themed context and the chosen toolbar
            // colour.
            toolbarTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, resId), toolbarColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        iv = (ImageView) findViewById(R.id.stop);

        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load content ad after a delay to spread out resource allocation
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the superclass tears down
     * the activity.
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
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id is the row position; onContextItemSelected decodes both. Invalid positions
     * get no menu entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id -1 goes to the superclass. Group 6 opens track info through the progress dialog;
     * other groups run the sound, share, download, play, pause, stop, reset or delete action for
     * the track at the item id; unknown groups go to the superclass. Handled groups return true
     * even when their guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // The write-settings check comes first, then setSoundWithPermission
                            // handles storage access; both paths carry the type and position.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;

                    case 4:
                        // Share
                        if (shareAllowed) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);

                                if (track != null) {
                                    // An empty text, when the item has no title or URI, falls back
                                    // to the listening_to string with the app name.
                                    String shareText = buildNowPlayingText(track);

                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, themeId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    case 11:
                        // Download and play
                        if (playlist != null) {
                            // Download-and-play: a play intent for this index and playlist is
                            // wrapped in a PendingIntent for the cache service to fire after the
                            // download. A fresh request code per PendingIntent keeps it from being
                            // matched with an earlier one. The manager's load intent travels along
                            // as a second PendingIntent.
                            AudioItem track = playlist.getItem(itemId);
                            if ((track != null) && track.isDownloadable()
                                    && !track.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = track.title;

                                Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio190603_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio190603_PlaylistManager.createLoadIntent(this,
                                        "Radio190603_playlist.json");
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                loadIntent, 0));

                                PendingIntent pendingIntent
                                        = PendingIntent.getService(this, requestCode,
                                        intent, 0);

                                if (pendingIntent != null) {
                                    // A connected cache service gets the download directly;
                                    // otherwise the request is sent as a DOWNLOAD intent with
                                    // autoplay set.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri,
                                                false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                                track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio190603");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // Download
                        if (playlist != null) {
                            // A plain download with autoplay off; live streams and tracks that are
                            // not downloadable are skipped.
                            AudioItem track = playlist.getItem(itemId);
                            if ((track != null) && track.isDownloadable()
                                    && !track.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(track.uri);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Cancel download
                        if ((playlist != null) && (audioCacheService != null)) {
                            // Cancelling needs a connected cache service; without one this does
                            // nothing.
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the selected track.
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio190603");
                        break;

                    case 16:
                        // Pause
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            // Pause, like stop below, is sent only when the selected row is the
                            // current track of the list the service is playing.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                        break;

                    case 17:
                        // Stop
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                        break;

                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            // Resets a track's saved progress to zero, stopping playback first
                            // when it is the track now playing. Rows are redrawn only when
                            // something changed.
                            boolean changed = false;

                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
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
                                RecyclerView.Adapter adapter
                                        = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        // Delete
                        if (playlist != null) {
                            // Deletes the cached file, directly through the connected cache
                            // service or through a DELETE intent.
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteFile(track.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem track = playlist.getItem(itemId);
                // Remembering the item first lets onPrepareDialog of the progress dialog start the
                // fetch.
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(DIALOG_PROGRESS);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The share item is pinned to the action bar when allowed; the refresh item is kept only when
     * needRefreshAction is set, and a pending indicator starts as soon as it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle selections set handled to false, so the superclass also sees them; the repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before the refresh so updateAdapter can restore it when
                // the expanded list arrives.
                saveScrollPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio190603");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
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
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.share:
                // With a loaded track in the service, the text is the listening_to string for its
                // now-playing title (unless empty or no_track), followed by a space and the URI
                // for remote items. Otherwise the playlist's current item is described, and an
                // empty result falls back to the app name.
                String nowPlayingText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if ((current != null) && current.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the title followed by album, artist and year in brackets, for example title "Song"
     * with artist "Band" and year "1999" and no album gives "Song (Band, 1999)"; remote items add
     * a space and their URI. Without a title the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;

        // A null item gives an empty text.
        if (item == null) {
            // The empty result skips the listening_to wrapping below.
            nowPlayingText = "";
        } else {
            String mediaInfo;

            if ((item.title != null) && (item.title.length() > 0)) {
                mediaInfo = item.title;

                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    mediaInfo += " (";

                    if (hasAlbum) {
                        mediaInfo += item.album;

                        if (hasArtist) {
                            mediaInfo += ", " + item.artist;
                        }

                        if (hasYear) {
                            mediaInfo += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        mediaInfo += item.artist;

                        if (hasYear) {
                            mediaInfo += ", " + item.year;
                        }
                    } else if (hasYear) {
                        mediaInfo += item.year;
                    }

                    mediaInfo += ")";
                }

                if (item.isRemote()) {
                    if (mediaInfo.length() > 0) {
                        mediaInfo += " ";
                    }
                    mediaInfo += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                mediaInfo = item.uri;
            } else {
                mediaInfo = "";
            }

            nowPlayingText = mediaInfo;
        }

        // A non-empty result is wrapped in the listening_to string.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Only expandable lists are rechecked: the manager's stored status decides whether to expand
     * again (EXPANDED) or load the saved list with a one-day limit (SAVED).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio190603_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back; the dialog's scroll offset is captured only while
        // it is showing.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service unless already bound or binding, registers each receiver once,
     * and refreshes the controls from the service state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind from playTrack that has not connected yet is not
        // repeated.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190603.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateProgressUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll row is stored each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Store the current offset
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Saves an expandable list unless a save is running, then unbinds the service, unregisters the
     * three receivers, stops the blink and progress callbacks and drops the cached views,
     * reversing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio190603_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, because bindService was already
        // called for it.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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

        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // These cached views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Play sends the current index, or 0 without a playlist; previous and next go to the service
     * when it is playing this list, and otherwise only move the list's own cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int startingIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", startingIndex);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio190603");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isQueueActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isQueueActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode; any mode other
            // than SEQUENTIAL switches to SEQUENTIAL.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode playlistMode = resolvePlaybackMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the current mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads.
         */
        Radio190603 activity;

        /**
         * Needs a playlist and a connected cache service. With an audio service it reconciles
         * download flags, starts queued downloads, stops stale play states and marks the current
         * track; without one it only reconciles download flags. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;

            if ((list != null) && (activity.audioCacheService != null)) {
                boolean storageReadable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // The current item is taken from the service only when it plays this list;
                    // otherwise tracks are compared with AudioItem.empty().
                    boolean queueActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = queueActive
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);

                            // A track flagged downloaded whose file is missing, or whose storage
                            // is unreadable, loses the flag; a track in state DOWNLOADED without
                            // the flag gets it back when the file exists, or is reset to NONE.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The status is read from the cacheItem obtained before the
                                // setDownloaded and setStatus calls above.
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads start only while the network is connected, and
                                // only for downloadable tracks that are not live streams.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING))
                                        && (!queueActive || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track now playing gets STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; in any other state it is
                            // skipped unchanged.
                            if (queueActive && isCurrent) {
                                CacheItem.CacheState newStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the download flags are reconciled, using the same
                    // rules as above.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass; rows are redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
