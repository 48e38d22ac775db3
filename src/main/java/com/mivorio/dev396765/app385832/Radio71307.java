/*
 * Runs a radio screen that lists a Playlist's tracks, drives playback in AudioService, and shows a
 * track-info dialog filled by background info tasks. onCreate builds the playlist from resource
 * arrays, or asks Radio71307_PlaylistManager to load or expand a saved one. onStart binds
 * AudioService and registers local broadcast receivers, and onStop unbinds and unregisters them,
 * so the service fields are only meaningful between those two calls. The playlist, audioService
 * and the one-shot flags autoPlayTrackIndex and startPlaybackPending are shared state, reconciled
 * in onServiceConnected, refreshPlaylistView and PlaylistManagerReceiver. Service broadcasts
 * update the title, clock and buttons only while isPlaylistActive() holds.
 */
package com.mivorio.dev396765.app385832;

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

/**
 * Acts as the click and context-menu listener for its own transport buttons and for the
 * TrackListAdapter rows, so every UI action funnels through onClick, onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio71307 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * One shared checker for every instance; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; it is read from the dialog's scroll view in
     * onSaveInstanceState, restored from the bundle in onCreate, and replayed by onPrepareDialog
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text shown in dialog 2; applyStreamInfo writes them,
     * onPrepareDialog reads them, and they round-trip through the saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as
     * "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Running info task, kept so cancelling dialog 3 or destroying the activity can cancel it;
     * cleared once the task reports a result or a failure.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Only compared in isNewBadHtml to decide between fetching live-stream info and showing the
     * dialog at once; restored from the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; this switches between
     * manager-loaded and resource-built playlists and turns on saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0; both paths
     * reset it to false after acting.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshSpinner runs before the refresh menu item exists; onCreateOptionsMenu
     * replays the spinner and the flag survives rotation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and it later picks the app name
     * used in share text.
     */
    int themeId = -1;
    /**
     * permissionRequestCode and permissionRequestType carry a pending set-as-sound request across
     * the permission prompt or settings screen; the type field actually holds the track index, and
     * -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * This starting value is replaced when applyToolbarColor resolves a colour, which onCreate
     * triggers with -1 and onToolbarSwatchReady with the accent colour.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop, while
     * bindRequested covers the gap after bindService so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, set only on a fresh start; -1
     * means none, and it is consumed once by onServiceConnected or refreshPlaylistView, whichever
     * sees both a playlist and a service first.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Receives the bound AudioService and reconciles its playlist with this screen's before acting
     * on any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceRef yields the AudioService
            // instance used for all later control calls.
            Radio71307.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio71307.this.serviceBound = true;
            Radio71307.isTimeDisplayEnabled();
            Radio71307.this.updatePlaybackUi();
            // A paused service playing this playlist starts the blinking clock as soon as the
            // connection is made, matching what the Paused broadcast would do.
            if (Radio71307.this.audioService != null && Radio71307.this.isPlaylistActive()
                    && Radio71307.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio71307.startBlinking(Radio71307.this);
            }
            // Reconciliation only runs when both a local playlist and the service exist; otherwise
            // any pending auto-play waits for refreshPlaylistView.
            if (Radio71307.this.playlist != null && Radio71307.this.audioService != null) {
                Playlist servicePlaylist = Radio71307.this.audioService.getPlaylist();
                // Three cases follow: the service has a non-empty list equal to ours, so we adopt
                // its instance to share its current index and state; the service list is null or
                // empty, so we hand ours over; or it holds a different non-empty list, which is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own Playlist object keeps the adapter showing the
                    // service's cursor rather than a stale local copy.
                    if (Radio71307.this.playlist.isSameAs(servicePlaylist)) {
                        Radio71307.this.playlist = servicePlaylist;
                        Radio71307.this.audioService.playerType = 3;
                        Radio71307.this.audioService.setAutoStart(Radio71307.isCacheEnabled());
                        Radio71307.isCacheEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) Radio71307.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing loaded, so this screen's playlist becomes the
                    // service's playlist.
                    Radio71307.this.audioService.setPlaylist(Radio71307.this.playlist);
                    Radio71307.this.audioService.playerType = 3;
                    Radio71307.this.audioService.setAutoStart(Radio71307.isCacheEnabled());
                }
                Radio71307.isCacheEnabled();
                // An explicit auto-play index wins over startPlaybackPending; both one-shot flags
                // are cleared so later connections do not replay them.
                if (Radio71307.this.autoPlayTrackIndex >= 0) {
                    Radio71307.this.playTrack(Radio71307.this.autoPlayTrackIndex);
                    Radio71307.this.autoPlayTrackIndex = -1;
                    Radio71307.this.startPlaybackPending = false;
                    return;
                }
                // Without an index, a pending start plays from the first track, for example after
                // a fresh list load requested it.
                if (Radio71307.this.startPlaybackPending) {
                    Radio71307.this.playTrack(0);
                    Radio71307.this.startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            Radio71307.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect it points the cache at its data files, and on
     * disconnect it drops the bound state and cacheListener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder pattern as the audio connection; the cache service reference is
            // what cachedFileExists, CacheSyncTask and the download menu actions rely on.
            Radio71307.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio71307.this.cacheServiceBound = true;
            // Sets the current cache data file and asks the service to merge in and delete the
            // per-screen cache file, using the file names given here.
            Radio71307.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio71307.this.audioCacheService.requestMergeAndDelete("Radio71307_cache.dat");
            Radio71307.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // After this the download menu actions fall back to starting AudioCacheService with
            // intents instead of calling it directly.
            Radio71307.this.cacheServiceBound = false;
            Radio71307.this.cacheListener = null;
            Radio71307.isCacheEnabled();
        }
    };
    // Toggles the visibility of the current time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up by setCurrentTimeText or
            // updatePlaybackUi.
            if (Radio71307.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // Alternates between VISIBLE (0) and INVISIBLE (4), so each timer tick flips the
                // clock and produces the paused blink; INVISIBLE keeps the layout space so the row
                // does not jump.
                if (Radio71307.this.timeVisible) {
                    view = Radio71307.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Radio71307.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                // The flag tracks the next state to apply, not the current one, so a fresh timer
                // first shows the clock.
                Radio71307.this.timeVisible = !Radio71307.this.timeVisible;
            }
        }
    });
    /**
     * Self-rescheduling clock tick, once per second while the service reports playing; when
     * playback stops the chain ends on its own because no new post is made.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no service bound there is nothing to read, and the chain stops.
            if (Radio71307.this.audioService != null) {
                if (Radio71307.this.seekBar != null) {
                    int position = Radio71307.this.audioService.getPosition();
                    // A position of -1 from the service means no known position, which is shown as
                    // "0:00".
                    if (position != -1) {
                        Radio71307.this.seekBar.setProgress(position);
                        Radio71307.this.setCurrentTimeText(Radio71307.formatTime(position));
                    } else {
                        Radio71307.this.seekBar.setProgress(position);
                        Radio71307.this.setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar when one exists; the branch below
                    // posts on the time view instead.
                    if (Radio71307.this.audioService.isPlaying()) {
                        Radio71307.this.seekBar.postDelayed(Radio71307.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // No seek bar: only the text clock is updated and the reschedule goes through
                // currentTimeView.
                Radio71307.isTimeDisplayEnabled();
                int position = Radio71307.this.audioService.getPosition();
                if (position != -1) {
                    Radio71307.this.setCurrentTimeText(Radio71307.formatTime(position));
                } else {
                    Radio71307.this.setCurrentTimeText("0:00");
                }
                if (Radio71307.this.audioService.isPlaying()) {
                    Radio71307.this.currentTimeView.postDelayed(Radio71307.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts; for example title
     * "Song", artist "A", year "1999" and no album give "Song (A, 1999)", while album "B" alone
     * gives "Song (B)". Remote items get their uri appended after a space, and an item without a
     * title falls back to its uri. The result is wrapped in the listening_to string, or is empty
     * when there is nothing to show.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised suffix is added only when at least one detail is present; a
                // bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With an artist, album and year follow it comma-separated: artist "A", album
                    // "B", year "2001" give "(A, B, 2001)".
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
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
                    // Closes the bracket opened when details was seeded with title + " (".
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                // No title: a non-empty uri is used alone; a null or empty uri leaves text empty,
                // so the method returns "".
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; otherwise it is empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Entry point for set-as-ringtone, notification or alarm once WRITE_SETTINGS is available;
     * requestCode 1, 2 or 3 picks the sound type and index is the track. It stores both so a
     * permission grant can resume the same request, then checks WRITE_EXTERNAL_STORAGE and either
     * asks for it or calls setSelectedAsSound directly.
     */
    private void setAsSound(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = index;
        // Without storage permission, the work resumes later in onRequestPermissionsResult, which
        // reads permissionRequestType for the index.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and only its positive button issues the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                        // refusing, or any other button, clears the pending request so a later
                        // grant does nothing stale.
                        switch (which) {
                            case -2:
                                Radio71307.this.permissionRequestCode = -1;
                                Radio71307.this.permissionRequestType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio71307.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio71307.this.permissionRequestCode);
                                return;
                            default:
                                Radio71307.this.permissionRequestCode = -1;
                                Radio71307.this.permissionRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio71307.this.permissionRequestCode = -1;
                        Radio71307.this.permissionRequestType = -1;
                    }
                });
                return;
            }
            // The request code doubles as the sound-type selector in onRequestPermissionsResult,
            // so it must stay 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps menu request codes to the sound types setSelectedAsSound and getSoundTypeName
        // accept: 1 stays 1, 2 stays 2, and 3 becomes 4 (alarm); any other code does nothing.
        switch (requestCode) {
            case 1:
                setSelectedAsSound(index, 1);
                break;
            case 2:
                setSelectedAsSound(index, 2);
                break;
            case 3:
                // Code 3 maps to type 4 because getSoundTypeName recognises 1, 2 and 4 only;
                // passing 3 there would throw.
                setSelectedAsSound(index, 4);
                break;
            default:
                break;
        }
        // The request finished synchronously here, so the pending pair is reset to -1.
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    /**
     * Asks Radio71307_PlaylistManager to load the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter triggers a
     * fresh expand.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.action.LOAD", null, this,
                Radio71307_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71307_playlist.json");
        // A saved playlist older than maxAgeMs counts as not loaded; onCreate passes 0 or one day,
        // and onRestart passes one day.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Final step of a successful info fetch: clears the task and pending item so they are no
     * longer saved or cancelled, then on the handler's thread swaps progress dialog 3 for info
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        // uiHandler was created with the activity, so dialog calls run on its thread even when the
        // task listener calls back from elsewhere.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog so the next showDialog(3)
                    // rebuilds it and runs onPrepareDialog again.
                    Radio71307.this.removeDialog(3);
                    Radio71307.applyStreamInfo(Radio71307.this, item, streamInfo);
                    Radio71307.this.trackInfoScrollY = 0;
                    Radio71307.this.showingTrackInfo = true;
                    Radio71307.this.showDialog(2);
                    // The event label depends on isNewBadHtml for the item's uri.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            Radio71307.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist (often the
     * same object), and saves its enum name under PLAYLIST_MODE so getPlayOrder returns it on
     * later calls and after restarts.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {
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
            // The service's copy is updated too, so the change applies to whatever is playing even
            // when it is a different Playlist instance.
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit() writes synchronously, so an immediate getPlayOrder call already sees
                // the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and saves its name under
     * REPEAT_MODE; a toast is shown only when a message is given, so the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service is told through setRepeatMode, while the local playlist gets the field
            // set directly.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the trackInfo* fields from an item and optional stream statistics; StreamInfo.empty()
     * is a shared sentinel compared by identity, and null or the sentinel yields only the item's
     * title and description.
     */
    static void applyStreamInfo(Radio71307 radio, AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // Stream info present: the title gains the current song after a blank line, and the
        // statistics block lists online or offline status, current and unique listeners, peak
        // listeners, max listeners and bitrate, one per line.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves just the item title, avoiding two trailing line
            // separators.
            radio.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // Any non-zero status counts as online.
            shoutcast = new StringBuilder()
                    .append(radio.getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            // No usable stream info: trackInfoShoutcast becomes "", which hides that section in
            // onPrepareDialog.
            radio.trackInfoTitle = item.title;
            shoutcast = "";
        }
        radio.trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on every call, so their rows are hidden in the info
        // dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons; callers tell positive from negative by the which argument,
     * and dismissal by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when the service is playing and its playlist is this
     * screen's; otherwise play is shown, since the service may be busy with another list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, playing=true for another screen's playlist still shows the play button.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isVisualizerEnabled() {
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service resolves for that name.
     */
    static boolean cachedFileExists(Radio71307 radio, String fileName) {
        return radio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri gives false; otherwise true unless the uri equals lastBadHtml, and a true result
     * lets a live stream's info be fetched over the network.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Converts a position from the service into clock text through TimeFormatter.
     */
    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Explains why WRITE_SETTINGS is needed before setting a sound; on confirm it opens the system
     * write-settings page for this package, and onActivityResult with request 50 resumes via
     * setAsSound using the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Same button mapping as in setAsSound: -2 negative clears the request, -1
                // positive opens settings.
                switch (which) {
                    case -2:
                        Radio71307.this.permissionRequestCode = -1;
                        Radio71307.this.permissionRequestType = -1;
                        return;
                    case -1: {
                        // The request code 50 used below is the one onActivityResult checks to
                        // resume the stored request.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        Radio71307.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio71307.this.permissionRequestCode = -1;
                        Radio71307.this.permissionRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio71307.this.permissionRequestCode = -1;
                Radio71307.this.permissionRequestType = -1;
            }
        });
    }

    // Points the service's playlist at the given one while keeping its current track.
    static void syncServicePlaylist(Radio71307 radio, Playlist playlist) {
        // Nothing happens without a bound service or a playlist to hand over.
        if (radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the matches and isSameAs comparisons that
                // follow.
                Playlist.prepare();
                // When the service's list already matches the activity's current playlist, its
                // cursor is not carried over, but state and the new list are still handed to the
                // service below.
                if (!servicePlaylist.matches(radio.playlist)) {
                    // A service list that is not the same playlist as the new one belongs to
                    // something else, so the method returns without replacing it.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Starts from the service's own index, trusting it only if the item there is
                    // the service's current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // When the index is -1 or points at another item, the current item is located
                    // in the new list, first by identity and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem currentItem = radio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the current track moved from index 4 to 2 after
                            // reloading, indexOf finds 2 and the new list's cursor is set there.
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                // The uri lookup catches reloaded items that describe the same
                                // track but are not equal objects.
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) fails isValidIndex, so the new list keeps its own
                    // cursor.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state into the new list keeps the adapter's
                // playing or paused marker correct after the swap.
                playlist.playbackState = radio.audioService.getState();
            }
            // Reached also when the service had no playlist, which simply installs the new one.
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast instance and only changes its text, so quick successive messages replace
     * each other instead of queueing; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created lazily with empty text on first use.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    /**
     * Picks the control tint and applies it to play, pause, stop and the title and time text; a
     * colour of -1 means use the primary colour of the toolbar_theme attribute.
     */
    private void applyToolbarColor(int color) {
        // If the theme attribute resolves to 0, controlColor keeps its previous value and that
        // value is applied.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute is not set in the current theme.
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // secondaryControlColor defaults to the main control colour and is replaced by the theme's
        // secondary colour when the toolbar theme resolves.
        secondaryControlColor = controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        // SRC_IN tints the button icons with the colour while keeping their shape.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates in order (external storage mounted, playlist present, valid index, not a live
     * stream, telephony for ringtones), toasting the first failure; on success it hands the item,
     * its folder and the sound type to SetRingtoneService.
     */
    private void setSelectedAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only type 1 (ringtone) needs telephony; notification and alarm sounds work
                    // on devices without a phone radio.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The work runs in SetRingtoneService, whose outcome is broadcast as
                    // RINGTONE_SET or ERROR to SetRingtoneReceiver.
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily, because onStop clears other cached views and the controls
     * come from a ViewStub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Moves the local cursor to index, then, if the adapter has an item there and a service
     * reference exists, installs this playlist in the service and sends it a play intent with
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        // The local cursor moves even when no service is available, so the list highlights the
        // chosen row.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The action comes from the service itself, so the intent matches whatever play action
            // that service handles.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi re-read the
            // now-playing text, because it only calls setTrackTitle while trackTitleView is null.
            trackTitleView = null;
            // If not bound, the same intent is used to bind; onServiceConnected then refreshes the
            // UI, so updatePlaybackUi is not called here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Stores the text in statusText as well, which is saved across rotation and compared with
     * no_track by the broadcast handlers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value
     * throws.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    // For example, type 3 throws IllegalArgumentException("Invalid type: 3"),
                    // which is why setAsSound maps request code 3 to type 4.
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a new automatic playlist shell with Radio71307_PlaylistManager, then asks it to
     * expand the track resource arrays into that list and save the result to the same JSON file
     * loadPlaylist reads; the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71307_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same name and settings as the resource-built list in onCreate, so isSameAs
        // comparisons with the service still line up after expanding.
        builder.name = "Radio71307/radio_playlist_54";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The shell is handed over through a static setter before the intent is sent, so the
        // manager can find it when it handles EXPAND.
        Radio71307_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager reads files, titles, descriptions and types from these four parallel
        // resource arrays.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71307_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71307_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71307_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71307_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71307_playlist.json");
        // Saving after expanding lets the next loadPlaylist succeed without another expand.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, the spinner is deferred through startProgressWhenReady.
        showRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position, then performs a
     * pending auto-play once a service is available, without interrupting a service that is
     * already playing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // First call creates the adapter with this activity as click and context-menu listener;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71307));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reapplies the scroll position saved by saveListPosition so reloads and refreshes keep
        // the user's place.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The explicit index is consumed whether or not it played, so it fires at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on a different list; playing, or
                // paused on this list, is left alone. For example, paused with sameList true does
                // not restart.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared even when playback was skipped, so a later refresh cannot start it
                // unexpectedly.
                autoPlayTrackIndex = -1;
            } else {
                // With no pending start there is nothing more to do, and the return skips
                // resetting the flag.
                if (!startPlaybackPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // Reached only when one of the two auto-play paths ran, marking the pending start as
            // handled.
            startPlaybackPending = false;
        }
    }

    /**
     * Store for PLAYLIST_MODE and REPEAT_MODE, opened by name rather than per activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the saved preference wins, then the local playlist's mode, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the saved name matches no ShuffleMode
        // constant.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // No saved mode: fall back through the objects that may already hold a choice.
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
     * Reads "listIndex" from this activity's own preferences, defaulting to 0 (top of the list).
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and cursor; called from
     * onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, such as during layout or when one row is
            // taller than the screen, and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playbackState.name() is stored, so the state can be read back by name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the paused blink and forces the clock visible, since the timer may have left it
     * INVISIBLE mid-cycle.
     */
    static void stopBlinking(Radio71307 radio) {
        if (radio.blinkTimer != null && radio.currentTimeView != null) {
            radio.blinkTimer.stop();
            // Without this the clock could stay hidden after resuming or stopping.
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Central gate: true only when a service is bound and its playlist is the same playlist as
     * this screen's; most UI updates and service commands check it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and resets the clock text to "0:00".
     */
    static void resetProgress(Radio71307 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a phone type of NONE reports
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // For example, a tablet without a phone radio reports PHONE_TYPE_NONE, and the ringtone
        // menu entry is then hidden.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner; if onCreateOptionsMenu has not run yet
     * it records the request for that method to replay.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the spinner and cancels any deferred start, so a later menu build does not show a
     * stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the paused blink; stopBlinking undoes it and restores visibility.
     */
    static void startBlinking(Radio71307 radio) {
        if (radio.blinkTimer != null) {
            radio.blinkTimer.start();
        }
    }

    /**
     * Syncs the title, clock and play/pause buttons with the service, but only while the service
     * is playing this screen's playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // The title is only set while the cached view is null; after onStop or
                    // playTrack clears it, the next call refreshes the text.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first guarantees a single once-per-second chain; otherwise each
                    // call would add another and the clock would tick faster.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Buttons update even without a current track, so a stopped service shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static holder, then asks it to write the JSON
     * file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.action.SAVE", null, this,
                Radio71307_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71307_playlist.json");
        // The static holder must be set before the intent is handled, because the intent carries
        // only the file name.
        Radio71307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio71307_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Row tap from TrackListAdapter; starts the tapped track and records a Play event.
     */
    @Override
    public void onTrackClick(int index) {
        // Negative positions are ignored, and no playback or event happens for them.
        if (index < 0) return;
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71307");
    }

    /**
     * Builds the row menu with the row position as each item's id and a group id naming the
     * action; onContextItemSelected reads both back. Only enabled features are added, and the info
     * entry needs an actual item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) return;
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 later opens progress dialog 3, whose onPrepareDialog starts the info fetch.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check in setSelectedAsSound.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the system write-settings page opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass straight through to the superclass.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // If write access is now granted and a request is stored, it resumes through
                // setAsSound, which may still ask for storage permission.
                if (this.permissionRequestCode != -1 && this.permissionRequestType != -1) {
                    this.setAsSound(this.permissionRequestCode, this.permissionRequestType);
                }
            } else {
                // Still not allowed to write settings: the pending request is dropped.
                this.permissionRequestCode = -1;
                this.permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons and mode indicators; play, pause and stop go to the service by intent,
     * while previous and next use the service when it holds this playlist and otherwise only move
     * the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays from the playlist's current cursor, or index 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71307");
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            // With this screen's list in the service, skipping is delegated so the service moves
            // its cursor and starts the track.
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            // Otherwise only the local cursor moves and the list redraws; nothing starts playing.
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                // MANUAL marks a user-initiated advance, in contrast to the automatic advance at
                // track end.
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from getPlayOrder,
        // with a toast describing the new state.
        if (id == R.id.indicator_shuffle) {
            if (this.getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
        // counts as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
        }
    }

    /**
     * Handles the row context menu: the group id selects the action and the item id is the row
     * index set in onCreateTrackContextMenu; handled groups return true even when a guard skips
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Item id -1 is not a row position, so the superclass handles it.
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm; without write-settings access
            // the settings dialog runs first, and setAsSound is resumed from onActivityResult.
            case 1: {
                if (this.ringtoneEnabled) {
                    // The request code passed on (1, 2 or 3) is later mapped to sound types 1, 2
                    // and 4.
                    if (this.canWriteSettings()) {
                        this.setAsSound(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }
            case 4: {
                // Share sends plain text built by getNowPlayingText, or the listening_to string
                // with the app name when that comes out empty.
                if (!this.shareEnabled) return true;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem itemToShare = this.playlist.getItem(index);
                    if (itemToShare != null) {
                        String text = this.getNowPlayingText(itemToShare);
                        // getNowPlayingText returns "" for an item with neither title nor uri.
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            // Info only stores the row's item and opens progress dialog 3; the fetch itself starts
            // in onPrepareDialog.
            case 6: {
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(index);
                    if (info != null) {
                        this.pendingTrack = info;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download-then-play: builds a play intent for the row wrapped in a PendingIntent, and
            // asks the cache to download the file and fire that intent when done.
            case 11: {
                if (this.playlist == null) return true;
                AudioItem theItem = this.playlist.getItem(index);
                // Items that are not downloadable and live streams are skipped without feedback.
                if (theItem == null || !theItem.isDownloadable() || theItem.type.isLiveStream()) return true;
                // Separate request codes from RequestCodes.next() keep the play and load
                // PendingIntents distinct, since PendingIntents with equal intents and the same
                // code would otherwise be shared.
                int requestId = RequestCodes.next();
                Playlist theList = this.playlist;
                String title = theItem.title;
                // The play intent names this playlist by id and embeds a pending load intent for
                // the saved JSON, plus the manager's action prefix.
                Intent saveIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                saveIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                saveIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                if (theList != null) {
                    saveIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", theList.id);
                }
                saveIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71307_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    saveIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                }
                Intent loadIntent = Radio71307_PlaylistManager.createLoadIntent(this, "Radio71307_playlist.json");
                // Flag 0 for PendingIntent.getService means neither immutable nor update-current
                // is requested.
                saveIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, saveIntent, 0);
                // A null PendingIntent leads to the unable-to-start toast below.
                if (pendingIntent != null) {
                    // A bound cache service is called directly; otherwise the download is
                    // requested by starting AudioCacheService with the DOWNLOAD action and the
                    // autoplay intent.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(theItem.uri, false, true, pendingIntent);
                    } else {
                        // The application context is used for the service intent.
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", theItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(downloadIntent);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71307");
                    return true;
                }
                // Reached only when the play PendingIntent could not be created.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Plain download without autoplay, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (this.playlist == null) return true;
                AudioItem theItem = this.playlist.getItem(index);
                if (theItem == null || !theItem.isDownloadable() || theItem.type.isLiveStream()) return true;
                // With no bound cache service the request goes out as an intent that starts the
                // service.
                if (this.audioCacheService == null) {
                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", theItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    return true;
                }
                this.audioCacheService.downloadFile(theItem.uri);
                return true;
            }
            // Cancel works only with a bound cache service; without one the request is ignored.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) return true;
                AudioItem theItem = this.playlist.getItem(index);
                if (theItem == null) return true;
                this.audioCacheService.cancelDownload(theItem.uri);
                return true;
            }
            // Both groups simply play the row, like a tap.
            case 14:
            case 15: {
                this.playTrack(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71307");
                return true;
            }
            // Pause and stop from the menu apply only to the row that is the service's current
            // track in this playlist; any other row is ignored.
            case 16: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) return true;
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent explicitIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(explicitIntent);
                return true;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) return true;
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent explicitIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(explicitIntent);
                return true;
            }
            // Group 18 resets a track's saved progress to 0, stopping playback first when the row
            // is the current track of this playlist.
            case 18: {
                if (this.audioService == null || this.playlist == null) return true;
                boolean listNeedsUpdate = false;
                // Only the current track of the active list needs stopping first; other rows just
                // have their progress cleared if the cache service is bound.
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.audioService.stopPlayback();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                    }
                    listNeedsUpdate = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                    listNeedsUpdate = true;
                }
                // With nothing changed, the list is not redrawn.
                if (!listNeedsUpdate) return true;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return true;
                adapter.notifyDataSetChanged();
                return true;
            }
            // Deletes the row's cached file, through the bound service or a DELETE intent when it
            // is not bound.
            case 19: {
                if (this.playlist == null) return true;
                AudioItem theItem = this.playlist.getItem(index);
                if (theItem == null) return true;
                if (this.audioCacheService == null) {
                    Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", theItem.uri);
                    this.startService(deleteIntent);
                    return true;
                }
                this.audioCacheService.deleteFile(theItem.uri);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen: inflates the controls, sets up the list, restores dialog and title state,
     * then gets a playlist either immediately from resources or asynchronously from the playlist
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio71307_activity_title);
        // The controls live in a ViewStub; with View.NO_ID as inflated id the inflated root keeps
        // the id set in its layout file.
        ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // A stub that fails to inflate is hidden instead.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        // The recycler is assumed present in audio_main; setHasFixedSize lets it skip full
        // relayouts when adapter contents change.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        // themeId is resolved once and kept for app-name lookups when sharing.
        if (this.themeId == -1) {
            this.themeId = AppUtils.getThemeId(this);
        }
        boolean gotTrackInfo = false;
        // Restores the state written by onSaveInstanceState, so the info dialog, its scroll
        // position and the title survive rotation.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means an info fetch was interrupted; gotTrackInfo then forces a
            // fresh playlist load below.
            if (this.pendingTrack != null) {
                gotTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The title view is set straight away so it does not flash empty while waiting for
            // service broadcasts.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start; after recreation it is forced to -1 so
            // rotating does not replay the track.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so only onServiceConnected and refreshPlaylistView act on it if later code
        // sets it.
        this.startPlaybackPending = false;
        // When the manager is not already loading, this screen decides how to get its playlist;
        // otherwise it waits for the manager's broadcast.
        if (!Radio71307_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71307_track_types, R.array.Radio71307_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age 0 when an info fetch or info dialog was restored, otherwise one day; the
                // loaded result arrives in PlaylistManagerReceiver.
                long maxAgeMs = gotTrackInfo || this.showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAgeMs);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, with repeat forced OFF and the saved shuffle mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71307/radio_playlist_54";
                Playlist.PlaylistBuilder builderFromResources = builder.fromResources(this, R.array.Radio71307_track_files, R.array.Radio71307_track_titles, R.array.Radio71307_track_descriptions, R.array.Radio71307_track_types);
                builderFromResources.source = Playlist.PlaylistSource.AUTOMATIC;
                builderFromResources.shuffleMode = this.getPlayOrder();
                builderFromResources.repeatMode = Playlist.RepeatMode.OFF;
                builderFromResources.ownerClassName = this.getClass().getName();
                this.playlist = builderFromResources.build();
                this.refreshPlaylistView();
            }
        } else {
            // During a load already in flight, a restored instance keeps its saved flags, and only
            // a fresh start recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71307_track_types, R.array.Radio71307_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expand in progress shows the spinner, deferred until the menu exists if needed.
            if (Radio71307_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The default display's rotation is recorded at creation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 requests the theme's toolbar colour for the controls until onToolbarSwatchReady
        // supplies a real one.
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate "getting info"
     * progress; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog result = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or cancel clears showingTrackInfo so the dialog is not
                        // refilled or reshown after rotation.
                        Radio71307.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio71307.this.showingTrackInfo = false;
                    }
                }).create();
                return trackDialog;
            }
            case 3: {
                // Progress dialog for the info fetch; the fetch itself is started by
                // onPrepareDialog for id 3.
                result = new ProgressDialog(this);
                result.setMessage(this.getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so the next
                        // showDialog(3) rebuilds it; with no task running the dialog is just
                        // dismissed.
                        if (Radio71307.this.trackInfoTask != null) {
                            Radio71307.this.trackInfoTask.cancel(true);
                            Radio71307.this.trackInfoTask = null;
                            Radio71307.this.pendingTrack = null;
                            Radio71307.this.removeDialog(3);
                        }
                    }
                });
                return result;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share to the action bar when enabled, and keeps the refresh
     * item only for expandable playlists, replaying any spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is disabled the share item is removed from the menu.
        if (this.shareActionEnabled) {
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
        // refreshMenuItem is kept only when refresh applies; showRefreshSpinner and
        // hideRefreshSpinner are harmless when it is null.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner requested while the menu was missing, such as an expand started in
            // onCreate.
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            // Clearing the reference makes later showRefreshSpinner calls only set
            // startProgressWhenReady.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an in-flight info task and drops service and item references before the superclass
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions; handled items return true, while unhandled ones, and shuffle items
     * whose retVal stays false, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when PLAYLIST_EXPANDED arrives.
                this.saveListPosition();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71307");
                Analytics.trackEvent("Radio", "Refresh", null);
                retVal = true;
                break;
            }
            // The repeat items require a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retVal = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                retVal = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retVal = true;
                break;
            }
            // Share text comes from the service's now-playing text when it has a track, otherwise
            // from the local playlist's current item, and finally from the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    // Remote items add their uri after a space, matching getNowPlayingText.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = this.getNowPlayingText(currentItem);
                }
                // Every branch can end up empty, for example with no service track and no local
                // cursor, so the app-name text is the fallback.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                retVal = true;
                break;
            }
            // Menu shuffle choices change the mode without a toast because null is passed as the
            // message.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlayOrder(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlayOrder(shuffleMode, null);
                break;
            }
            // Stop is sent even if the service is playing another playlist, unlike the
            // context-menu stop.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                retVal = true;
                break;
            }
        }
        // True means handled here; otherwise the superclass decides.
        if (retVal) return retVal;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so refreshPlaylistView can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields, and for dialog 3 starts the fetch for
     * pendingTrack; it runs each time the managed dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView shoutcastText;
        View shoutcastLine;
        View shoutcastHeading;
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title is replaced by the track_has_no_title string.
                String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, shoutcast, description) shows its
            // heading, divider and text only when the field is non-empty, and hides all three
            // otherwise.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            // The statistics section appears only when applyStreamInfo produced text from real
            // stream info.
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            // The shoutcast* locals are reused for the description section's heading, divider and
            // text.
            shoutcastHeading = this.trackInfoView.findViewById(R.id.description_heading);
            shoutcastLine = this.trackInfoView.findViewById(R.id.description_line);
            shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText == null) return;
                shoutcastText.setText(this.trackInfoDescription);
                shoutcastText.setVisibility(View.VISIBLE);
                // Restoring the scroll is done only in the description branch, the section that
                // can make the dialog scroll.
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView == null) return;
                // Posted so the scroll happens after layout, when the content height is known;
                // scrolling earlier would clamp to 0.
                scrollView.post(new Runnable(){

                    @Override
                    public void run() {
                        scrollView.scrollTo(0, Radio71307.this.trackInfoScrollY);
                    }
                });
                return;
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText == null) return;
                shoutcastText.setVisibility(View.GONE);
                return;
            }
        }
        // Dialog 3: start fetching info for pendingTrack, choosing the task by item type.
        if (id != 3) return;
        // No item to look up: dismiss and toast on the handler thread and record an error event.
        if (this.pendingTrack == null) {
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        Radio71307.this.removeDialog(3);
                        Toast.makeText(Radio71307.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            return;
        }
        final AudioItem info = this.pendingTrack;
        // Live streams query the stream itself when isNewBadHtml allows it; otherwise dialog 2
        // opens directly with only the title and description.
        if (info.type.isLiveStream()) {
            String fromUri = info.uri;
            // The listener treats StreamInfo.empty() as a failure, and failures clear state and
            // toast on the handler thread.
            if (this.isNewBadHtml(fromUri)) {
                this.pendingTrack = info;
                // onFailure clears the task and item before posting, so a concurrent save no
                // longer persists the failed request.
                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener(){

                    public void onFailure(final String failureMessage) {
                        Radio71307.this.trackInfoTask = null;
                        Radio71307.this.pendingTrack = null;
                        if (Radio71307.this.uiHandler == null) return;
                        Radio71307.this.uiHandler.post(new Runnable(){

                            @Override
                            public void run() {
                                Radio71307.this.removeDialog(3);
                                Toast.makeText(Radio71307.this, failureMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onTrackInfo(final StreamInfo streamInfo) {
                        // An empty result is reported through onFailure with the generic message.
                        if (streamInfo == StreamInfo.empty()) {
                            onFailure(Radio71307.this.getString(R.string.unable_to_get_track_info));
                            return;
                        }
                        Radio71307.this.showTrackInfo(info, streamInfo);
                    }
                };
                // The task runs on the stream uri, and its listener leads to showTrackInfo or a
                // toast.
                this.trackInfoTask = new ShoutcastInfoTask(listener);
                ((ShoutcastInfoTask)this.trackInfoTask).execute(new String[]{fromUri});
                return;
            }
            // Passing the empty sentinel makes applyStreamInfo show only the item's title and
            // description.
            this.showTrackInfo(info, StreamInfo.empty());
            return;
        }
        // Files and other non-live items share one listener and are read by AssetInfoTask or
        // StreamInfoTask below.
        this.pendingTrack = info;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener(){

            public void onFailure(final String failureMessage) {
                Radio71307.this.trackInfoTask = null;
                Radio71307.this.pendingTrack = null;
                if (Radio71307.this.uiHandler == null) return;
                Radio71307.this.uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        Radio71307.this.removeDialog(3);
                        Toast.makeText(Radio71307.this, failureMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onTrackInfo(StreamInfo streamInfo) {
                if (streamInfo == StreamInfo.empty()) {
                    onFailure(Radio71307.this.getString(R.string.unable_to_get_track_info));
                    return;
                }
                Radio71307.this.showTrackInfo(info, streamInfo);
            }
        };
        // Asset items are opened from the APK assets, prefixed by the playlist folder when there
        // is one.
        if (info.isAsset()) {
            this.trackInfoTask = new AssetInfoTask(listener);
            try {
                String assetPath = info.uri;
                // For example, folder "tracks" and uri "a.mp3" give the asset path "tracks/a.mp3";
                // a null or empty folder uses the uri as it is.
                String prefixPath = this.playlist != null ? this.playlist.folder : null;
                if (prefixPath != null && !"".equals(prefixPath)) {
                    assetPath = prefixPath + "/" + assetPath;
                }
                AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                ((AssetInfoTask)this.trackInfoTask).execute(new AssetFileDescriptor[]{afd});
                return;
            }
            catch (IOException e) {
                // A missing asset ends the fetch with the generic error toast, after clearing the
                // task and item like the listener's failure path.
                e.printStackTrace();
                this.trackInfoTask = null;
                this.pendingTrack = null;
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable(){

                        @Override
                        public void run() {
                            Radio71307.this.removeDialog(3);
                            Toast.makeText(Radio71307.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
        }
        // Anything neither live nor an asset is read by uri with StreamInfoTask.
        String uri = info.uri;
        this.trackInfoTask = new StreamInfoTask(listener);
        ((StreamInfoTask)this.trackInfoTask).execute(new String[]{uri});
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request from setAsSound: on grant it sets the stored track
     * index as the sound type for codes 1, 2 and 3, with 3 mapped to 4 (alarm).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as denied; 0
                // is PERMISSION_GRANTED.
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setSelectedAsSound(this.permissionRequestType, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                this.setSelectedAsSound(this.permissionRequestType, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != 0) break;
                // Code 3 becomes sound type 4 here as well, so getSoundTypeName does not throw.
                this.setSelectedAsSound(this.permissionRequestType, 4);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared for every request code, including ones passed to the
        // superclass.
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    /**
     * Coming back to a stopped screen re-syncs an expandable playlist according to the manager's
     * status: EXPANDED re-expands, SAVED reloads with a one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Resource-built playlists need no resync, and the ad refresh is skipped for them too.
        if (!this.playlistExpandable) return;
        AdManager.refresh();
        PlaylistStatus status = Radio71307_PlaylistManager.getStatus(this);
        // EXPANDED starts a fresh expand rather than a load.
        if (status == PlaylistStatus.EXPANDED) {
            this.startPlaylistExpand();
            return;
        }
        // SAVED means the JSON file is current, so a cheap reload is enough.
        if (status != PlaylistStatus.SAVED) return;
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, scroll offset, spinner and refresh flags, and the title so
     * onCreate can rebuild the same screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrack is saved only while a fetch is in progress; showTrackInfo and failures
        // clear it first.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers for this visible period;
     * onStop undoes each, and the null checks prevent registering a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read each time the screen becomes visible.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap before onServiceConnected, so a quick second onStart does
        // not bind again.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Audio broadcasts cover state, now-playing text, position, track change and errors;
        // AudioServiceReceiver acts only on those for this screen's playlist.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes the UI at once if the service is already connected; otherwise
        // onServiceConnected does it.
        this.updatePlaybackUi();
    }

    /**
     * Ends the visible period: saves an expandable playlist, cancels cache syncing, unbinds,
     * unregisters receivers, stops the clock updates and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skips starting a save while the manager already reports one in progress.
        if (this.playlistExpandable && !Radio71307_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected; both flags reset
        // so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Stopping the blink and the ticker leaves the clock visible and stops scheduled work
        // while the screen is hidden.
        Radio71307.stopBlinking(this);
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // Dropped views are looked up again lazily, and a null trackTitleView lets
        // updatePlaybackUi refresh the title after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * Called with colours picked for the toolbar; a real swatch colours the controls bar, and the
     * accent colour tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch colour, so the controls background is left as it is.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout)this.findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        // An accent of -1 falls back to the theme colour inside applyToolbarColor.
        this.applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's results: a loaded or expanded list replaces the local one and
     * is synced to the service; NOT_LOADED triggers an expand; an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: sync is needed when the service
                // has no playlist or holds the same playlist as the old local one; with no service
                // it is false.
                boolean mustSync = Radio71307.this.audioService == null ? false : Radio71307.this.audioService.getPlaylist() == null ? true : Radio71307.this.audioService.getPlaylist().isSameAs(Radio71307.this.playlist);
                // Loaded lists always get the default repeat mode OFF and the saved or derived
                // shuffle mode.
                Playlist.RepeatMode repeat = Radio71307.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = Radio71307.this.getPlayOrder();
                Playlist thePlaylist = Radio71307_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    Radio71307.this.playlist = thePlaylist;
                    Radio71307.this.playlist.repeatMode = repeat;
                    Radio71307.this.playlist.shuffleMode = shuffle;
                    // Carries the service's cursor into the new list before it is shown, so the
                    // highlighted row stays on the playing track.
                    Radio71307.syncServicePlaylist(Radio71307.this, Radio71307.this.playlist);
                    Radio71307.this.refreshPlaylistView();
                    // Writes the loaded list back, which stores it with the modes applied above.
                    Radio71307.this.savePlaylist();
                    // The service receives the new instance even if syncServicePlaylist returned
                    // early.
                    if (mustSync) {
                        Radio71307.this.audioService.setPlaylist(Radio71307.this.playlist);
                        Radio71307.this.audioService.playerType = 3;
                    }
                    Radio71307.isVisualizerEnabled();
                    Radio71307.isTimeDisplayEnabled();
                    Radio71307.this.updatePlaybackUi();
                    // A paused service on this list gets the blinking clock, as in
                    // onServiceConnected.
                    if (Radio71307.this.audioService != null && Radio71307.this.isPlaylistActive() && Radio71307.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio71307.startBlinking(Radio71307.this);
                    }
                    Radio71307.isCacheEnabled();
                }
                return;
            }
            // Nothing usable was saved, or it was too old, so the list is rebuilt from resources.
            if ("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio71307.this.startPlaylistExpand();
                return;
            }
            // Same replacement as for a load, without the save, since the manager saved during
            // expanding; the spinner is hidden even when no list arrived.
            if ("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mustSync = Radio71307.this.audioService == null ? false : Radio71307.this.audioService.getPlaylist() == null ? true : Radio71307.this.audioService.getPlaylist().isSameAs(Radio71307.this.playlist);
                Playlist.RepeatMode repeat = Radio71307.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle = Radio71307.this.getPlayOrder();
                Playlist thePlaylist = Radio71307_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    Radio71307.this.playlist = thePlaylist;
                    Radio71307.this.playlist.repeatMode = repeat;
                    Radio71307.this.playlist.shuffleMode = shuffle;
                    Radio71307.syncServicePlaylist(Radio71307.this, Radio71307.this.playlist);
                    Radio71307.this.refreshPlaylistView();
                    if (mustSync) {
                        Radio71307.this.audioService.setPlaylist(Radio71307.this.playlist);
                        Radio71307.this.audioService.playerType = 3;
                    }
                    Radio71307.isCacheEnabled();
                }
                // Ends the spinner started by startPlaylistExpand.
                Radio71307.this.hideRefreshSpinner();
                return;
            }
            if ("com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only ERROR broadcasts with a STATUS extra go further; a save confirmation needs no
            // action.
            if (!"com.mivorio.dev396765.app385832.Radio71307.PlaylistManager.broadcast.ERROR".equals(action)) return;
            String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
            if (statusString == null) return;
            // valueOf throws if STATUS names no PlaylistStatus constant; only ERROR_EXPANDING has
            // an effect, hiding the spinner.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
            switch (playlistStatus) {
                case ERROR_EXPANDING: {
                    Radio71307.this.hideRefreshSpinner();
                    return;
                }
                default:
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio71307.isCacheEnabled();
        }
    }

    /**
     * Mirrors AudioService broadcasts into the screen: state changes update buttons, blink and
     * list, position updates move the clock, and text changes and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored, so this screen never shows
            // foreign playback.
            if (!Radio71307.this.isPlaylistActive()) return;
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playstate = AudioService.PlaybackState.valueOf(stateString);
                switch (playstate) {
                    case Preparing: {
                        if (Radio71307.this.audioService != null) {
                            Radio71307.this.setTrackTitle(Radio71307.this.audioService.getNowPlayingText());
                        }
                        Radio71307.this.updatePlayPauseButtons(true);
                        Radio71307.stopBlinking(Radio71307.this);
                        if (Radio71307.this.seekBar != null) {
                            Radio71307.this.seekBar.setProgress(0);
                        }
                        Radio71307.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the clock and seek bar, shows play, and blanks the title
                    // unless it already shows no_track.
                    case Stopped: {
                        Radio71307.resetProgress(Radio71307.this);
                        Radio71307.this.updatePlayPauseButtons(false);
                        Radio71307.stopBlinking(Radio71307.this);
                        // A title equal to no_track is kept, so the placeholder survives a stop.
                        if (Radio71307.this.statusText != null && !Radio71307.this.statusText.equals(Radio71307.this.getString(R.string.no_track))) {
                            Radio71307.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing restarts the ticker through updatePlaybackUi and stops any paused
                    // blink.
                    case Playing: {
                        Radio71307.isVisualizerEnabled();
                        Radio71307.isTimeDisplayEnabled();
                        Radio71307.this.updatePlaybackUi();
                        Radio71307.this.updatePlayPauseButtons(true);
                        Radio71307.stopBlinking(Radio71307.this);
                        break;
                    }
                    // Paused shows play and blinks the frozen clock.
                    case Paused: {
                        Radio71307.this.updatePlayPauseButtons(false);
                        Radio71307.startBlinking(Radio71307.this);
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so rows can reflect the new playback state.
                RecyclerView.Adapter adapter = Radio71307.this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            // A missing SEEK_POSITION counts as 0; the seek bar moves only if it exists.
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (Radio71307.this.seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    Radio71307.this.seekBar.setProgress(position);
                    Radio71307.this.setCurrentTimeText(Radio71307.formatTime(position));
                    return;
                }
                Radio71307.isTimeDisplayEnabled();
                position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                Radio71307.this.setCurrentTimeText(Radio71307.formatTime(position));
                return;
            }
            // Title updates: empty text becomes no_track, and while the service is stopped a real
            // title is blanked, matching the Stopped handling.
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio71307.isNowPlayingTextEnabled();
                String npText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // A null or empty extra shows the no_track placeholder.
                if (npText == null || npText.length() == 0) {
                    npText = Radio71307.this.getString(R.string.no_track);
                } else if (Radio71307.this.audioService != null && Radio71307.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio71307.this.statusText != null && !Radio71307.this.statusText.equals(Radio71307.this.getString(R.string.no_track))) {
                    // Stopped service: the title is cleared instead of showing old text.
                    npText = "";
                }
                Radio71307.this.setTrackTitle(npText);
                return;
            }
            // TRACK_CHANGED needs no action here, since the state and text broadcasts cover the
            // update.
            if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) return;
            String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            // Error messages replace the title line; an error without a message is ignored.
            Radio71307.this.setTrackTitle(errorMessage);
        }
    }

    // Brings the cache states of the playlist's tracks in line with files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread and reads this screen's playlist and both services through the
         * outer instance; returns true when any cache state changed so onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Both services and storage must be present for any work; otherwise the result is
            // false.
            Playlist currentPlaylist = Radio71307.this.playlist;
            boolean notify = false;
            if (currentPlaylist != null && Radio71307.this.audioCacheService != null) {
                // Storage readability decides whether cached files can count as present, and
                // connectivity decides whether queued downloads may start.
                boolean cacheEnabled = NetworkState.isStorageReadable();
                boolean downloadEnabled = NetworkState.isConnected();
                if (Radio71307.this.audioService != null) {
                    // With the audio service present, the loop also fixes playing and streaming
                    // markers and sets the current track's status.
                    boolean playlistActive = Radio71307.this.playlist.isSameAs(Radio71307.this.audioService.getPlaylist());
                    // AudioItem.empty() stands in when this list is not active, so isSameAs
                    // matches no row as the current track.
                    AudioItem playRecord = playlistActive ? Radio71307.this.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = Radio71307.this.playlist.size();
                    notify = false;
                    // The loop checks isCancelled each time, so onStop's cancel stops it between
                    // tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = Radio71307.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playRecord);
                            if (Radio71307.this.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = Radio71307.this.audioCacheService.getCacheItem(uri);
                                // Entries flagged as downloaded whose file is missing, or that
                                // cannot be read because storage is unavailable, lose the flag.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && Radio71307.cachedFileExists(Radio71307.this, cacheItem.fileName))) {
                                        Radio71307.this.audioCacheService.setDownloaded(uri, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state with no flag is confirmed when the file
                                    // exists, or reset to NONE when it does not; either way the
                                    // list needs a redraw.
                                    if (cacheEnabled && Radio71307.cachedFileExists(Radio71307.this, cacheItem.fileName)) {
                                        Radio71307.this.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        Radio71307.this.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notify = true;
                                }
                                // cacheStatus is the state read before the changes above.
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items start downloading only when connected and when they
                                // are downloadable non-live items.
                                if (downloadEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        Radio71307.this.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING marker on a row that is not the
                                    // active current track is stale and becomes STOPPED.
                                    Radio71307.this.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    notify = true;
                                }
                            }
                            // The current track of the active list gets its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED when paused, and
                            // no change otherwise.
                            if (playlistActive && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (Radio71307.this.audioService.isPlaying()) {
                                    if (Radio71307.this.audioService.isStreaming()) {
                                        service = Radio71307.this.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = Radio71307.this.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused (stopped or preparing): the
                                    // status is left as it is and the next track is checked.
                                    if (!Radio71307.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = Radio71307.this.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                notify = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-versus-flag reconciliation runs,
                    // with the same rules as above.
                    int trackCount = Radio71307.this.playlist.size();
                    notify = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = Radio71307.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (Radio71307.this.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = Radio71307.this.audioCacheService.getCacheItem(uri);
                                // Flagged and the file is there: nothing to change, so notify
                                // stays as it was.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && Radio71307.cachedFileExists(Radio71307.this, cacheItem.fileName)) {
                                        continue;
                                    }
                                    Radio71307.this.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Entries neither flagged nor DOWNLOADED need no
                                    // reconciliation.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && Radio71307.cachedFileExists(Radio71307.this, cacheItem.fileName)) {
                                        Radio71307.this.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        Radio71307.this.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                notify = true;
                            }
                        }
                    }
                }
            } else if (Radio71307.this.playlist != null) {
                AudioCacheService service = Radio71307.this.audioCacheService;
            }
            // Returned boxed as Boolean; onPostExecute unboxes it.
            return notify;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; redraws the list only when something
         * changed, the task was not cancelled and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // changed is unboxed here, so doInBackground must return a non-null Boolean.
            if (!isCancelled() && changed && Radio71307.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Radio71307.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
