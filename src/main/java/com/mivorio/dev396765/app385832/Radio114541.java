/*
 * Drives a screen that lists radio tracks in a RecyclerView and controls a bound AudioService
 * through start intents, then mirrors the service's local broadcasts in the play and pause
 * buttons, title text, seek bar and elapsed time. onCreate either builds the playlist from
 * resource arrays or asks the Radio114541_PlaylistManager service to load or expand it, and the
 * answer comes back as a broadcast. onStart binds the service and registers three local receivers,
 * and onStop saves, unbinds and unregisters, so each onStart pairs with one onStop. When the
 * service connects, the activity's playlist and the service's are reconciled so both share one
 * instance where they match. A per-track context menu opens a track info dialog filled by async
 * fetch tasks, sets ringtones after permission prompts, shares text and drives the audio cache,
 * while shuffle and repeat choices are kept in shared preferences.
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

import java.io.File;
import java.io.IOException;

public class Radio114541 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the fixed theme name "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last vibrant colour from onToolbarSwatchReady, painted as the background of the controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved in instance state and compared against the no_track string to decide whether a stop
     * clears the title.
     */
    private String statusText;

    // Audio service attached, and binding requested
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Taken from the binder in audioConnection; null until the first connection and again after
     * onDestroy, so nearly every use checks for null or goes through isPlayingThisPlaylist, which
     * does.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered with localBroadcastManager; onStart
     * registers only when null and onStop unregisters and nulls it, which keeps registration to
     * once per start.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set only by the callbacks of cacheConnection; the context menu cache actions fall back to
     * starting AudioCacheService with an intent while audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Same register-once pattern as audioReceiver: created and registered in onStart, unregistered
     * and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A running cache reconciliation; onStop cancels it, which also ends its per-item loop early
     * because the loop checks isCancelled.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; captured in onSaveInstanceState, restored by a posted
     * scrollTo when the description is shown, and reset to 0 whenever new track info arrives.
     */
    int trackInfoScrollY;
    /**
     * The track info dialog content; showTrackInfo fills these, onPrepareDialog copies them into
     * the views, and they are saved and restored so a dialog that was open survives recreation
     * with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; saved as the
     * "GettingTrackInfo" parcelable, and when it comes back onCreate loads the saved playlist with
     * a maximum age of 0 instead of one day.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Fetch task behind the progress dialog; cancelled when that dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last source whose fetch came back as the shared empty StreamInfo; a live stream
     * with this uri skips the fetch and shows empty info, and isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;

    /**
     * Chooses between the manager path (load, expand, save) and building the playlist directly
     * from resources; it also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the adapter exists and the service is connected;
     * onCreate sets it false and both auto-play paths clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu acts on it and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists, and without it onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be showing; set by showTrackInfo and cleared by the
     * dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView; it is replaced by the service's instance when both are
     * the same playlist, and by the manager's playlist after a load or expand broadcast.
     */
    private Playlist playlist;

    private TrackInfoTask trackInfoLoader;

    /**
     * Read from PodcastPreferences on every onStart; the intents built here carry the fixed player
     * type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These view references may be null; onStop nulls seekBar and trackTitleView, and the helpers
     * look views up again on demand.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and it is used to pick the app
     * name for share text.
     */
    int themeId = -1;

    /**
     * Together with pendingTrackIndex this carries a ringtone request (1 ringtone, 2 notification,
     * 3 alarm) and its track position across permission dialogs and the system settings screen; -1
     * means nothing pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * one on screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * These flags decide which context menu entries are added and which of their actions run; the
     * three sound flags start false and the two share flags true, and nothing in this class
     * changes them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    /**
     * Builds "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * ARGB with alpha 0xDF (223 of 255) over white; applyToolbarTheme replaces both values from
     * the theme or the palette swatch.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Builds share text from one track, with the result wrapped in the listening_to string.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
     * item then gets a space and its uri appended. An item with no title falls back to its uri
     * alone, and a null item or one with neither title nor uri gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist, hasAlbum, hasYear;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // The bracket is added only when at least one of artist, album or year is
                // non-empty, and the parts present keep that order, separated by ", "; for example
                // album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // The title is non-empty on this path, so the separating space is always added
                // before the uri.
                if (item.isRemote()) {
                    nowPlaying += nowPlaying.length() > 0 ? " " : "";
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // URL
                nowPlaying = item.uri;
            }
        }

        // The text is wrapped in the listening_to string; an empty text comes back empty.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114541_activity_title) ;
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
        // Class names of the possible parent screens come from the activity_000_classes string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String theme = "material";
        return parentChecker.isReachable(this, theme);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the result of the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a ringtone request is still
     * pending, the request continues in setRingtoneWithPermission, which then checks the storage
     * permission; otherwise the pending request is dropped. Every request code is also passed to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Default behaviour (close the activity)
        super.onBackPressed();
    }

    /**
     * Routes clicks from the control bar. Play, pause and stop act only while the service is
     * connected. Previous and next go to the service when it holds this playlist; otherwise they
     * only move the local playlist cursor and redraw the list. The shuffle indicator toggles
     * between the two shuffle modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // The playlist is handed over before the start intent, so the service plays from this
            // list even if it held another one.
            if (audioService != null) {
                // Ensure the service has this playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Action and target class come from the bound service, so the intent reaches the
                // running service instance; with no playlist the track index sent is 0.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114541");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingThisPlaylist is true only with a non-null audioService, which makes the
            // getPreviousAction call below safe.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    // Redrawing the whole list lets the rows show the moved current index.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap then turns on
            // ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Order matters here: the controls are inflated before the buttons are looked up, the
     * RecyclerView exists before any playlist reaches updateAdapter, and saved state is restored
     * before the playlist path is chosen, because showingTrackInfo and pendingTrackInfoItem change
     * the maximum age of the playlist load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114541_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get references to the buttons so we can adjust visibility as required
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its own size, so it skips
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean hadGettingTrackInfoDialog = false;

        // Each key read here is written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hadGettingTrackInfoDialog = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is put back at once instead of waiting for the service to
                // broadcast it again.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so a rotation does not
            // replay the track; -1 means no auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the manager is already loading, its broadcast will deliver the playlist, so only
        // the expandable flag and the refresh progress are set up on that path.
        if (!Radio114541_PlaylistManager.isLoading(this)) {
            // Check if the playlist is expandable or non-expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114541_track_types, R.array.Radio114541_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long ageMilliseconds;
                if (showingTrackInfo || hadGettingTrackInfoDialog) {
                    // Track info is being shown - accept the saved playlist whatever its age
                    ageMilliseconds = 0;
                } else {
                    // DAY_IN_MILLIS is 86,400,000 ms and is passed to the manager as the maximum
                    // age of the saved playlist.
                    ageMilliseconds = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(ageMilliseconds);
            } else {
                // Non-expandable playlist - just create it now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is used when refreshPlaylist seeds the manager.
                builder.name = "Radio114541/radio_playlist_96";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio114541_track_files, R.array.Radio114541_track_titles, R.array.Radio114541_track_descriptions, R.array.Radio114541_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // Creates or updates the adapter and may auto-play, which needs the service to be
                // connected.
                updateAdapter();
            }
        } else {
            // If no instance state we need to determine the playlist type
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114541_track_types, R.array.Radio114541_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The playlist is already loading or expanding, so only the refresh menu item needs updating
            if (Radio114541_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only records startProgressWhenReady, which
                // onCreateOptionsMenu acts on later.
                showRefreshMenu();
            }
        }

        // So we can control the volume with the hardware keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads!
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the icon colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs once; their content is supplied by onPrepareDialog on each
     * showDialog. The track info dialog wraps the inflated audio_track_info view, and both its OK
     * button and cancel clear showingTrackInfo so it is not reopened after recreation. The
     * progress dialog's cancel stops the fetch and removes the dialog, so the next showDialog
     * creates a fresh one and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = (inflater.inflate(R.layout.audio_track_info, null));

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing, not just dismissing, makes the next showDialog call
                            // onCreateDialog again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dlg;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed) {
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

        // Without a refresh action the item is removed; otherwise it is kept, and a progress
        // request that arrived earlier is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each entry's item id is the track position, which onContextItemSelected reads back, and the
     * group id names the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. An invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on devices that report telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancelling the fetch keeps its listener from showing a dialog on a destroyed activity; the
     * service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114541");
    }

    /**
     * Handles the options menu. Share text comes from the service when it has a track, else from
     * the local playlist's current item, else names the app. Refresh saves the list position and
     * starts an expand. The shuffle entries leave handled false, so super also receives those
     * items; the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Build string based on track info
                    String newNowPlaying = audioService.getNowPlayingText();
                    if (newNowPlaying != null && newNowPlaying.length() > 0) {
                        // The service's no_track placeholder is not used as share text.
                        if (!newNowPlaying.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, newNowPlaying);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote track's uri is appended so the shared text points to the source.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    // Final fallback, for example when nothing has been chosen yet: the
                    // listening_to string with the app name.
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                String text = nowPlaying;

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // Stores the scroll position so updateAdapter can scroll back to it after the
                // expanded playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114541");

                Analytics.trackEvent("Radio", "Refresh", null);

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

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores scroll position, playback state and current track in the activity's private
        // preferences each time the screen loses focus.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs just before they show. For track info, each section (artist,
     * album, year, stream status, description) shows its heading, rule and text only when its
     * value is non-empty, and a missing title shows track_has_no_title. For the progress dialog it
     * starts the matching fetch task; its listener hands the result to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }

                    // The same show-or-hide pattern repeats below for album, year, stream status
                    // and description.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scHeadingLine != null) {
                            scHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scHeadingLine != null) {
                            scHeadingLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descHeadingLine != null) {
                            descHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling at once would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descHeadingLine != null) {
                            descHeadingLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Picks the fetch for the item: ShoutcastInfoTask for live streams unless the uri
                // equals lastBadHtml, AssetInfoTask for bundled assets and StreamInfoTask for
                // everything else.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // Fetch the latest track info
                            pendingTrackInfoItem = item;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    // Identity comparison: an empty result is expected to be the
                                    // shared StreamInfo.empty() instance. The uri is kept so the
                                    // same source is not fetched again, even after recreation.
                                    if (StreamInfo.empty() == streamInfo) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, streamInfo);
                                }
                            };

                            // The task is stored so a cancel of the progress dialog or onDestroy
                            // can stop it.
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Show with an empty stream info
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Fetch the latest track info
                        pendingTrackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                // A fetch that returns the shared empty instance records the uri,
                                // so later requests for that live stream skip fetching.
                                if (StreamInfo.empty() == streamInfo) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                                final AssetFileDescriptor afd =
                                        getAssets().openFd(path);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;

                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask mediaTask = new StreamInfoTask(listener);
                            trackInfoTask = mediaTask;
                            mediaTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Reached when showDialog is called with no item recorded, such as a recreated
                    // progress dialog whose item was not saved; the dialog is removed and an
                    // analytics event notes the error.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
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
     * Request codes 1 to 3 come from setRingtoneWithPermission and match ringtone, notification
     * and alarm; a grant applies the sound to the saved track position. Whatever the result or
     * code, the pending request is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

        // Only playlists handled by the manager are refreshed on return: an EXPANDED status starts
        // a new expand, a SAVED status reloads a saved copy up to one day old, and other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio114541_PlaylistManager.getStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while its fetch is pending; onCreate treats its presence as an
        // open progress dialog.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is written.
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
     * Reads the player type, then binds the audio service once per start using serviceBound and
     * bindRequested, registers the audio, ringtone and playlist receivers on the local broadcast
     * manager, and finally syncs the UI, which does nothing until the service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Start and bind to service
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; binding alone does not deliver the
            // START action or the player type extra to the service's onStartCommand.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio state changes
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Local broadcasts reach only receivers in this process, which is where AudioService
            // sends them.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist changes
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is still loading or
        // expanding.
        if (playlistExpandable && !Radio114541_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind after a completed or a still pending connection. bindRequested is cleared here so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregistering and nulling each receiver lets the next onStart register it again.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink and the progress updates restart when the service connects again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling the title view makes syncPlayerUi set the title again once the service
        // reconnects, because it only writes the title when this reference is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so no stale progress request carries over.
        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user presses HOME or switches away from the current activity
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantColorDrawSub) {
        // -1 means the palette produced no colour, so the controls keep their current background.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        // The sub colour becomes the icon colour; -1 falls back to the toolbar theme.
        applyToolbarTheme(vibrantColorDrawSub);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's state in the controls, but only while the service holds this playlist.
     * STATE_CHANGED switches buttons, blinking and the progress display; POSITION_CHANGED updates
     * seek bar and time; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the message.
     * TRACK_CHANGED is registered yet changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we aren't playing this playlist we don't care about changes
            final boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String newStateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newStateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows while preparing, so the user can interrupt before
                        // playback starts.
                        updatePlayControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Only clear the title if it isn't 'no track'
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // syncPlayerUi restarts the once-per-second progress updates, which stop
                        // rescheduling while playback is paused or stopped.
                        syncPlayerUi();
                        updatePlayControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            // While paused the elapsed time blinks; the Preparing, Stopped and
                            // Playing cases stop the blink and make the time visible again.
                            blinkTimer.start();
                        }
                        break;
                }

                // Update the play/pause enabled state of the items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar may be gone after onStop, so only the time text is updated
                    // then.
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String displayPos = TimeFormatter.format(seekPos);
                    setTimeText(displayPos);
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    String displayPos = TimeFormatter.format(seekPos);
                    setTimeText(displayPos);
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text that arrives while
                // the service is stopped and the title shows anything but no_track becomes blank,
                // so a stop does not bring back an old track name.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Check status to ensure we don't show "no track" after a stop
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat reset to OFF and the saved shuffle mode, hand it to the service and rebind the
     * adapter; LOADED also saves it and resyncs the UI. NOT_LOADED starts an expand from
     * resources, EXPANDED and an ERROR_EXPANDING status stop the refresh progress, and an unknown
     * status name makes valueOf throw.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced: true when the service has no
                // playlist or holds the same one as the old local list, so the new list is pushed
                // to the service only in those cases.
                boolean newListSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = RepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio114541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistIntoService(playlist);
                    updateAdapter();

                    savePlaylist();

                    // newListSame is true only with a non-null audioService, so this call cannot
                    // hit a null service.
                    if (newListSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A paused service has its time blinking again after the UI resync.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding from resources,
                // which also shows the refresh progress.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newListSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = RepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio114541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistIntoService(playlist);
                    updateAdapter();

                    if (newListSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            } else if ("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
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
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper; dialog removal and showTrackInfo's work run through it.
     */
    private final Handler handler = new Handler();

    /**
     * Runs once per second while the service is playing: reads the position, updates seek bar and
     * time text, and reposts itself on whichever of the two views exists. A position of -1 shows
     * "0:00". When playback is no longer playing the chain stops, and syncPlayerUi starts it
     * again; onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        String displayPos = TimeFormatter.format(position);
                        setTimeText(displayPos);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        String displayPos = TimeFormatter.format(position);
                        setTimeText(displayPos);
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

    /**
     * Each tick flips the elapsed time between visible and invisible; it runs while paused and is
     * stopped, with the time made visible, in the other states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;

    // Rotation at onCreate() time
    private int displayRotation = -1;

    /**
     * Bridges the binding to the UI. On connect it stores the service, marks it bound, syncs the
     * controls and restarts blinking if paused. Then it reconciles playlists: a non-empty service
     * playlist that is the same as the local one replaces it, so both share one instance and its
     * current index; a null or empty service playlist receives the local one; a different
     * non-empty one is left alone. Pending auto-play runs last, with the intent's track taking
     * precedence over playing the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through serviceRef; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            syncPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter switches to the service's instance so rows reflect the
                        // service's current index and playback state.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Example: launched with AutoPlayTrack 2 on a fresh start, track 2 plays once here
                // and the field drops back to -1, so later reconnections do not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }

                if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; bindRequested stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service is given the shared cache file name and asked to
            // merge and delete the activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio114541_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * From API 23 the app needs permission to change system settings, checked here with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE means the
     * device cannot take calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        else {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The item id is the track position set by onCreateTrackContextMenu and the group id is the
     * action. Groups 1 to 3 set ringtone, notification or alarm sound, after asking for the system
     * write-settings permission when it is lacking. The handled groups return true even when a
     * flag or null check stopped the action; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    // showDialog leads to onPrepareDialog, which starts the fetch for the recorded
                    // item.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only remote items that are not live streams can be cached. A play intent is wrapped
            // in a PendingIntent that the cache side fires when the download completes; it carries
            // the track index, the player type, the playlist id, the manager prefix, the title and
            // a pending load intent for the saved playlist file. Each PendingIntent takes a new
            // request code from RequestCodes, so they stay distinct from others with the same
            // action and component.
            case 11:
                // Cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114541_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio114541_PlaylistManager.createLoadIntent(this, "Radio114541_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A connected cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts AudioCacheService with the same pending play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114541");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Download without auto-play, through the bound cache service when
                        // connected and a DOWNLOAD intent otherwise.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Online view or play
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114541");
                break;

            case 16:
                // Pause and stop act only on the track the service is playing from this same
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Radio114541.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Radio114541.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Resets a track's stored progress to 0: the current track of the service's playlist
            // is stopped first, and the list is redrawn only when a reset was made.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateUi = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        updateUi = true;
                    }

                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Delete runs through the bound cache service when connected, otherwise
                        // through a DELETE intent.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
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

    /**
     * Records the request and, if storage writing is allowed, applies the sound at once and clears
     * the record. Otherwise it asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog first
     * when Android advises one; the answer arrives in onRequestPermissionsResult under the same
     * code 1 to 3, which reads pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;

        pendingTrackIndex = position;

        // Write permission is requested at runtime since API 23
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio114541.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long ageMilliseconds) {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.action.LOAD", null,
                this, Radio114541_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114541_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Records the request, then asks the user; OK opens the system write-settings screen for this
     * package with request code 50, whose result onActivityResult handles, while Cancel or
     * dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private void showToast(String message) {
        // Empty and null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;

                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the pending fetch at once, then posts the rest so it runs on the handler's looper
     * after the calling callback returns: the progress dialog is removed, the dialog fields are
     * filled and the track info dialog is shown. Non-empty stream info puts the stream's song
     * title under the item title after two line separators and builds a five-line stream block
     * (status, current and unique listeners, peak, maximum, bitrate); otherwise only the item
     * title is used.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clear pending track info
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online, zero as offline.
                        String serverStatus = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcast = serverStatus + newLine
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for every track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    // Evaluated after the listener has recorded an empty result, so an empty fetch
                    // logs "Invalid 7.html" because lastBadHtml now equals the uri.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // A null url counts as already bad, so a live stream with no uri shows empty info without
        // a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Chooses icon and text colours, then tints the play, pause and stop images with SRC_IN and
     * sets the title and time text colours to the icon colour. With iconColor -1 the primary
     * colour of the toolbar theme is used, and if no toolbar theme is set the previous icon colour
     * stays.
     */
    private void applyToolbarTheme(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }
        toolbarTextColor = toolbarIconColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The text colour is taken from the theme's secondary colour, given the icon colour;
            // without a toolbar theme it equals the icon colour.
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarIconColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the track to SetRingtoneService only when external storage is mounted, a playlist
     * exists, the position is valid and the item is not a live stream. Telephony is required only
     * for TYPE_RINGTONE, so notification and alarm sounds still work without it. Each failure
     * shows a toast naming the reason.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams can't be used as ringtones
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this,
                                    SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String time) {
        // The time view is looked up lazily because onCreate does not fetch it and the controls
        // come from a ViewStub.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor first, even when no service is bound yet. Playing needs both an
     * adapter item at the position and a connected service: the playlist is handed over, a play
     * intent with the index is sent, and trackTitleView is nulled so the following sync writes the
     * new title. If the binding has been lost, the same intent is used to bind again and the UI
     * sync waits for the connection.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Ensure the service has this playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Start the audio service (even if already running)
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null;

            // Ensure the service is bound
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlayerUi();
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view check, so the title survives onSaveInstanceState even while the
        // view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resource;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resource);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name and modes, then asks it
     * to expand the track resource arrays and save the result to the playlist file. The refresh
     * progress shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void refreshPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio114541_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio114541/radio_playlist_96";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio114541_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114541_track_files);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114541_track_titles);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114541_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114541_track_types);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114541_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshMenu();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service finds it when the intent arrives.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.Radio114541.PlaylistManager.action.SAVE", null,
                this, Radio114541_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio114541_playlist.json");

        Radio114541_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    // Keeps the service's playlist position when it is replaced by an equivalent playlist
    private void syncPlaylistIntoService(Playlist newPlaylist) {
        // Copies the service's playback state into the new playlist and hands it to the service.
        // When the service's list does not match the local one but is the same playlist as the new
        // one, the current index is carried over. When it is neither, the service is left as it
        // is. Example: the service plays item X at index 4; the new list holds X at index 6, so
        // index 6 becomes current there.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing; otherwise the item is searched in the new list, first as
                    // an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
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

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Applies the shuffle mode to both the local and the service playlist and stores its name so
     * getPlaylistMode returns it later; commit writes synchronously before the toast shows.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies the repeat mode to the service and the local playlist and stores its name in the
     * same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dlg = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dlg.show();
    }

    /**
     * A fixed private preferences file that holds the shuffle and repeat choices.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences playerPreferences = getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
        return playerPreferences;
    }

    /**
     * A stored mode wins; without one, the local playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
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
     * Playlists adopted from the manager always start with repeat off.
     */
    private static Playlist.RepeatMode RepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Track position requested by the launching intent; -1 means none, and it is reset after its
     * one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on first use, with this activity as both click and context menu
     * listener, or swaps in the current playlist, then restores the scroll position. A pending
     * auto-play runs only when the service is stopped or paused on a different playlist, so a
     * track that is playing, or paused on this list, is not interrupted; the request is cleared
     * either way.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114541);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; a missing index scrolls to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, and when
     * there is a playlist also its playback state name and current index, all in one commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save our position and the player state for the current track
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        String playerStateName = playlist.playbackState.name();
                        editor.putString("playerState", playerStateName);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return  audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. Then it writes the title only when
     * trackTitleView is null, shows the position or "0:00", restarts the progress chain while
     * playing and sets the buttons to the playing state.
     */
    private void syncPlayerUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int rawPosition = audioService.getPosition();
                    String displayPosition = rawPosition != -1 ? TimeFormatter.format(rawPosition) : "0:00";
                    setTimeText(displayPosition);

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing first leaves a single chain; without it each sync would add
                            // another once-per-second loop.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                updatePlayControls(isPlaying);
            }
        }
    }

    private void updatePlayControls(boolean isPlaying) {
        // The pause button shows only while playing this playlist; in every other case play shows,
        // and the stop button is never changed here.
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record in the background: downloaded flags are checked
     * against files on storage, queued downloads are requested again while connected, and stale
     * PLAYING or STREAMING marks become STOPPED. With the audio service present it also marks the
     * track being played as STREAMING, PLAYING or PAUSED. The boolean result says whether anything
     * changed, and onPostExecute redraws the list only then; cancellation ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114541 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean checkFiles = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isConnected();

                // If this playlist is playing, manage the status of the item being played
                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in, so no row counts
                    // as active.
                    AudioItem cacheServiceItem = isPlayingThisList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) continue;

                        String requestId = audioItem.uri;

                        boolean cacheItemActive = isPlayingThisList &&
                                audioItem.isSameAs(cacheServiceItem);

                        if (activity.audioCacheService.isDownloaded(requestId)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(requestId);

                            if (item.downloaded) {
                                // Downloaded file must still exist
                                boolean exists = (checkFiles && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(item.fileName))).exists());
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(requestId, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = (checkFiles && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(item.fileName))).exists());
                                if (exists) {
                                    activity.audioCacheService.setDownloaded(requestId, true);
                                } else {
                                    activity.audioCacheService.setStatus(requestId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState currentCacheState = item.state;

                            // Queued items are requested again only while the network is
                            // connected, and only for remote items that are not live streams.
                            if (downloadAllowed && currentCacheState == CacheItem.CacheState.QUEUED) {
                                // Re-enqueue the item
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            // An item in PLAYING or STREAMING state that isn't the one playing is set to STOPPED
                            else if ((currentCacheState == CacheItem.CacheState.PLAYING ||
                                    currentCacheState == CacheItem.CacheState.STREAMING) && !cacheItemActive) {
                                activity.audioCacheService.setStatus(requestId, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Update the playback state of the item being played
                        if (cacheItemActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(requestId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(requestId, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(requestId, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) continue;

                        String requestId = audioItem.uri;

                        if (activity.audioCacheService.isDownloaded(requestId)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(requestId);

                            if (item.downloaded) {
                                boolean exists = (checkFiles && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(item.fileName))).exists());
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(requestId, false);
                                } else {
                                    // A downloaded item whose file is still present needs no
                                    // change, so it skips the changed flag.
                                    continue;
                                }
                                changed = true;
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = (checkFiles && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(item.fileName))).exists());
                                if (exists) {
                                    activity.audioCacheService.setDownloaded(requestId, true);
                                } else {
                                    activity.audioCacheService.setStatus(requestId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast and unboxing hold.
            Boolean status = (Boolean)result;

            if (!isCancelled() && status && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
