/*
 * Runs a screen that lists one radio playlist and plays it through a bound AudioService. Control
 * clicks, list taps and menu choices become start-service intents to AudioService,
 * AudioCacheService, SetRingtoneService or Radio71318_PlaylistManager, and the results come back
 * as local broadcasts that the inner receivers turn into UI updates. The playlist is either built
 * directly from resource arrays or, when it is expandable, loaded, expanded and saved through the
 * playlist manager, which hands playlists over through its static current-playlist slot. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so most UI work only takes effect between those two calls. Track info dialogs, ringtone
 * permission prompts and list scroll position are kept across recreation through instance state
 * and preferences.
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

public class Radio71318 extends MivorioActivity implements TrackListAdapter.TrackClickListener, View.OnClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate; every receiver registration in onStart and removal in onStop goes
     * through it, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean sDefaultEnabled = true;

    /**
     * Both are created in onCreate; layoutManager is also what saveListScroll and
     * restoreListScroll read and move.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list; null until it is built from resources or delivered by the
     * playlist manager, and replaced by the service's own instance when onServiceConnected finds
     * the two are the same playlist.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView timeCurrentText;
    private ImageButton stopButton;
    private TextView trackTitleText;

    /**
     * Carry the context menu group (1 ringtone, 2 notification, 3 alarm) and the track index
     * across permission dialogs and results; -1 in either means nothing is pending, and each
     * outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private SeekBar seekBar;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Set from the binder's serviceRef when the connection arrives and cleared in onDestroy;
     * nearly every use is null-checked because clicks and broadcasts can arrive before binding
     * completes.
     */
    private AudioService audioService;
    /**
     * Set only through cacheConnection; while it is null, download and delete requests are sent as
     * start-service intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private AudioCacheSyncTask cacheSyncTask;
    private TrackInfoTask cacheObserver;
    /**
     * The refresh menu entry, held only while the options menu keeps it; null means the progress
     * indicator cannot be shown yet, so showRefreshAction records the request in progressRunning
     * instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * A single Toast reused by showToast, so a new message replaces the text on screen rather than
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tint colours for the playback controls; they keep this default until applyThemeColors
     * derives them from the toolbar theme or a heading colour.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * bindPending is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart checks both to avoid binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Set and cleared only by cacheConnection callbacks.
     */
    private boolean cacheBound;
    /**
     * True when the playlist is managed by Radio71318_PlaylistManager (loaded, expanded and saved
     * to a file) instead of being built once from resources; restored from instance state.
     */
    private boolean playlistExpandable;
    /**
     * Feature switches for the track context menu; each both adds its menu entry and is rechecked
     * when that entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options menu pins the share entry as an action or removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onCreate starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * Remembers that refresh progress should be shown once the menu item exists; saved under the
     * StartProgressWhenActionReady key so the request survives recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh entry; it is set for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * Each receiver is non-null only while registered, that is from onStart until onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 until onCreate reads it from AppUtils; share text uses it to get the app name when no
     * track text exists.
     */
    int themeId = -1;

    /**
     * Mirrors the text last put into the track title view so it can be saved in instance state and
     * re-applied in onCreate.
     */
    private String statusText;

    /**
     * trackInfoTask is the fetch behind progress dialog 3, pendingTrackItem is the item being
     * looked up, and showingTrackInfo tells whether info dialog 2 is open; all three survive
     * recreation through instance state, except the task itself.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;

    /**
     * Values shown by info dialog 2, filled by showTrackInfo and written to and read from instance
     * state so the dialog reopens with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Uri of the last live stream whose shoutcast lookup came back empty; isNewHtml compares
     * against it so the same stream is not looked up again.
     */
    volatile String lastBadHtml;

    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
     * to fill fields and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Toggled on each blinkTask tick to alternate the time text between visible and invisible.
     */
    private boolean timeTextVisible = false;
    /**
     * Created on the thread that constructs the activity; used to post dialog removal and dialog
     * display so they run after the current dialog callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Track index requested by the launching intent under AutoPlayTrack; it is played once both
     * playlist and service are ready and then reset to -1 so it fires only once.
     */
    private int autoPlayIndex = -1;
    /**
     * Last palette swatch colour applied to the music controls background.
     */
    private int toolbarSwatchColor;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text as "title (artist, album, year) url", leaving out empty parts. For
     * example, title "Song" with year "1999" only gives "Song (1999)". With no title the url alone
     * is used, and a null item gives an empty text. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album and year is
                // non-empty; for example artist "A", no album and year "1999" give "Song (A,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items also carry their uri after a space, so a remote "Song (1999)"
                // becomes "Song (1999) " followed by the uri.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With an empty or null title the text falls back to the uri, or to an empty
                // string when the uri is also empty.
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the class names read from the activity_000_classes array to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71318_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the playlist is the same as
        // the one the service holds; playback UI updates and audio broadcasts are ignored
        // otherwise.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so the check passes; from
        // API 23 on it depends on Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only a phone type of
        // PHONE_TYPE_NONE reports no telephony, which hides the ringtone menu entry and blocks
        // setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Setting a sound needs external storage in the MEDIA_MOUNTED state; read-only or absent
        // storage fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String analyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error messages; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int type;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(type);
    }

    private void expandPlaylist() {
        // Playlist manager intent whose action asks for expansion of the resource-defined
        // playlist.
        Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71318_PlaylistManager.class);

        // A bare playlist with the fixed id, shuffle mode from preferences and repeat off is
        // published through the manager's static slot before the service starts, so the manager
        // has it when the intent is handled.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio71318/radio_playlist_65";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71318_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets the resource ids of the track arrays, the file to save to and a flag to
        // save after expanding; its outcome arrives as PLAYLIST_EXPANDED or ERROR on
        // playlistReceiver.
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71318_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71318_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71318_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71318_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71318_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Progress stays visible until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // hides it.
        showRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index, such as RecyclerView's -1 for no position, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71318");
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands this playlist to the service and starts from its current index, or index 0
        // when there is no playlist; player type 3 is set both on the service field and in the
        // intent extra.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playIndex);
                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                String eventName = analyticsEventName();
                getActivityTitleForAnalytics();
                String category = "Radio";
                String activityTitle = "Radio71318";
                Analytics.trackEvent(category, "Play", activityTitle);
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
            // When the service is on this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the list is redrawn so the
            // highlight follows, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same split as previous: the service skips when it owns this playlist, otherwise the
            // local index advances in MANUAL mode and only the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // with a toast naming the new state.
            Playlist.ShuffleMode currentMode = getPlaylistMode();

            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // mode is read as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        // Track info (group 6) is offered only when an item exists at the index; otherwise a
        // generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, whereas notification and alarm entries
        // depend on their flag only.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 marks an item not built
        // by the track menu and goes to the base class.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // Groups 1 to 3 first need permission to write system settings; without it the
                // system settings screen is requested and onActivityResult resumes with
                // requestRingtoneAccess once the grant is present.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(1, index);
                    } else {
                        requestWriteSettingsAccess(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(2, index);
                    } else {
                        requestWriteSettingsAccess(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(3, index);
                    } else {
                        requestWriteSettingsAccess(3, index);
                    }
                }
                break;
            case 4:
                // Shares describeTrack text for the chosen item, or "listening to" plus the app
                // name when that text is empty; missing playlist or item only shows an error
                // toast.
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            String trackInfo = describeTrack(playlistItem);

                            if (trackInfo.length() == 0) {
                                String stationName = AppUtils.getAppName(this, themeId);

                                trackInfo = getString(R.string.listening_to, stationName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the info
            // fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null) {
                        pendingTrackItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a non-live downloadable track and plays it when the download ends: a PLAY
            // PendingIntent carries index, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the saved playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play and load intents are kept as separate PendingIntents rather than
                        // matched to one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String name = playlistItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71318_PlaylistManager.getIntentActionPrefix());

                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", name);
                        }

                        Intent loadIntent = Radio71318_PlaylistManager.getLoadIntent(this, "Radio71318_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay data is sent as a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71318");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    // Plain download without autoplay, for the same non-live downloadable items.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(playlistItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel is sent only through a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71318");
                break;
            case 16:
                // Pause is sent only when the service is on this playlist and the chosen index is
                // its current track; auto-start is turned off first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                // Resets stored playback progress to 0 for the track; if that track is the one
                // playing it is stopped first, and the list is redrawn only when progress was
                // actually reset.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file directly through a bound cache service, or through a
                // DELETE intent when the service is not bound.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(playlistItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every handled group reports the item as
                // consumed.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar, controls and list must be set up before state is restored, because
        // restoring status text writes into the track title view.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71318_activity_title);
        // The stub is replaced by the radio controls layout; NO_ID keeps the inflated root's own
        // id, and a failed inflation hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not yet cached, and all three share this activity as
        // click listener.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean editorReopened;

        // editorReopened becomes true when the info dialog was open or a lookup was pending, which
        // later changes how old a saved playlist may be.
        if (savedInstanceState != null) {
            editorReopened = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = editorReopened;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                editorReopened = true;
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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            editorReopened = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreation after rotation does
            // not restart a track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, while a
        // plain one is built from resource arrays and shown at once.
        if (!Radio71318_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71318_track_types, R.array.Radio71318_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // Saved playlists up to 24 hours old are accepted normally; with a track info
                // dialog open or pending the max age passed is 0.
                long interval = !showingTrackInfo && !editorReopened ? DateUtils.DAY_IN_MILLIS  /* 24 hours */ : 0L;

                loadPlaylistFromService(interval);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio71318/radio_playlist_65";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio71318_track_files, R.array.Radio71318_track_titles, R.array.Radio71318_track_descriptions, R.array.Radio71318_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy its result will arrive by broadcast; only a fresh start
            // recomputes expandability, since recreation already restored it, and progress is
            // shown if expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71318_track_types, R.array.Radio71318_track_files);

                needsRefresh = playlistExpandable;
            }
            if (Radio71318_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        int initialColor = -1;

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(initialColor);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // Both OK and cancel clear showingTrackInfo so the dialog is not
                               // reopened after recreation.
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and drops the cached
                        // dialog instance, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Info is filled only while showingTrackInfo is set and the view exists; each optional
            // field below shows its heading, divider and text only when non-empty.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                String titleText = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;

                titleView.setText(titleText);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutCastText != null) {
                    shoutCastText.setText(trackInfoShoutcast);
                    shoutCastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutCastText != null) shoutCastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Scrolling is posted so it runs after layout, restoring the offset saved
                        // in onSaveInstanceState; a fresh dialog gets 0 from showTrackInfo.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch; the item is read from pendingTrackItem, which
            // the context menu or restored state set.
            final AudioItem trackToShow = pendingTrackItem;

            if (trackToShow == null) {
                // With no item the dialog is removed by a posted call, after preparation returns,
                // and the failure is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            } else if (trackToShow.type.isLiveStream()) {
                // A stream whose uri equals lastBadHtml skips the network and shows the dialog
                // with empty info at once; other streams are looked up with ShoutcastInfoTask.
                if (!isNewHtml(trackToShow.uri)) {
                    showTrackInfo(trackToShow, StreamInfo.empty());
                } else {
                    pendingTrackItem = trackToShow;
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            // An empty lookup result records the uri in lastBadHtml so the next
                            // request for it skips the lookup.
                            if (streamInfo == StreamInfo.empty()) {
                                lastBadHtml = trackToShow.uri;
                            }
                            showTrackInfo(trackToShow, streamInfo);
                        }
                    });

                    trackInfoTask = task;
                    task.execute(trackToShow.uri);
                }
            } else {
                pendingTrackItem = trackToShow;
                // For non-live items this listener shows the dialog with empty stream info
                // whatever the task reports, so only the item's own title and description appear.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        showTrackInfo(trackToShow, StreamInfo.empty());
                    }
                };

                if (trackToShow.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String assetFile = trackToShow.uri;
                        // Asset paths are prefixed with the playlist folder when it is non-empty;
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            assetFile = folder + "/" + assetFile;
                        }

                        task.execute(getAssets().openFd(assetFile));
                    } catch (IOException ioe) {
                        // If the asset cannot be opened the fetch state is cleared and the dialog
                        // is still shown, with empty info, from a posted call.
                        ioe.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackToShow, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Items that are neither live nor assets are read by StreamInfoTask from their
                    // uri.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(trackToShow.uri);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 match the context menu groups and map to ringtone, notification and
        // alarm; the sound is set only when the first result is a grant.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // OK and cancel share one listener, which tells them apart by the button id.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();

        dialog.show();
    }

    private void requestRingtoneAccess(final int requestCode, final int itemIndex) {
        // Pending values are stored first so the rationale dialog and onRequestPermissionsResult
        // can find them later.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // With storage write access already granted the sound is set at once and pending values
        // cleared; otherwise the user sees a rationale first when the system asks for one, or the
        // request is made directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request reuses pendingRequestCode so
                                // onRequestPermissionsResult maps it back to the sound type.
                                ActivityCompat.requestPermissions(Radio71318.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            );
        } else {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
    }

    private void requestWriteSettingsAccess(final int requestCode, final int itemIndex) {
        // Explains the need, then opens the system write-settings screen for this package; request
        // code 50 brings the answer to onActivityResult, and declining or cancelling clears the
        // pending values.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            requestIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                            startActivityForResult(requestIntent, 50 /* REQUEST_WRITE_SETTINGS */);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is pinned as an action with its icon when shareActionVisible is set and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only when needsRefresh is set; if progress was requested before the menu
        // existed, it is applied now that refreshMenuItem is available.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and the blink timer stopped before the base class tears
        // down, so no callback touches a destroyed activity's dialogs or views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (blinkTask != null) {
            blinkTask.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set wasProcessed and return true; anything else, including the
        // shuffle entries, also reaches the base class.
        boolean wasProcessed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Scroll position is stored before expansion so the rebuilt list can return to it
                // in refreshPlaylistAdapter.
                saveListScroll();
                expandPlaylist();

                String eventName = analyticsEventName();
                getActivityTitleForAnalytics();
                String category = "Radio";
                String activityTitle = "Radio71318";
                Analytics.trackEvent(category, "Refresh", activityTitle);

                Analytics.trackEvent("Radio", "Refresh", null);
                wasProcessed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                wasProcessed = true;
                break;
            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no_track placeholder and adding the uri for remote items; otherwise from the
            // local current item; with nothing, "listening to" plus the app name.
            case R.id.share:
                {
                    String trackTitle = "";

                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlayingTitle = audioService.getNowPlayingText();
                        if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                            trackTitle = getString(R.string.listening_to, nowPlayingTitle);
                        }

                        AudioItem playlistItem = audioService.getCurrentItem();
                        if (playlistItem != null && playlistItem.isRemote()) {
                            if (trackTitle.length() > 0) trackTitle += " ";
                            trackTitle += playlistItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();

                        trackTitle = describeTrack(playlistItem);
                    }

                    if (trackTitle.length() == 0) {
                        String stationName = AppUtils.getAppName(this, themeId);

                        trackTitle = getString(R.string.listening_to, stationName);
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                    startActivity(intent);
                    wasProcessed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasProcessed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries count as handled only when a playlist exists; without one they pass
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasProcessed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasProcessed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasProcessed = true;
                }
                break;
        }

        if (wasProcessed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position, playback state and current index are stored on every pause so they are
        // available when the list is rebuilt.
        saveListScroll();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist refreshes ads and then re-expands after an earlier
        // expansion, or reloads a saved playlist up to 24 hours old; other statuses leave it as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71318_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromService(DateUtils.DAY_IN_MILLIS /* 24 hours */);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here match those read in onCreate; the info item is stored only when a
        // lookup is pending.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog scroll offset is captured only while the info dialog is showing and its
        // scroll view can be found.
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player mode is re-read each start so preference changes made elsewhere apply.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is requested only when neither bound nor pending; the START intent carries
        // player type 3, and the result arrives in audioConnection.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio state, now-playing text, position, track and error broadcasts go to audioReceiver,
        // which acts only for this playlist.
        if (audioReceiver == null) {
            IntentFilter filterCompat = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filterCompat.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterCompat.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filterCompat.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filterCompat.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filterCompat.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filterCompat);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filterCompat = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filterCompat.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filterCompat.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filterCompat);
            }
        }

        // Load, save, expand and error results from this screen's playlist manager go to
        // playlistReceiver.
        if (playlistReceiver == null) {
            IntentFilter filterCompat = new IntentFilter("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterCompat.addAction("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterCompat.addAction("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterCompat.addAction("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterCompat.addAction("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.ERROR");
            filterCompat.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filterCompat);
            }
        }

        // Has no effect until the service is connected and on this playlist; audioConnection calls
        // it again on connection.
        updatePlaybackUi();
    }

    private void loadPlaylistFromService(long allowedAgeInMillis) {
        // Asks the manager to load the saved playlist file if it is no older than the given age;
        // success arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.action.LOAD", null, this, Radio71318_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71318_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeInMillis);
        startService(expandIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.action.SAVE", null, this, Radio71318_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71318_playlist.json");

        // The playlist is published through the manager's static slot before SAVE starts, so the
        // manager writes the current instance.
        Radio71318_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio71318_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that is still pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressTicker may be posted on either the time text or the seek bar, so callbacks are
        // removed from both.
        if (timeCurrentText != null) {
            timeCurrentText.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }

        // Dropping the cached title view and seek bar makes later code look them up again; a null
        // title view also lets updatePlaybackUi refresh the title from the service.
        trackTitleText = null;

        seekBar = null;

        hideRefreshAction();
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preference file; scroll state uses the
        // activity's own preferences instead.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored mode name wins; without one the mode comes from the playlist, then the service,
        // and finally defaults to SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyThemeColors(int headingColor) {
        int color;

        // -1 takes the primary colour from the toolbar theme, keeping the previous value when no
        // theme is set; any other value is used as is.
        if (headingColor == -1) {
            int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResource));
                primaryColor = color;
            }
        } else {
            primaryColor = headingColor;
        }

        // The secondary colour starts equal to the primary and is derived from it through the
        // toolbar theme when one exists.
        secondaryColor = primaryColor;
        int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResource), primaryColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN and the title and time texts
        // recoloured, all with the primary colour.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView progress = (TextView)findViewById(R.id.time_current);
        if (progress != null) progress.setTextColor(primaryColor);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int headingColor) {
        // A swatch of -1 leaves the controls background unchanged, but the heading colour is still
        // applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(headingColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode is applied to both the local and the service playlist and persisted by name
        // with a synchronous commit.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A toast appears only for non-empty messages; menu choices pass null and change the mode
        // silently.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service, the local playlist and the stored preference all get the same repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused for every message.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // The view is looked up only the first time, or again after onStop cleared related
        // references.
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void saveListScroll() {
        int firstVisible;

        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0 so restoring scrolls to the
            // top.
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // Playback state and current index are stored next to the scroll position
                        // only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        int firstVisible;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Missing stored position defaults to 0.
            firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as click and context menu listener; later
        // calls only swap its playlist.
        if (adapter == null) {
            int listRowLayout = R.layout.audio_list_row_radio71318;
            adapter = new TrackListAdapter(this, this, this, playlist, listRowLayout);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();

            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Autoplay waits for both playlist and service; until then the request stays pending for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay runs only if the service is stopped, or paused on another playlist; for
        // example, a service paused on this same playlist is not restarted, and the index is
        // consumed either way.
        if (autoPlayIndex >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (pendingRefresh) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }

        pendingRefresh = false;
    }

    private void setTrackTitle(String title) {
        // Stored so the text survives recreation through instance state.
        this.statusText = title;

        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void playTrack(int index) {
        // The current index is set even without a service, so the selection is kept for when one
        // connects.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        // The item is resolved through the adapter; when none exists at the index, the service is
        // not contacted.
        AudioItem clickedItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (clickedItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Play starts at the given index with auto-start off; player type 3 is set on the
            // service field only.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service.
            trackTitleText = null;
            // If not yet bound, the same intent is used to bind, and the UI update happens on
            // connection instead.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only when the service is on this playlist, so another screen's playback does not
        // change these controls.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleText == null) {
                // Set the title
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            // A position of -1 is shown as "0:00".
            String time = (position != -1) ? TimeFormatter.format(position) : "0:00";

            setTimeText(time);

            if (audioService.isPlaying()) {
                if (timeCurrentText != null) {
                    // Any earlier tick is removed before posting, so only one ticker runs per
                    // second.
                    timeCurrentText.removeCallbacks(progressTicker);
                    timeCurrentText.postDelayed(progressTicker, 1000L);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing this playlist; otherwise play is shown, so exactly one
        // of the two is visible.
        final boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshAction() {
        boolean needsStartIndicator = true;

        // With the menu item present the action view is expanded and nothing is remembered;
        // without it progressRunning records the request, for example when expansion starts in
        // onCreate before the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsStartIndicator = false;
        }

        progressRunning = needsStartIndicator;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clears the remembered request so a later menu build does not show progress again.
        progressRunning = false;
    }

    private void startBlinking() {
        // Starts the blink that marks paused playback.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the cache service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, carrying over the current track when it is the same playlist.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // When the service holds a different playlist that is the same as the new one, the current
        // track is carried over: by index if that index still holds the service's current item,
        // otherwise by searching the new playlist for the item, then for its uri.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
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
                // An index that is -1 or out of range leaves the new playlist's current index as
                // it is.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Whenever the service already has a playlist, its playback state is copied to the new
            // one before the handover.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connection the service is adopted, the UI refreshed and blinking started if it is
        // paused on this playlist.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;

            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceHasPlaylist = servicePlaylist != null && servicePlaylist.size() != 0;

                // If the service holds a non-empty playlist that is the same as this one, its
                // instance replaces the local one so both share current index and state; an empty
                // or missing service playlist is replaced by this one instead.
                if (serviceHasPlaylist) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A pending autoplay or refresh is played now that the service exists, and both
                // requests are cleared.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cache service is adopted, pointed at its shared data file and asked to merge
            // this screen's own cache file into it.
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;

            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71318_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Disconnection clears the bound flag and the cache observer.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible; with timeTextVisible
        // starting false, the first tick hides it.
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (timeTextVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    private Runnable progressTicker = new Runnable() {
        // Updates the seek bar and time text from the service position and reposts itself every
        // second while playing; a position of -1 shows "0:00".
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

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
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentText.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Reconciles cache flags for every track with files on disk and with the current playback
     * state in the background, then redraws the list if anything changed; owner must be set before
     * execute.
     */
    final class AudioCacheSyncTask extends AsyncTask
    {
        Radio71318 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // A file counts as present only when isWifi, read from
                // NetworkState.isStorageReadable, is true and the file exists; canDownload, read
                // from isConnected, gates queued downloads.
                boolean isWifi = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isConnected();

                if (owner.audioService != null) {
                    boolean hasNowPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Without this playlist playing, an empty item stands in for the now-playing
                    // track, so no track is treated as current.
                    AudioItem nowPlayingItem = hasNowPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();

                    // The loop checks for cancellation before each track, so a cancelled task
                    // stops early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String curUri = item.uri;
                            boolean thisTrack = item.isSameAs(nowPlayingItem);

                            if (owner.audioCacheService.isDownloaded(curUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(curUri);

                                // A track marked downloaded whose file is gone loses the flag; a
                                // track in DOWNLOADED state without the flag gains it if the file
                                // exists, or drops back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = isWifi && owner.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(curUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isWifi && owner.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(curUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(curUri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued non-live downloadable tracks are downloaded when
                                // connected; tracks still marked PLAYING or STREAMING that are not
                                // the current one become STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!hasNowPlaying || !thisTrack)) {
                                    owner.audioCacheService.setStatus(curUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (hasNowPlaying && thisTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(curUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(curUri, CacheItem.CacheState.PLAYING);
                                    }

                                    dirty = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(curUri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the download flags are reconciled against the files.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String curUri = item.uri;

                            if (owner.audioCacheService.isDownloaded(curUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(curUri);

                                if (cacheItem.downloaded) {
                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(curUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(curUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(curUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;

            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this playlist, so another screen's
            // playback cannot change this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                // The state name from the extra is turned into a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // Stopped resets seek bar, time and buttons, ends blinking with the text
                        // visible, and blanks the title unless it shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            if (timeCurrentText != null) {
                                blinkTask.stop();
                                timeCurrentText.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title, time and ticker, shows pause and ends blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (timeCurrentText != null) {
                                blinkTask.stop();
                                timeCurrentText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, ends
                    // blinking and resets progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTask != null) {
                            if (timeCurrentText != null) {
                                blinkTask.stop();
                                timeCurrentText.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; while stopped, other text is blanked
                // unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                // Error messages replace the track title.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            boolean samePlaylist;

            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the local playlist is replaced: the service has
                // no playlist or holds one that is the same as the old local one.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist comes from the manager's static slot; repeat is reset to OFF
                // and shuffle taken from preferences.
                newPlaylist = Radio71318_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service handover runs before the adapter refresh, so a current track
                    // carried over is in place when the list is rebuilt.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    // samePlaylist implies the service is non-null, and then the service receives
                    // the new instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blinking restarts if the service is paused on the new playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist means expanding it again from its sources.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a load, without saving, and the refresh progress is hidden
                // whatever the result.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Radio71318_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev396765.app385832.Radio71318.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the progress; other error statuses leave
                // the screen as it is.
                String name = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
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

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Runs on return from the write-settings screen: with the grant present the stored sound
        // request resumes through requestRingtoneAccess; without it the pending values are
        // cleared.
        if (requestCode == 50 /* REQUEST_WRITE_SETTINGS */) {
            boolean canWrite = canWriteSettings();

            if (canWrite) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtoneAccess(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRingtone(int index, int soundType) {
        String errorMessage;

        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for the ringtone type only; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, whose result comes back as RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent serviceIntent = new Intent(Radio71318.this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(serviceIntent);
                    } else {
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Radio71318.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(soundType));
                    Toast.makeText(Radio71318.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio71318.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(soundType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is checked through the shared helper with the "material" value.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean isNewHtml(String html) {
        // Null counts as not new, as does the uri recorded in lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem trackToShow, final StreamInfo streamInfo) {
        // Fetch state is cleared at once so a later cancel or save does not see a finished lookup;
        // the UI work is posted to the handler.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With empty info only the item title is shown and the shoutcast field is
                    // blank.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = trackToShow.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after two line
                        // separators, so "Radio" and "Tune" appear as "Radio", a blank line, then
                        // "Tune".
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? trackToShow.title + separator + separator + streamInfo.getSongTitle() : trackToShow.title;

                        // A non-zero status reads as online, zero as offline; listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        String statusText = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = statusText + separator
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    // Artist, album and year are cleared, the description taken from the item and
                    // the scroll reset before dialog 2 is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackToShow.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String isValid = "Invalid 7.html";

                    // The analytics label depends on whether the uri differs from lastBadHtml.
                    if (isNewHtml(trackToShow.uri)) {
                        isValid = "Valid 7.html";
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", isValid);
                }
            });
        }
    }
}
