/*
 * An activity that lists the tracks of one radio playlist, drives playback through a bound audio
 * service, and shows track info, sharing and ringtone actions for each track. onCreate either
 * builds the playlist from resource arrays or asks a playlist manager service to load or expand
 * it, and the result comes back as local broadcasts that replace the playlist field. onStart binds
 * the audio service and registers the receivers, and onStop unbinds, unregisters and saves the
 * playlist. Most playback UI runs only while isPlaylistActive holds, meaning the service holds a
 * playlist that isSameAs this one. Shuffle and repeat modes, the list position and the pending
 * permission action survive in preferences or fields between these calls.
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

public class Radio71298 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 serve both as the request code passed to requestPermissions and as the pending
     * action in permissionRequestCode, so onRequestPermissionsResult can switch on them directly.
     * Code 50 is the activity result code for the system write-settings screen and must stay
     * distinct from them.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for managed dialogs. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog shown
     * while a fetch runs, and DIALOG_TRACK_INFO shows the fetched result; both are built in
     * onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it stays null until the bind
     * completes; every use below is null-checked for that reason.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour taken from onToolbarSwatchReady and applied to the music controls layout.
     */
    private int swatchColor;
    /**
     * -1 means not yet looked up; onCreate fills it from AppUtils, and the share actions use it to
     * get the app name for the fallback text.
     */
    int themeId = -1;
    /**
     * Holds the pending ringtone action and the track position while a permission dialog or the
     * settings screen is open, because the system callbacks return only a request code. -1 in
     * either means nothing is pending, and each outcome path resets both.
     */
    private int permissionRequestCode = -1, permissionTrackType = -1;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, so animation requests made earlier
     * are deferred through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private Toast toast = null;
    /**
     * Both start as the same semi-transparent white and are overwritten by applyToolbarColor from
     * the theme or the toolbar swatch.
     */
    private int toolbarColor = 0xDFFFFFFF, toolbarAccent = 0xDFFFFFFF;
    /**
     * bindRequested is set as soon as bindService is called so onStart does not bind twice and
     * onStop knows it must unbind even before the connection arrives; serviceBound turns true only
     * on connection.
     */
    private boolean serviceBound = false, bindRequested = false, autoPlayFirst, startProgressWhenReady, playlistExpandable, needRefreshAction, retainingConfig;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; with the first three false, the ringtone, notification
     * and alarm entries are not offered.
     */
    private boolean showRingtoneAction = false, showNotificationAction = false, showAlarmAction = false, showShareAction = true, showShareOption = true;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and the receiver can compare against the no_track string.
     */
    private String statusText;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Flipped on each blinker tick, so the elapsed time alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType mediaMode = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCache pendingTrackTask;
    private View trackInfoView;

    private static final String RADIO_TAG = "Radio";

    /**
     * Display rotation captured in onCreate; -1 means the default display was not available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshAdapter first sees both a playlist and a service consumes it
     * and resets it to -1, so the track starts once.
     */
    private int pendingAutoPlayIndex = -1;

    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Content of the track info dialog. The values live in fields rather than in the dialog so
     * onSaveInstanceState can store them and onPrepareDialog can refill the view after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only while the progress dialog is up,
     * is saved as a parcelable, and on restore marks a fetch as pending in onCreate.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URL equals this value is not queried again: isNewTrackInfo returns false
     * and empty info is shown instead. The value is saved and restored with the instance state,
     * and volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers reset it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Builds the "listening to" text for one item. For title "Song", album "LP", no artist and
     * year "1999", the value is "Song (LP, 1999)". When the item has a URL, it follows after a
     * space. An item without a title uses its URL alone; a null item, or one with neither, gives an
     * empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        // Stays empty when the item is null or has neither a title nor a URI, which makes the
        // method return "" instead of a formatted string.
        String value = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist= (artist != null && artist.length() > 0);
                boolean hasYear  = (year != null && year.length() > 0);

                // The parentheses appear only when at least one part exists, and the parts keep
                // the order album, artist, year. For example, artist "A" and year "2001" with no
                // album give "Song (A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items also carry their URI after a space, so the shared text names the
                // stream.
                if (item.isRemote())
                    title = title.length() > 0 ? title + " " + item.uri : item.uri;

                value = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                value = item.uri;
            }
        }

        // The listening_to resource takes the built value as its argument; callers test for "" to
        // fall back to the app name.
        return value.length() > 0 ? getString(R.string.listening_to, value) : "";
    }

    /**
     * Both values are stored first because the permission callbacks later receive only the request
     * code and need the track position from permissionTrackType. If storage writing is already
     * granted, the action runs at once and the pending state is cleared. Otherwise the type itself
     * becomes the request code, either directly or after a rationale dialog.
     */
    private void applyWithPermission(int type, int pos) {
        permissionRequestCode = type;
        permissionTrackType = pos;

        // WRITE_EXTERNAL_STORAGE is required before SetRingtoneService is asked to copy the track.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtoneSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtoneSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackType = -1;
        } else {
            // When the system advises a rationale, the request waits for the user's OK; cancelling
            // or declining clears the pending action so a later grant cannot act on a stale track.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display UI and wait for user interaction
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field as the request code, which still equals
                                // type while the dialog is up, so onRequestPermissionsResult
                                // dispatches to the same action.
                                ActivityCompat.requestPermissions(Radio71298.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than the
     * given age; with 0 the age check is effectively forced. The result arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long requiredDownloadTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.action.LOAD", null, this, Radio71298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71298_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", requiredDownloadTimeMillis);
        startService(intent);
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators, dispatching on the
     * view id. Previous and next go through the service only when it plays this playlist;
     * otherwise they move the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service before sending the play command, so
                    // the service starts from the playlist's current index, or 0 when there is no
                    // playlist. Player type 3 is set both on the service field and in the intent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71298");
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so preferences rather than the current
                // playlist decide which way it flips.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or a null mode counts as OFF, so the first tap turns on ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Negative indexes are ignored so the adapter can report a click that has no track without
     * starting playback.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71298");
    }

    /**
     * The binder exposes the service through serviceRef. When the service already holds a playlist
     * that isSameAs this one, the activity adopts the service's instance and gives it to the
     * adapter, so both share the current index and state. An empty service takes this playlist. An
     * unrelated playlist is left in place, which keeps isPlaylistActive false for this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist makes the elapsed time blink right away, before
            // any state broadcast arrives.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending index from the launch intent wins over autoPlayFirst, and both flags
                // are cleared so refreshAdapter does not start a second track.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is pointed at the shared audio_cache.dat file and asked to
     * merge in and delete this activity's own cache file. A disconnect drops pendingTrackTask
     * along with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71298" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTrackTask = null;
        }
    };

    // Toggles the elapsed time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and elapsed time once, then reposts itself every second only while the
     * service reports playing, so the chain ends by itself on pause or stop; updatePlaybackUi
     * starts it again. A position of -1 means there is none and shows "0:00". Without a seek bar
     * the repost goes through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * False for null and for the URL recorded in lastBadHtml; any other string counts as new.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sets the playlist index first, then takes the item from the adapter at the same position and
     * plays only when both the item and the service exist. The service receives this playlist with
     * autostart off and a play intent carrying the index. When not yet bound, the same intent is
     * used to bind, and the UI update is left to onServiceConnected.
     */
    private void playTrack(final int pos) {
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(pos) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", pos);

            startService(intent);

            // Cleared so the track title view is looked up again
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without time_current makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is recorded before the view check so the text survives even when the title view
     * is absent, and onSaveInstanceState can store it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Publishes an empty playlist description through the manager's static setCurrentPlaylist
     * before starting the service, which fills it from the four resource arrays and saves it as
     * JSON. The name matches the one used for the resource-built playlist in onCreate, so the two
     * are treated as the same playlist. Completion arrives as PLAYLIST_EXPANDED, which stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71298_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71298/" + "radio_playlist_45";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio71298_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71298_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71298_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71298_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71298_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71298_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, so callers must
     * pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Lower-cases the tag, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return RADIO_TAG.toLowerCase() + "_event";
    }

    /**
     * Clears the task and pendingItem first so a later onSaveInstanceState no longer stores a
     * fetch as pending. The dialog work is posted to the handler so it runs on the main loop even
     * when the listener fires elsewhere. The analytics label depends on whether the item's URL is
     * still new.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri)?"Valid 7.html":"Invalid 7.html");
                }
            });
        }
    }

    /**
     * Without metadata, or with the shared StreamInfo.empty() instance (compared by identity),
     * only the item's title is shown. Otherwise the stream's song title follows the item title
     * after a blank line, so "Station" with song "Tune" becomes "Station", a blank line, then
     * "Tune", and the server summary fills five lines of status, listeners, peak, maximum and
     * bitrate. Artist, album and year are cleared so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        if (metadata == null || metadata == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            final String newLine = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length()>0 ? item.title+newLine+newLine+metadata.getSongTitle() : item.title);
            trackInfoShoutcast = getString(metadata.status!=0 ?R.string.metadata_status_online :R.string.metadata_status_offline)+newLine+
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+newLine+
                getString(R.string.metadata_peak_listeners, metadata.peakListeners)+newLine+
                getString(R.string.metadata_max_listeners, metadata.maxListeners)+newLine+
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * -1 means the colour comes from the primary colour of the toolbar theme; when the theme
     * attribute is missing, toolbarColor keeps its previous value. The accent is derived from the
     * same theme, but only toolbarColor is applied to the buttons and texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarAccent = toolbarColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), toolbarColor);
        }
        ImageView view;
        if ((view = (ImageView) findViewById(R.id.play)) != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        if ((view = (ImageView) findViewById(R.id.pause)) != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        if ((textView = (TextView) findViewById(R.id.track_title)) != null) {
            textView.setTextColor(toolbarColor);
        }
        if ((textView = (TextView) findViewById(R.id.time_current)) != null) {
            textView.setTextColor(toolbarColor);
        }
        if ((view = (ImageView) findViewById(R.id.stop)) != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. Auto-play runs only when the service is bound and is either stopped or
     * paused on a different playlist, so playback already running for this playlist is not
     * restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71298));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Resume playback (if applicable)
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            } else {
                // Without a pending request or autoPlayFirst, the method ends here and leaves
                // autoPlayFirst unchanged.
                if (!autoPlayFirst)
                    return;
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences.Editor editorFor(SharedPreferences prefs) {
        return prefs.edit();
    }

    /**
     * Writes the mode to this playlist, to the service's playlist (which may be the same object)
     * and to preferences; the stored value takes priority in getPlaylistMode. commit writes
     * synchronously. A null or empty message shows no toast, which the options menu relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMsg) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0)
            showToast(statusMsg);
    }

    /**
     * Like setPlaylistMode, but the service receives the mode through its own setter; the stored
     * value is written with commit. A null message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0)
            showToast(statusMsg);
    }

    /**
     * Both buttons share one listener, so it must tell them apart by the which argument; back or
     * outside taps go to onCancel instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Pause shows only when playing and this playlist is the service's; in every other case play
     * shows, so a service busy with another playlist leaves this screen offering play. The buttons
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean show = (isPlaying && isPlaylistActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending action, then asks before opening the system screen for this package's
     * write-settings access. The screen's result returns to onActivityResult with code 50, which
     * resumes through applyWithPermission using the stored values; declining or cancelling clears
     * them.
     */
    private void requestWriteSettings(int permissionType, int pos) {
        permissionRequestCode = permissionType;
        permissionTrackType = pos;

        // Display UI and wait for user interaction
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the track that is currently loaded there
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; when the service holds none, the new playlist
        // is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds something matching the old playlist, no index is
                // carried over. When it holds a playlist unrelated to the new one, the method
                // returns without replacing it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is searched in the new playlist,
                    // first as an item and then by URI, so a track that moved from position 3 to 5
                    // keeps playing at 5; with no current item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the state lets the list show the correct play or pause state for the new
                // instance.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused so quick mode changes replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and,
     * for the ringtone type only, a telephony device. Each failure shows its own toast and stops.
     * On success SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through broadcasts registered in onStart.
     */
    private void setRingtoneSound(int pos, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The stored name wins; without one the mode comes from this playlist, then the service, then
     * SEQUENTIAL. The stored string must be a ShuffleMode name, as setPlaylistMode writes, because
     * valueOf throws for any other.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
     * Reads the index saved by saveListPosition from the activity-private preferences, defaulting
     * to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Forces the view visible after stopping so it is not left hidden in the middle of a blink.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The test that decides whether service state belongs to this screen: the service must hold a
     * playlist that isSameAs this one.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M no special access is needed, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
     * disables the ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu exists, the request is recorded in startProgressWhenReady and replayed by
     * onCreateOptionsMenu; it is also saved with the instance state.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Does nothing unless this playlist is the service's. The title is taken from the service only
     * when no title view is cached, which playTrack and onStop arrange by clearing it. The
     * progress chain is removed before being posted so at most one runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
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
     * The playlist is published through the manager's static field before the service starts,
     * since the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.action.SAVE", null, this, Radio71298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71298_playlist.json");
        Radio71298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The group id encodes the action and the item id carries the track position, which
     * onContextItemSelected decodes. Group 6 (track info) is added only for a non-null item;
     * groups 1 to 4 follow the show flags, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneAction && hasTelephony())
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationAction)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmAction)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareAction)
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71298_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, the stored action resumes only when access is now granted
     * and both pending values are set; otherwise they are cleared so nothing stale runs later.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackType != -1)
                    applyWithPermission(permissionRequestCode, permissionTrackType);
            } else {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id selects the action and the item id is the track position, as set up in
     * onCreateTrackContextMenu. An item id of -1 and unknown groups go to the superclass. The
     * handled groups return true even when their checks fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Only records the item and shows the progress dialog; onPrepareDialog starts the actual
        // fetch for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Each sound type first needs write-settings access, then storage permission; with
                // the show flag off, the choice is ignored.
                if (showRingtoneAction) {
                    if (canWriteSettings())
                        applyWithPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    else
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                }
                break;
            case 2:
                if (showNotificationAction) {
                    if (canWriteSettings())
                        applyWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                    else
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                }
                break;
            case 3:
                if (showAlarmAction) {
                    if (canWriteSettings())
                        applyWithPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
                    else
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, itemId);
                }
                break;
            case 4:
                if (showShareAction) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            // An item with no title and no URI yields "", so the text falls back
                            // to "listening to" plus the app name.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Download and then play: only remote tracks that are not live streams qualify. A play
            // PendingIntent for the service is built with the playlist id, the manager prefix, the
            // title and a nested PendingIntent that reloads the saved playlist, and is handed to
            // the cache service to fire once the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes so the
                        // two are not matched to an existing PendingIntent that differs only in
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71298_PlaylistManager.getPrefixExposure());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        Intent loadIntent = Radio71298_PlaylistManager.createLoadIntent(this, "Radio71298_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the same autoplay intent starts it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71298");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing, under the same remote, not live check, sent through the
            // service directly or by intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the request is ignored.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71298");
                break;
            // Pause and stop act only on the track the service is playing from this playlist, so a
            // menu on another row does nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the saved playback position to 0. For the current track playback is stopped
            // first; other tracks need a bound cache service. The list redraws only when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, directly when bound or through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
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
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * is set up before refreshAdapter can run, and saved state is read before the playlist
     * decision because a pending track info request changes the load age. An expandable playlist
     * is loaded asynchronously; a plain one is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71298_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was interrupted, which counts as track info
            // pending for the load below.
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreating after rotation
            // does not start the track again.
            pendingAutoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // The loading state lives in the manager, so after recreation a load already running is
        // not started twice; its broadcast reaches the new receivers.
        if (!Radio71298_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71298_track_types, R.array.Radio71298_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when the activity is restored with track info showing
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built in place from the resource arrays, with
                // repeat off and the stored shuffle mode, and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71298/radio_playlist_45";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71298_track_files,
                        R.array.Radio71298_track_titles, R.array.Radio71298_track_descriptions, R.array.Radio71298_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Restored state already holds the expandable flags, so they are computed only on a
            // fresh start; the spinner resumes if an expansion is running.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71298_track_types, R.array.Radio71298_track_files);
            if (Radio71298_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // -1 takes the toolbar colour from the theme until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Dialogs are created once per id and refilled in onPrepareDialog. The track info view is kept
     * in a field so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears pendingItem,
                // so no info dialog follows; with no task, the dialog is left as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar when enabled and removed otherwise. Refresh stays only when
     * needRefreshAction is set, and a start requested before the menu existed is replayed here.
     * The result comes from a superclass overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareOption) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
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
     * Cancels any running fetch so its listener does not open a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items are handled only when a playlist exists. The shuffle items return false, so the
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
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71298");
                Analytics.trackEvent("Radio", "Refresh", null);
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
            case R.id.share: {
                String text = "";
                // With a track in the service, the share text uses the service's now-playing text,
                // skipping the no_track placeholder, and appends the URI of a remote item.
                // Otherwise the playlist's current item is used, and an empty result falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it after a
     * reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * DIALOG_TRACK_INFO fills five sections from the trackInfo fields, and each section is hidden
     * when its text is empty. DIALOG_GETTING_TRACK_INFO starts the fetch that later opens
     * DIALOG_TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Without showingTrackInfo the dialog keeps its previous content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text rather than a blank heading.
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist, album, year, Shoutcast summary and description each show a heading, a
                // divider and the text, all hidden together when the value is empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position saved with the instance state
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // pendingItem may have been restored in onCreate, so a fetch interrupted by recreation
            // can start here again.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for Shoutcast status unless the URL is the one recorded
                // as bad, in which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Other items read their tags; the listener fills the fields directly and keeps
                // the item's title when the tag title is empty.
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it is set; for
                        // example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still appears, with the
                        // item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything else is queried by its URI.
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, only the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The grant acts on the position stored when the request began. An empty grantResults array
     * counts as a refusal, and the pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneSound(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneSound(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneSound(permissionTrackType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, the manager's saved status
     * decides: EXPANDED expands again, SAVED reloads with a one-day age limit, and other states do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71298_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks a configuration-change restart; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while it is showing; otherwise the
     * last value stays in the field and is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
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

    /**
     * Binds with a START intent unless a bind is already running or done, then registers the three
     * receivers once each, guarded by null checks. The UI update at the end covers a service that
     * was already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        mediaMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless a save is already in progress.
        if (playlistExpandable && !Radio71298_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only requested, because a pending bind still holds the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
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
        stopBlinking();
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        // Cached views are dropped so the next updatePlaybackUi or setTrackTitle looks them up
        // again and refreshes the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 for the background means no swatch, leaving the controls colour as it was; a text colour
     * of -1 makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists produced by the playlist manager service. LOADED and EXPANDED replace the
     * playlist with the manager's current one, repeat off and the stored shuffle mode, sync it
     * into the service and redraw. LOADED also saves and updates the controls, NOT_LOADED starts
     * an expansion, and errors only stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: since && binds tighter than ||, the
                // service is updated unless it is absent or holds a playlist not isSameAs the old
                // one.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio71298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            // No saved playlist was usable, so it is rebuilt from the resource arrays.
            if ("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio71298_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status switch; PLAYLIST_SAVED needs no handling.
            if (!"com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio71298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws for any
                    // other.
                    switch (PlaylistStatus.valueOf(status)) {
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

    /**
     * Every service broadcast is ignored unless this playlist is the service's, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState, since valueOf throws
                // for null or unknown names. Preparing and Playing show pause and stop the blink,
                // Stopped resets progress and clears a real title, Paused shows play and blinks.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The seek bar moves only when it has been looked up; the time text always follows the
            // position.
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                    return;
                }
                int pos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(pos));
                return;
            }
            // An empty text becomes the no_track string. A real text arriving while the service is
            // stopped is blanked when the current title is not no_track.
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR carries a message to show as the title; TRACK_CHANGED needs no handling.
            if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; the background loop reads its fields
         * directly.
         */
        Radio71298 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a bound cache service nothing is checked and the task reports no change.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead,
                    // so no row counts as now playing.
                    AudioItem nowPlaying = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            // Only tracks the cache service knows about are checked. A downloaded
                            // flag whose file is missing or whose storage cannot be read is
                            // cleared. A DOWNLOADED state without the flag gets the flag when the
                            // file exists and falls back to NONE otherwise.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote, non-live tracks resume downloading when
                                // connected; PLAYING or STREAMING on any row other than the
                                // current one becomes STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!active || !isNowPlaying)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and any other state leaves it
                            // unchanged.
                            if (active && isNowPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; a track whose file
                    // matches its flag is skipped without counting as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list redraws only when the task ran to the end and reported a change.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
