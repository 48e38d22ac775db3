/*
 * Shows a radio playlist as a scrolling track list with play, pause and stop controls, and drives
 * playback through a bound audio service. On a fresh start the playlist is either built directly
 * from four resource arrays or requested from a playlist manager service, whose answer arrives as
 * a local broadcast that swaps in the new playlist and hands it to the audio service. The player
 * connection, the broadcast receivers and the click handlers all share the playlist, audioService
 * and the bind flags. onStart binds and registers receivers, and onStop saves, unbinds and
 * unregisters, so the two must stay paired. Track context actions such as setting a ringtone run
 * through a write-settings step and then a storage-permission step, carrying the pending request
 * in two fields across those asynchronous callbacks.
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
 * Listens to the control buttons through onClick, and to the adapter's row taps and row
 * long-presses through onTrackClick and onCreateTrackContextMenu.
 */
public class Radio71288 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance; it is used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string so that a
     * stop clears only a real title.
     */
    private String statusText;

    // Manages communication with AudioService.
    private AudioService audioService;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound;
    /**
     * Set just before each bindService call and cleared only in onStop. onStart skips binding
     * while this or serviceBound is true, and onStop unbinds when either is true, so a bind still
     * in flight is also released.
     */
    private boolean bindPending;
    /**
     * Receives the audio service binding started in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its reference; that
            // reference can yield null, which is why every later step checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons as soon as the service is known. This does nothing
            // unless the service is already playing this playlist.
            updatePlaybackUi();

            // If the service is paused on this playlist when the activity reconnects, the blink
            // timer starts so the paused time flashes just as it does after a live Paused
            // broadcast.
            if (audioService != null && isPlayerActiveForPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two playlists. A service with no playlist, or an empty one, receives
            // ours. When the service already holds the same playlist, its instance replaces ours
            // so the current index and state agree, and the adapter is pointed at it. A service
            // holding a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every call site in this activity sets playerType to 3 before driving the
                    // service.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over pendingAutoPlay. Both are
                // cleared here so a later reconnect does not replay the same track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. bindPending stays set, so onStop still calls
            // unbindService, and audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Replaced in onStart by the value stored in the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Manages communication with AudioCacheService.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect it names the cache data file and passes this activity's own cache file name to
     * requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71288_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops the queued track info request.
            pendingRequest = null;
        }
    };

    /**
     * Holds the track rows. onCreate assumes the layout provides it and does not check it for
     * null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily in the Stopped broadcast handler and set to null in onStop. Progress code
     * checks it for null before each use and falls back to updating only the time text.
     */
    private SeekBar seekBar;

    /**
     * A running cache reconciliation task; it is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cached title view. Setting it to null makes the next updatePlaybackUi fetch the service's
     * now-playing text again, because that method sets the title only when this field is null.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set only in onCreateOptionsMenu, and only when the refresh action is kept; null means there
     * is no menu item to expand.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the menu existed. onCreateOptionsMenu replays the
     * request, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The pending sound request and its track index; -1 in either means nothing is pending. Every
     * branch that finishes or abandons a request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    private Playlist playlist;

    /**
     * A single Toast reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    private int accentColor = -536870913;
    private int accentColorDark = -536870913;
    private int toolbarColor;

    /**
     * -1 until onCreate reads the theme id; it is used to build the fallback share text from the
     * app name.
     */
    int themeId = -1;

    // Controls which entries show up in the track context menu.
    private boolean ringtoneAllowed = false;
    /**
     * Like ringtoneAllowed, these gate both the menu entries and the handlers in
     * onContextItemSelected, so a stale menu item cannot act once its flag is off.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Contents of the track info dialog. They are written before showDialog(DLG_TRACK_INFO), read
     * in onPrepareDialog, and saved and restored through the instance state, so the dialog keeps
     * its text across recreation.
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
     * The inflated dialog content, set in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;

    /**
     * The track whose info is being fetched. It must be set before
     * showDialog(DLG_GETTING_TRACK_INFO), because onPrepareDialog starts the fetch from it. It is
     * saved as a parcelable so a fetch in progress is remembered across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once a result arrives.
     */
    TrackInfoTask trackInfoLoader;
    private TrackInfoTask pendingRequest;

    /**
     * Volatile because it is read from task callbacks as well as the main thread. It is restored
     * from state and compared with a stream URI in isNewBadHtml.
     */
    volatile String lastBadHtml;

    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it from task listeners
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the time view between visible and invisible, so a repeating timer makes the
     * paused time flash. Until the time view has been looked up, the runnable does nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null!= timeCurrentView){
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * An index from the launching intent, or -1 for none. It is consumed once, either on service
     * connect or in refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * Whether the track resources need the playlist manager to expand them. It decides between
     * loading and building in onCreate, saving in onStop, and reloading in onRestart, and it is
     * saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)", followed by a space and the URL when the item has one. Without a title the
     * URL alone is used. A non-empty result is wrapped in the listening_to string; otherwise "" is
     * returned.
     */
    private String buildNowPlayingText(AudioItem track){
        String text = "";

        if (null != track && null != track.title && track.title.length() > 0){
            String artist = track.artist;
            String album = track.album;
            String year = track.year;

            boolean hasArtist = null != artist && artist.length() > 0;
            boolean hasAlbum = null != album && album.length() > 0;
            boolean hasYear = null != year && year.length() > 0;

            String title = track.title;
            // Without an artist the album leads: title "Song", album "B" and year "2001" give
            // "Song (B, 2001)"; with only a year the result is "Song (2001)".
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";

                if (hasArtist){
                    title += artist;
                    if (hasAlbum){
                        title += ", " + album;
                    }
                    if (hasYear){
                        title += ", " + year;
                    }
                }
                else if (hasAlbum){
                    title += album;
                    if (hasYear){
                        title += ", " + year;
                    }
                }
                else if (hasYear){
                    title += year;
                }

                title += ")";
            }

            String url = track.uri;
            // The URL is appended only for remote items, so a local item with a URI gives just the
            // title part.
            if (track.isRemote()){
                if (title.length() > 0){
                    title += " ";
                }
                title += url;
            }

            text = title;
        }
        else {
            // A missing or empty title falls back to the raw URI, whether or not the item is
            // remote; a null track gives "".
            if (null != track && null != track.uri && track.uri.length() > 0){
                text = track.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the type and index before anything asynchronous, because the permission callbacks
     * receive only the request code. The request code is the type itself (REQUEST_RINGTONE,
     * REQUEST_NOTIFICATION or REQUEST_ALARM), which lets onRequestPermissionsResult choose the
     * ringtone kind.
     */
    private void setSoundWithPermission(int type, int index){
        permissionRequestCode = type;
        permissionItemIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean granted = ( permissionCheck == PackageManager.PERMISSION_GRANTED );
        // When the platform says a rationale should be shown, the explanation dialog comes first
        // and the system request is made only after OK; otherwise the system request goes out
        // directly. The answer arrives in onRequestPermissionsResult.
        if (!granted) {
            boolean denied = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!denied) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            } else {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio71288.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button abandon the request, so
                                    // onActivityResult cannot replay stale values later.
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            }
        }
        else{
            // With the permission already held, the sound is set at once. A type other than the
            // three request codes does nothing, but the pending state is still cleared.
            switch(type){
                case REQUEST_RINGTONE:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Finishes a storage request made in setSoundWithPermission. The track index comes from
     * permissionItemIndex, saved when the request began. An empty grantResults array, which
     * happens when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case REQUEST_RINGTONE:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtoneFromTrack(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtoneFromTrack(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtoneFromTrack(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every request code, including those passed to super, so a finished or
        // foreign result never leaves a stale pending request.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * First step of the two-step sound flow when system settings are not writable. OK opens the
     * platform screen for this package, and its return lands in onActivityResult under
     * REQUEST_WRITE_SETTINGS. That handler then re-enters setSoundWithPermission with the stored
     * type and index, which goes on to the storage permission.
     */
    private void requestWriteSettingsAccess(int type, int itemIndex){
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Menu items are added with the action type as group id and the track index as item id (see
     * onCreateTrackContextMenu), so both are decoded here. An item id of -1 is not a track row and
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (-1 == index) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int type = item.getGroupId();

        // Only stores the track and opens the progress dialog; onPrepareDialog starts the actual
        // fetch from pendingTrackItem. The item is consumed even when the playlist or track is
        // missing.
        if (type == MENU_TYPE_TRACK_INFO) {
            if (null != playlist) {
                AudioItem track = playlist.getItem(index);
                if (null != track) {
                    pendingTrackItem = track;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Each sound type is ignored when its allowed flag is off. Write-settings access is
        // checked before storage permission because setting a system sound needs both.
        switch (type) {
            case MENU_TYPE_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsAccess(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case MENU_TYPE_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsAccess(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_TYPE_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsAccess(REQUEST_ALARM, index);
                    }
                }
                break;
            // Shares a plain-text intent. When buildNowPlayingText yields nothing, the text falls
            // back to listening_to with the app name.
            case MENU_TYPE_SHARE:
                if (shareAllowed) {
                    if (null != playlist) {
                        AudioItem track = playlist.getItem(index);
                        if (null != track) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(Radio71288.this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Radio71288.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio71288.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for AudioService that carries the index, player type, playlist
            // id, playlist manager prefix, optional title and a nested intent to reload the saved
            // playlist. It is wrapped in a PendingIntent and given to the cache service to start
            // playback once the download finishes. Live streams and non-downloadable tracks are
            // skipped.
            case MENU_TYPE_DOWNLOAD_PLAY_TRACK: {
                AudioItem track = null;
                if (null != playlist) {
                    track = playlist.getItem(index);
                }
                if (null != track && track.isDownloadable()
                        && !track.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code. With flags 0 an equal
                    // PendingIntent would be reused with its old extras, so a shared code could
                    // make a later download play an earlier track.
                    int code = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = track.title;
                    Intent playIntent = new Intent(
                            "com.mivorio.dev396765.app385832.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    if (null != currentPlaylist) {
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio71288_PlaylistManager.getPackagePrefix());
                    if (null != title && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio71288_PlaylistManager.newLoadIntent(this,
                            "Radio71288_playlist.json");
                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                    if (null != pendingIntent) {
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with autoplay set, which also starts the
                        // service. The download, delete and stop-download cases follow the same
                        // direct-or-intent pattern, except stop-download, which needs the binding.
                        if (null != audioCacheService) {
                            audioCacheService.download(
                                    track.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev396765.app385832.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        // Analytics logging follows a successful hand-off only; a null
                        // PendingIntent shows an error toast instead.
                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio71288");
                    } else {
                        Toast.makeText(Radio71288.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case MENU_TYPE_DOWNLOAD_TRACK: {
                AudioItem track = null;
                if (null != playlist) {
                    track = playlist.getItem(index);
                }
                // Downloads without autoplay. The intent path sets AUTOPLAY to false explicitly,
                // and the bound path calls downloadFile with the URI only.
                if (null != track && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (null == audioCacheService) {
                        intent = new Intent(
                                "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.mivorio.dev396765.app385832.extra.FROM_URI",
                                track.uri);
                        intent.putExtra(
                                "com.mivorio.dev396765.app385832.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(track.uri);
                    }
                }
                break;
            }
            // Needs a bound cache service; with no binding, nothing is sent.
            case MENU_TYPE_STOP_DOWNLOAD_TRACK:
                if (null != playlist && null != audioCacheService) {
                    AudioItem track = playlist.getItem(index);
                    if (null != track) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case MENU_TYPE_PLAY_TRACK:
            case 15: // also plays the selected track
                // Both this menu type and 15 start the track through playTrack and log a Play
                // event.
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71288");
                break;
            case MENU_TYPE_PAUSE_TRACK:
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; the request goes to the service as a start intent with
                // the service's own action.
                if (null != audioService && null != playlist
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_TYPE_STOP_TRACK:
                if (null != audioService && null != playlist
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Clears the saved playback position for a track. For the current track, playback also
            // stops and the list is redrawn even when the cache service is missing. For any other
            // track, the position is reset and the list redrawn only when the cache service is
            // bound.
            case MENU_TYPE_RESET_TRACK:
                boolean updateView = false;
                if (null != audioService && null != playlist) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (null != audioCacheService) {
                            // Progress is stored per track URI, so resetting uses
                            // playlist.getUri(index) as the key.
                            String key = playlist.getUri(index);
                            audioCacheService.setProgress(key, 0);
                        }
                        updateView = true;
                    } else {
                        if (null != audioCacheService) {
                            String key = playlist.getUri(index);
                            audioCacheService.setProgress(key, 0);
                            updateView = true;
                        }
                    }

                    if (updateView) {
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file, directly through the bound cache service or with a
            // DELETE intent carrying the URI.
            case MENU_TYPE_DELETE_TRACK: {
                AudioItem track = null;
                if (null != playlist) {
                    track = playlist.getItem(index);
                }

                if (null != track) {
                    if (null == audioCacheService) {
                        intent = new Intent(
                                "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteFile(track.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled case returns true so the menu system stops dispatching.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71288_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The order of steps matters: the controls stub is inflated before the play, pause and stop
     * buttons are looked up, because they live in the inflated layout; the adapter is attached
     * later by refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71288_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (null == inflatedView) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Restores dialog and spinner state. A track info fetch still pending counts as restoring
        // track info even when the dialog was not yet showing, which changes the playlist load age
        // below.
        boolean restoringTrackInfo = false;
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS, false);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION, false);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE, false);
        }

        Intent intent = getIntent();
        if (null != intent) {
            // The auto-play index is read only on a fresh launch, so recreation after rotation
            // does not start the track again.
            autoPlayTrack = null == savedInstanceState ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading, no second load starts. The expandable flag is then
        // recomputed only on a fresh start, since a restore has it from the bundle, and the
        // spinner shows if the load is an expansion.
        boolean loading = Radio71288_PlaylistManager.isLoading(this);

        if (!loading) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio71288_track_types,
                    R.array.Radio71288_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist may be up to one day old: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // When track info is showing or being restored, the age is 0 instead.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                // Non-expandable lists are built synchronously from the file, title, description
                // and type arrays, with the shuffle mode from preferences and repeat off, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71288/radio_playlist_36";

                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(
                                this,
                                R.array.Radio71288_track_files,
                                R.array.Radio71288_track_titles,
                                R.array.Radio71288_track_descriptions,
                                R.array.Radio71288_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71288_track_types,
                        R.array.Radio71288_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Radio71288_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // With -1, applyThemeColor takes the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Called from a stream info task listener. It clears the loader and pending item first, then
     * posts to the UI handler to swap the progress dialog for the info dialog. A non-empty stream
     * result adds the song title after two line breaks and builds a status block with online
     * state, current and unique listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo info){
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (null != handler){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    final String lineSeparator = System.getProperty("line.separator");

                    String title = track.title;
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // means no data.
                    if (null != info && info != StreamInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + info.getSongTitle();
                        }

                        String status = getString(
                                info.status == 0 ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online);
                        status += lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        status += lineSeparator + getString(
                                R.string.metadata_peak_listeners, info.peakListeners);
                        status += lineSeparator + getString(
                                R.string.metadata_max_listeners, info.maxListeners);
                        status += lineSeparator + getString(
                                R.string.metadata_bitrate, info.bitrate);
                        shoutcast = status;
                    }

                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    // The analytics label depends on whether the stream URI differs from
                    // lastBadHtml.
                    Analytics.trackEvent(
                            "Radio",
                            "Show Track Info",
                            isNewBadHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, since they can be different
     * instances. It is persisted under "PLAYLIST_MODE" as the enum name, which getPlayOrder parses
     * back. A null or empty message shows no toast, which the options menu relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message){
        if (null != playlist){
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                // commit writes synchronously, so a getPlayOrder call right after sees the new
                // mode.
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The playlist travels to the manager through a static setter rather than the intent, so
     * setCurrentPlaylist must run before startService. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist(){
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.action.SAVE",
                null,
                this,
                Radio71288_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71288_playlist.json");
        Radio71288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, and persists it under
     * "REPEAT_MODE". The playlist load and expand handlers reset repeat to OFF whatever is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message){
        if (null != audioService){
            audioService.setRepeatMode(mode);
        }
        if(null != playlist){
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value. Back or
     * an outside tap goes to the cancel listener instead, so callers must clear their pending
     * state in both.
     */
    private void showMessageDialog(
            String message,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause swap visibility, so exactly one of them shows. Pause appears only when the
     * caller says playing and the service is playing this activity's playlist; any other case
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying){
        isPlaying = isPlaying
                && null != audioService
                && isPlayerActiveForPlaylist();

        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value different from lastBadHtml; null gives false, and so does the same
     * value when restored.
     */
    private boolean isNewBadHtml(String html){
        return null != html && !html.equals(lastBadHtml);
    }

    /**
     * Handles the control bar. Play gives the service this playlist and starts the current index,
     * or 0 without a playlist. Pause and stop go to the service whatever playlist it holds.
     * Previous and next go to the service when it is playing this playlist; otherwise they only
     * move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                            playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra(
                            "com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71288");
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayerActiveForPlaylist()) {
                    intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayerActiveForPlaylist()) {
                    intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles on the stored order: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode order = getPlayOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
                // counts as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode repeat = (null != playlist && null != playlist.repeatMode)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
     * True only when the service exists, this activity has a playlist, and the service's playlist
     * is the same one by isSameAs; many UI updates and broadcast handlers are gated on it.
     */
    private boolean isPlayerActiveForPlaylist() {
        boolean result = false;
        if (null != audioService && null != playlist) {
            Playlist compareList = audioService.getPlaylist();
            result = playlist.isSameAs(compareList);
        }
        return result;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings(){
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * The shuffle and repeat preferences live in a file named by ACTIVITY_NAME. It is separate
     * from getPreferences, which holds the scroll position.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saving on pause keeps the list position even if the activity is killed before onStop.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pendingTrackItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels an info fetch so its listener cannot open a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoLoader) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private static boolean isExternalStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony(){
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null != tm) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Validates in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony present for the ringtone type. The first failure shows a toast naming
     * the sound type. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and reports back through broadcasts caught by SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int itemIndex, int type){
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem inputItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    inputItem = playlist.getItem(itemIndex);
                }

                if (null != inputItem) {
                    if (!inputItem.type.isLiveStream()) {
                        boolean show = true;
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            show = false;
                        }

                        if (show) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM",
                                    inputItem);
                            intent.putExtra(
                                    "com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily because the controls come from a stub inflated in onCreate.
     */
    private void setTimeText(String text){
        if (null == timeCurrentView){
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (null != timeCurrentView){
            timeCurrentView.setText(text);
        }
    }

    /**
     * The current index moves even when nothing is played, so the list highlights the choice.
     * Playback needs both the adapter's item and the service. The same intent both starts the
     * service with the index and, when not yet bound, binds it, so the connection callback can
     * finish the UI update.
     */
    private void playTrack(int index) {
        if (null != playlist){
            playlist.setCurrentIndex(index);
        }

        // Hand the playlist to the service and play the selected track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = null;
        if (null != adapter){
            track = (AudioItem) ((TrackListAdapter)adapter).getItem(index);
        }

        if (null != track && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi reload the title from the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns the label for a RingtoneManager sound type. Any other value throws
     * IllegalArgumentException; callers pass only the three types.
     */
    private String getSoundTypeName(int type){
        String result;
        switch (type){
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background task that reconciles each track's cache record with the files on storage and the
     * service's playback state, and reports whether anything changed. Its radio field must be set
     * before execute, because doInBackground reads the activity's playlist and services through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71288 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set the download status of each item based on
            // the last-known download status.
            boolean updated = false;
            if (null != radio.playlist && null != radio.audioCacheService) {
                boolean allowDownloads = NetworkState.isStorageReadable();
                boolean canStartDownloads = NetworkState.isConnected();
                AudioItem current = null;

                // When the service holds a different playlist, an empty item stands in as current,
                // so no track matches and only stale states are cleared.
                if (null != radio.audioService){
                    boolean isActivePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    current = isActivePlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (null != track) {
                            CacheItem.CacheState actual = CacheItem.CacheState.NONE;
                            CacheItem cacheItem;
                            String key = track.uri;
                            boolean currentTrack = track.isSameAs(current);
                            // A record flagged downloaded whose file is gone is unflagged. A
                            // record in DOWNLOADED state but not flagged is flagged when the file
                            // exists, or reset to NONE when it does not. While storage is
                            // unreadable, every file counts as missing.
                            if (radio.audioCacheService.isDownloaded(key)) {
                                cacheItem = radio.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean exists = allowDownloads
                                            && null != radio.audioCacheService
                                            && null != cacheItem.fileName
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                    radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        radio.audioCacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = allowDownloads
                                                && null != radio.audioCacheService
                                                && null != cacheItem.fileName
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                        radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            radio.audioCacheService.setDownloaded(key, true);
                                        } else {
                                            radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED track starts downloading only while connected; a
                                // PLAYING or STREAMING record that is not the service's current
                                // track is set to STOPPED.
                                if (canStartDownloads && state == CacheItem.CacheState.QUEUED) {
                                     if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(track.uri);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !currentTrack)) {
                                    radio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's state is then taken from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and left unchanged
                            // otherwise.
                            if (isActivePlaylist && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    actual = radio.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (radio.audioService.isPaused()) {
                                    actual = CacheItem.CacheState.PAUSED;
                                }
                                if (actual != CacheItem.CacheState.NONE) {
                                    radio.audioCacheService.setStatus(key, actual);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded-file checks run; no playback
                    // states are touched.
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (null != track) {
                            String key = track.uri;
                            if (radio.audioCacheService.isDownloaded(key)) {
                                boolean exists;
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    exists = allowDownloads
                                            && null != radio.audioCacheService
                                            && null != cacheItem.fileName
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                    radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        radio.audioCacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = allowDownloads
                                            && null != radio.audioCacheService
                                            && null != cacheItem.fileName
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                    radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        radio.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        radio.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != radio.playlist) {
                AudioCacheService service = radio.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (null != radio.recyclerView) {
                    RecyclerView.Adapter adapter
                            = radio.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Binds with the START action only when no binding exists or is pending, then registers the
     * three local receivers. Each receiver is created only while its field is null, and onStop
     * unregisters it and sets it back to null, which keeps registrations balanced. The final
     * updatePlaybackUi does nothing until the service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending keeps a second bind from starting while one is in flight. onStop clears it
        // when it unbinds.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev396765.app385832.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            String action = "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            String action = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            String action =
                    "com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(action);
            action = "com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * When the menu item does not exist yet, the request is remembered in startProgressWhenReady
     * and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner(){
        startProgressWhenReady = refreshMenuItem == null;

        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshSpinner(){
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. A position of -1 shows "0:00".
     * While playing, any queued progressUpdater on the time view is removed before a new one is
     * posted 1000 ms out, so repeated calls leave one pending update there.
     */
    private void updatePlaybackUi() {
        if (null != audioService && isPlayerActiveForPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String currentTimeText = "0:00";
                if (position != -1) {
                    currentTimeText = TimeFormatter.format(position);
                }

                setTimeText(currentTimeText);

                if (audioService.isPlaying() && null != timeCurrentView) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the text before touching the view so it can be saved and restored even before the
     * controls exist.
     */
    private void setTrackTitle(String title){
        statusText = title;

        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * releases the binding, and unregisters all three receivers. It also stops blinking with the
     * time left visible, removes the progress callback from the time view, and drops cached views.
     * The spinner flag is cleared so it is not saved as pending.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean isSaving = Radio71288_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylist();
            }
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (null != blinkTimer) {
            blinkTimer.stop();
        }
        if (null != timeCurrentView) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayerActiveForPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for null
                // or an unknown name.
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (null != blinkTimer && null != timeCurrentView) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title, time and progress through updatePlaybackUi and
                    // stops any pause blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (null != blinkTimer && null != timeCurrentView) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing takes the new track's title from the service and resets the seek
                    // bar and time; the pause button shows while the track loads.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (null != blinkTimer && null != timeCurrentView) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    default:
                        break;
                }

                // Any state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (null == text || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (null != audioService
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)){
                // Errors replace the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
                }
            }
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
     * Hands a freshly loaded playlist to the service while keeping its place. Callers assign the
     * playlist field first, so matches compares the service list with the new one. When they
     * differ but are the same list by isSameAs, the service's index is kept if it still points to
     * the service's current item in the service list; otherwise that item is searched in the new
     * list, first by item and then by URI. Example: service on X at index 4, X now at 2 in the
     * reload → index 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist keeps it; the new list is not handed
                    // over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (null != current) {
                            serviceIndex = newPlaylist.indexOf(current);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state so the rows show it.
                newPlaylist.playbackState = audioService.getState();
            }

            // With no playlist in the service, the new one is handed over directly with no index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced, since it compares against the old instance.
                // It is true when a service exists and holds either no playlist or the same one.
                boolean isActiveList =
                        !(null == audioService
                        || (null != audioService.getPlaylist()
                        && !audioService.getPlaylist().isSameAs(playlist)));

                // A loaded playlist always starts with repeat off, and its shuffle mode comes from
                // the stored preference.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist result = Radio71288_PlaylistManager.getCurrentPlaylist();
                if (null != result) {
                    playlist = result;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // The loaded result is written back to the json file.
                    savePlaylist();

                    if (isActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (null != audioService && isPlayerActiveForPlaylist()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (null != blinkTimer) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was cached, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-off as the load path but without an explicit save, since the expand
                // request asks the manager to save. The spinner hides whether or not a result was
                // available.
                boolean isActiveList = !(null == audioService
                        || (null != audioService.getPlaylist()
                        && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();

                Playlist result = Radio71288_PlaylistManager.getCurrentPlaylist();
                if (null != result) {
                    playlist = result;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; the STATUS extra must name a
                // PlaylistStatus constant, since valueOf throws otherwise.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Group ids for context menu items; onContextItemSelected switches on them, so values must
     * stay unique.
     */
    private static final int MENU_TYPE_RINGTONE = 1;
    private static final int MENU_TYPE_NOTIFICATION = 2;
    private static final int MENU_TYPE_ALARM = 3;
    private static final int MENU_TYPE_SHARE = 4;
    private static final int MENU_TYPE_TRACK_INFO = 6;
    private static final int MENU_TYPE_DOWNLOAD_PLAY_TRACK = 11;
    private static final int MENU_TYPE_DOWNLOAD_TRACK = 12;
    private static final int MENU_TYPE_STOP_DOWNLOAD_TRACK = 13;
    private static final int MENU_TYPE_PLAY_TRACK = 14;
    private static final int MENU_TYPE_PAUSE_TRACK = 16;
    private static final int MENU_TYPE_STOP_TRACK = 17;
    private static final int MENU_TYPE_RESET_TRACK = 18;
    private static final int MENU_TYPE_DELETE_TRACK = 19;
    /**
     * Permission request codes, also used in setSoundWithPermission to pick the sound type; they
     * must differ from each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            // Sharing prefers the service's now-playing text, skipped when it is the no_track
            // string, plus the URI of a remote current item. Without a loaded service track it
            // uses the local current item, and it falls back to the app name. The service branch
            // does not check which playlist the service holds.
            case R.id.share: {
                String nowPlaying = "";
                if (null != audioService
                        && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (null != track
                            && track.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else if (null != playlist
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(track);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved first so the list returns to the same row when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71288");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (null != audioService){
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so they are also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (0 > position) {
            return;
        }
        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71288");
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each item carries the action type as group and the row index as item id, which
     * onContextItemSelected decodes. The ringtone entry also needs telephony, and nothing is added
     * for an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (null != playlist && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (null != track) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_TYPE_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_TYPE_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_TYPE_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_TYPE_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_TYPE_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A stored mode wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. The stored value must be a ShuffleMode name as written by setShuffleMode.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String saved = null != prefs ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (null != saved) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position. An auto-play request plays only when the service is stopped, or paused on another
     * playlist, so it does not interrupt current playback. The index is cleared either way.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio71288));
        } else {
            TrackListAdapter adapter =
                    (TrackListAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The manager reads the json file and answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
     * when nothing fresh enough exists. maxAge 0 accepts no cached age, which sends the load down
     * the expand path.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.action.LOAD",
                null,
                this,
                Radio71288_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71288_playlist.json");
        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Updates position while playing and reposts itself every 1000 ms, on the seek bar when
     * present and otherwise on the time view. It stops once the service is no longer playing; a
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if (null == audioService) {
                return;
            }
            if (null != seekBar) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()){
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()){
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Gives the manager an empty playlist shell through the static setter, with name, source,
     * order and owner set, plus the four resource array ids. SAVE_AFTER_EXPANDING asks it to write
     * the json file when done. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71288.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio71288_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71288/radio_playlist_36";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71288_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71288_track_files);
        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71288_track_titles);
        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71288_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71288_track_types);

        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio71288_playlist.json");
        intent.putExtra(
                "com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to the first row.
     */
    private void restoreScrollPosition(){
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs){
            int itemIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition(){
        if (null != layoutManager) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (null != pref) {
                SharedPreferences.Editor ed = pref.edit();
                if (null != ed) {
                    ed.putInt("listIndex", pos);

                    if (null != playlist) {
                        ed.putString(
                                "playerState",
                                playlist.playbackState.name());
                        ed.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Return from the write-settings screen. The result code is ignored and access is checked
     * again directly. When granted, the stored request continues to the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()){
                    if (-1 != permissionRequestCode && -1 != permissionItemIndex) {
                        setSoundWithPermission(permissionRequestCode, permissionItemIndex);
                    }
                } else{
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps the share item as an always-visible action with an icon, or removes it. The refresh
     * item stays only when needRefreshAction is set, and a spinner request made before this point
     * is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady){
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, each section's heading,
     * divider and text are hidden when its field is empty, and a missing title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && null != trackInfoView) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != text) {
                    String title = trackInfoTitle;
                    if (null == title || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post so it runs after the dialog
                        // lays out; it is restored only when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            final AudioItem track = pendingTrackItem;
            if (null != track) {
                boolean stream = track.type.isLiveStream();
                if (stream) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrackItem = track;
                        ShoutcastInfoTask.Listener listener =
                                new ShoutcastInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(StreamInfo info) {
                                        showTrackInfo(track, info);
                                    }
                                };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = track;

                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final StreamInfo info) {
                                    trackInfoLoader = null;
                                    pendingTrackItem = null;
                                    if (null != handler) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DLG_GETTING_TRACK_INFO);
                                                // An empty result falls back to the item's own fields.
                                                boolean found = StreamInfo.empty() != info;
                                                trackInfoTitle = track.title;
                                                trackInfoArtist = found ? info.artist : track.artist;
                                                trackInfoAlbum = found ? info.album : track.album;
                                                trackInfoYear = found ? info.year : track.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = track.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(DLG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String url =track.uri;
                            String folder = null != playlist ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (null != handler) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DLG_GETTING_TRACK_INFO);
                                                trackInfoTitle = track.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = track.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(DLG_TRACK_INFO);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        trackInfoLoader = infoTask;
                        infoTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is dismissed and the failure is
                // logged.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only expandable playlists react. After an EXPANDED status the list is expanded again, and
     * after SAVED it is reloaded with the one-day age limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71288_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id){
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task so its result cannot
                // open the info dialog afterwards.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoLoader) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag so it is not restored as
                                // open.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves the controls' color unchanged; the foreground goes to
     * applyThemeColor, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if (null != v) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fg);
    }

    /**
     * With -1 the color comes from the toolbar theme's primary color; without a toolbar theme,
     * accentColor keeps its previous value. The chosen color tints the play, pause and stop icons
     * and colors the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int menuTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (menuTheme != 0) {
                Context colorToolbar = ThemeUtils.getThemedContext(this, menuTheme);
                color = ThemeUtils.getPrimaryColor(colorToolbar);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        accentColorDark = accentColor;

        int menuTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (menuTheme != 0) {
            Context colorToolbar = ThemeUtils.getThemedContext(this, menuTheme);
            // The darker shade comes from the theme's secondary color, with accentColor as the
            // fallback argument.
            accentColorDark = ThemeUtils.getSecondaryColor(colorToolbar, accentColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (null != v) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (null != v) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(accentColor);
        }
        v = (ImageView)findViewById(R.id.stop);
        if (null != v) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Name of the shared preferences file used by getPrefs for the shuffle and repeat modes.
     */
    private final static String ACTIVITY_NAME = "com.mivorio.dev396765.app385832.AudioActivity";

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        final String key = "material";
        // Reachability is delegated to the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, key);
    }
}
