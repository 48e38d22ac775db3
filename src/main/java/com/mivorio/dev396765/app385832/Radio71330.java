/*
 * An activity that lists a playlist of radio tracks and drives playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or loaded and expanded
 * by the Radio71330_PlaylistManager service. That service hands the result back through its static
 * current playlist and a local broadcast to PlaylistManagerReceiver. onStart binds the audio
 * service and registers three local receivers, and onStop unbinds and unregisters them.
 * AudioServiceReceiver then updates the title, time and play/pause buttons, but only while the
 * service plays this activity's playlist. Context-menu commands fetch track info through a
 * progress dialog and a background task, or pass through write-settings and storage permission
 * steps before SetRingtoneService is started.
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
 * Acts as its own click, track-click and context-menu listener for the controls and for
 * TrackListAdapter. Most state below is reset or rebuilt across onStart/onStop and activity
 * recreation.
 */
public class Radio71330 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar swatch colour handed to onToolbarSwatchReady; it becomes the background of the
     * music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with instance state and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Almost every use is
     * null-checked because broadcasts, clicks and menus can arrive before the connection exists.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. When it is null, download and delete commands are sent to
     * AudioCacheService as start intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved under TrackInfoScrollY and re-applied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream statistics and description shown by dialog 2. They
     * survive recreation through instance-state keys of the same names.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as the
     * GettingTrackInfo parcelable, so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup in flight for dialog 3. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup came back as StreamInfo.empty(). isNewBadHtml
     * compares against it so the same URL is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable. It decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once a playlist and service are both present. onCreate sets it
     * false, and refreshList and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when the menu removed it.
     * showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
     * onCreate uses it to avoid reloading a stale playlist while info is shown.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask infoDialogTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until resolved in onCreate from AppUtils.getThemeId.
     */
    int themeId = -1;
    /**
     * A pending set-as-sound request carried across permission dialogs and the settings screen.
     * The pair holds the context-menu group (1, 2 or 3) and the track index, with -1 meaning no
     * request is pending. Both are cleared on denial, cancel, or once the request completes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the current toast instead of
     * queueing another one.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarColor replaces iconColor unless it gets -1 and no toolbar
     * theme resolves, and it then copies iconColor into iconColorAlt.
     */
    private int iconColor = -536870913;
    private int iconColorAlt = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindPending is set when bindService is
     * called. onStart binds only if neither flag is set, and onStop unbinds if either one is.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gates for the context-menu entries and their handlers: the three sound types start disabled
     * and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the next blinker tick applies to the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that built the activity;
     * showTrackInfo and the asset-lookup failure path post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, read only on first creation; -1 means none. It is
     * played once and then reset by whichever of refreshList or onServiceConnected sees a playlist
     * and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * The audio service connection. On connect it reconciles playlists: a non-empty service
     * playlist that isSameAs this one replaces the local object, so its current index and state
     * are kept. An empty or missing service playlist receives the local one instead. A different,
     * non-empty service playlist is left alone and keeps playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Run before the playlist reconciliation below. syncPlaybackUi shows something only if
            // the service already plays this playlist.
            syncPlaybackUi();

            // A paused service starts the blinking time display, the same cue the Paused broadcast
            // gives.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter must show the service's instance too, or highlighted rows
                        // would track a different current index.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayFirst. Both are cleared, and
                // the early return skips the track-0 start.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. It points the service at the audio_cache.dat file and asks it to
     * merge and delete the per-activity cache file named by the literal below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio71330_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // infoDialogTask is only ever cleared here.
            infoDialogTask = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, giving the paused blink.
     * stopBlinking restores visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second. It re-posts itself through whichever
     * view it updated only while the service reports isPlaying, so a pause or stop ends the loop.
     * A position of -1 shows 0:00. With no seek bar it falls back to posting on currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;
            String text;

            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    text = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(pos);
                    text = "0:00";
                }
                setTimeText(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                pos = audioService.getPosition();
                if (pos != -1) {
                    text = TimeFormatter.format(pos);
                }
                else {
                    text = "0:00";
                }
                setTimeText(text);
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title gets any artist, album and year appended in
     * parentheses, comma-separated in that order and skipping blanks. A remote item then gets a
     * space and its URI. Example: title Song, artist A, no album, year 1999 gives "Song (A,
     * 1999)". An item without a title falls back to its URI alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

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
                    }
                    else
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else
                    if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; with no title or URL it stays
        // empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the check passes there without
     * asking the system.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks Radio71330_PlaylistManager to rebuild the playlist from the resource arrays and save it
     * afterwards. A fresh, empty-built playlist carrying the current shuffle mode is installed as
     * the manager's current playlist before the service starts. The PLAYLIST_EXPANDED broadcast
     * later delivers the result, and the refresh action shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71330_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71330/radio_playlist_73";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71330_PlaylistManager.setCurrentPlaylist(builder.build());
        // See PlaylistManagerReceiver.onReceive()
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71330_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71330_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71330_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71330_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71330_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices. List position
     * goes to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: saved PLAYLIST_MODE, then the local playlist, then the service, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification and 4 alarm. Callers translate
     * context-menu group 3 into type 4, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Treats the device as a phone when the telephony manager reports a type other than
     * PHONE_TYPE_NONE. This hides the ringtone menu entry and stops setAsSound from setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        int result = 0;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = 1;
        }
        return result != 0;
    }

    /**
     * Also clears startProgressWhenReady, so a later onCreateOptionsMenu will not re-expand the
     * progress view.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A null URI counts as not new. So does one equal to the last URI whose stream lookup failed.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Central guard: true only when the service is bound and its playlist isSameAs the local one.
     * The receivers and the previous/next buttons depend on it to ignore another screen's
     * playback.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Starts the manager's LOAD action for the saved JSON file with the given maximum age. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.action.LOAD", null, this,
                Radio71330_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71330_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Installs a TrackListAdapter on first use and swaps the playlist into it afterwards, then
     * restores the saved scroll position. A pending autoplay runs only if the service is stopped,
     * or paused on some other playlist. Example: the service is paused on this playlist with
     * autoPlayTrack 2, so nothing plays and autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71330));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean canAutoPlay = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !canAutoPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            if (autoPlayFirst) {
                boolean canAutoPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canAutoPlay)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending there is nothing to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Records the pending request, then explains why write-settings access is needed. OK opens the
     * system manage-write-settings screen for this package with request code 50, and
     * onActivityResult resumes from there. Cancel, the negative button or dismissal clear the
     * pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                            }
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
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Scrolls to the listIndex saved by saveListPosition, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. The playlist's
     * playback state name and current index are written alongside it. commit writes synchronously
     * because this runs from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The playlist travels to the manager through its static setter, not through the intent. The
     * manager's PLAYLIST_SAVED broadcast is received and ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.action.SAVE", null, this,
                Radio71330_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71330_playlist.json");
        Radio71330_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Second permission step for a set-as-sound request. Without WRITE_EXTERNAL_STORAGE it either
     * shows the rationale dialog, whose OK requests the permission under pendingRequestCode, or
     * requests it directly. Either way the answer arrives in onRequestPermissionsResult. With the
     * permission already held it maps request codes 1, 2 and 3 to sound types 1, 2 and 4 at once
     * and clears the pending pair.
     */
    private void saveAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio71330.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;

                case 2:
                    setAsSound(trackIndex, 2);
                    break;

                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and a phone unless the type is not ringtone. The first failure shows a toast. On
     * success the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Applies the mode to the service and the local playlist and persists it under REPEAT_MODE.
     * The toast appears only for a non-empty message; options-menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * The service's own playlist object is updated as well, because it can be a different instance
     * from the local one. The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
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
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Looks the view up lazily because onStop can run before it exists. If the layout lacks the
     * view, the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives in instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument. Dismissing the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClickListener)
            .setNegativeButton(android.R.string.cancel, buttonClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * When the menu is not built yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        boolean needProgressAction = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgressAction = false;
        }
        startProgressWhenReady = needProgressAction;
    }

    /**
     * Empty or null text is ignored.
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
     * Delivery point for every track-info lookup. It clears the task and pending item, then posts
     * UI work that removes progress dialog 3, fills the track-info fields and shows dialog 2. With
     * usable metadata, a non-empty song title is appended after a blank line; Station plus song X
     * becomes "Station", a blank line, then "X". Listener and bitrate lines make up the stream
     * section. Artist, album and year are blanked because no lookup path fills them.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String description;
                    removeDialog(3);
                    // Null and StreamInfo.empty() both mean no metadata: the title falls back to
                    // the item title and the stream section is left empty.
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        description = getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        description += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String label;
                    // The analytics label depends on whether the URI differs from lastBadHtml. A
                    // failed live-stream lookup has already stored this URI, so it gets the second
                    // label.
                    if (isNewBadHtml(item.uri))
                        label = "Valid 7.html";
                    else label = "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Nothing stops the time view from being hidden here; stopBlinking is what makes it visible
     * again.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Without a time view the blinker is left running.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, which is looked up if onStop dropped it, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index carry-over applies only when the service's playlist differs from the local
                // one by matches but isSameAs the new one. A different playlist altogether returns
                // early without a hand-off.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's stored index is unset or no longer points at the item
                    // really playing, the item is located in the new playlist, first by item and
                    // then by URI. A miss leaves index -1, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state, so the list shows the
                // same playing or paused status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Brings the controls in line with the service, but only when it plays this playlist. The
     * title is fetched only when the title view has not been cached yet. The progress loop is
     * restarted after removing any earlier post, so at most one runs.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                String value;
                if (progress != -1) {
                    value = TimeFormatter.format(progress);
                }
                else {
                    value = "0:00";
                }
                setTimeText(value);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause buttons swap visibility. A playing flag counts only when the service is on
     * this playlist, so another screen's playback shows Play here.
     */
    private void updateControlButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A colour of -1 means resolve the primary colour of the toolbar theme; otherwise the given
     * colour is used directly. The play, pause and stop icons and the title and time texts are all
     * tinted with iconColor. iconColorAlt takes the theme's secondary colour but is not applied in
     * this method.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }
        iconColorAlt = iconColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71330");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71330_activity_title);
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
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71330");
                }
            }
            else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE using the resolved mode, so the
                // saved preference decides the starting point.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // it starts from OFF.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        AudioItem audioItem;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Share sends plain text built from the item, or names the app when the item
                    // yields no text.
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download-then-play for a downloadable, non-live item. A PLAY PendingIntent carrying
            // the index, playlist id, manager prefix and title is handed to the cache, together
            // with a PendingIntent that reloads the saved playlist first. Each PendingIntent takes
            // its own code from RequestCodes.next(). A disconnected cache service gets the same
            // request as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String childTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71330_PlaylistManager.getActionPrefix());
                        if (childTitle != null && !childTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", childTitle);
                        }

                        Intent loadPlaylistIntent = Radio71330_PlaylistManager.createLoadIntent(this, "Radio71330_playlist.json");

                        autoPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        if (autoPlay != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlay);
                            }
                            else {
                                Intent download = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71330");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with AUTOPLAY false when it goes through an intent.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent download = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            // Cancelling needs the connected cache service; without it the command is ignored.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71330");
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets the saved playback position of the track to 0. If it is the current track
            // being played, playback stops first. The list redraws only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    int refresh = 0;
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refresh = 1;
                    }
                    else
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        refresh = 1;
                    }
                    if (refresh != 0) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached file directly, or with a DELETE intent when the cache service is
            // not connected.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent delete = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71330_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            // setInflatedId(NO_ID) stops the inflated layout from taking the stub's id, so the
            // music_controls lookup in onToolbarSwatchReady finds the layout's own view.
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
            stopButton = (ImageButton) findViewById(R.id.stop);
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

        boolean waitForTrackInfo = false;

        // Restored state records whether track info was showing or being fetched, so the playlist
        // reload below can be made less aggressive.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            waitForTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                waitForTrackInfo = true;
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
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on first creation, so a rotation does not start the track
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading, no new request is made; the pending broadcast will
        // deliver the playlist.
        if (!Radio71330_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71330_track_types, R.array.Radio71330_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAge = 0;

                // When track info is showing or awaited, 0 is passed instead of a day.
                if (!showingTrackInfo && !waitForTrackInfo) {
                    // Reload playlist if older than one day
                    maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat OFF and the resolved shuffle mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71330/radio_playlist_73";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio71330_track_files,
                        R.array.Radio71330_track_titles,
                        R.array.Radio71330_track_descriptions,
                        R.array.Radio71330_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On recreation during a load, the flags restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71330_track_types, R.array.Radio71330_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio71330_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first so the rebuilt list can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71330");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            // Prefers the service's now-playing text when it has a track, ignoring the no_track
            // placeholder, and appends the URI of a remote item. Otherwise it uses the playlist's
            // current item. Example: title Song and a remote stream give the listening_to text for
            // Song, a space and the stream URI. With no text at all the app name is shared.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int dialog, final Dialog dialogRef) {
        super.onPrepareDialog(dialog, dialogRef);
        String title = null;

        switch (dialog) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    }
                    else {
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    }
                    else {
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    }
                    else {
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
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    }
                    else {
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
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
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
                break;

            case 3: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams are queried with ShoutcastInfoTask unless this URI already
                    // failed. A repeat failure goes straight to showTrackInfo with empty metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            TrackInfoTask.Listener infoReceiver = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(StreamInfo streamInfo) {
                                    // A failed lookup marks the URL so it is not queried again
                                    if (streamInfo == StreamInfo.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(infoReceiver);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingTrackItem = audioItem;
                    TrackInfoTask.Listener infoReceiver = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(audioItem, streamInfo);
                        }
                    };
                    // Assets are opened from the playlist folder: folder radio and file a.mp3 give
                    // "radio/a.mp3", and an empty or null folder uses the file name alone. Other
                    // items are queried with StreamInfoTask on their URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoReceiver);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(audioItem, null);
                                            }
                                        }
                                );
                            }
                        }
                        break;
                    }
                    StreamInfoTask mediaInfoTask = new StreamInfoTask(infoReceiver);
                    trackInfoTask = mediaInfoTask;
                    mediaInfoTask.execute(new String[]{audioItem.uri});
                    break;
                }
                // With no pending item the progress dialog is removed after this preparation
                // finishes and the case is logged.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            }
                    );
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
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
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71330_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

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
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio71330_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastingWhiteOrBlack) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(contrastingWhiteOrBlack);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves the playlist cursor first so the service receives the chosen index, and plays only if
     * the adapter has an item there. When the service is not bound yet, the same play intent is
     * used to bind. The UI then syncs from onServiceConnected instead of here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        Object item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes syncPlaybackUi set the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with what the service is playing. It reports whether anything changed, and onPostExecute
     * redraws the list if so. The loop checks isCancelled on each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71330 activity;

        CacheSyncTask(Radio71330 that) {
            activity = that;
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean anyChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingAllowed = NetworkState.isStorageReadable();
                boolean downloadsAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist plays, so no item here
                    // matches it.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String key = audioItem.uri;
                        boolean isPlaying = audioItem.isSameAs(playingItem);

                        if (activity.cacheService.isDownloaded(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.downloaded) {
                                // A record marked downloaded whose file is gone, or unreadable
                                // because storage is not readable, is unmarked. A DOWNLOADED state
                                // whose file exists is promoted to the downloaded flag; otherwise
                                // it drops to NONE.
                                if (!(cachingAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    anyChanged = true;
                                }
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With a connection, a queued, downloadable, non-live item starts
                            // downloading. A PLAYING or STREAMING record that is not the current
                            // track of this playlist becomes STOPPED.
                            if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else
                            if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playingPlaylist || !isPlaying)) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED from the service. A
                        // stopped service leaves the record as it is.
                        if (playingPlaylist && isPlaying) {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.cacheService.setStatus(key, state);
                            anyChanged = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded flag and file existence are
                    // reconciled; playback states are left alone.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String key = audioItem.uri;

                        if (activity.cacheService.isDownloaded(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.downloaded) {
                                if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(key, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChanged = true;
                        }
                    }
                }
            }
            else
            if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return anyChanged;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns anyChanged, which autoboxes to Boolean.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * LOADED and EXPANDED adopt the manager's current playlist with repeat OFF and the resolved
     * shuffle mode, sync it into the service and refresh the list. LOADED also saves it and
     * re-syncs the controls. NOT_LOADED falls back to expansion, and ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updatePlaylistIfPlaying = false;

                // Checked before the playlist is replaced, so it asks whether the service was idle
                // or on the old version of this playlist.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        updatePlaylistIfPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio71330_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (updatePlaylistIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else
            if ("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylistIfPlaying = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        updatePlaylistIfPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio71330_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updatePlaylistIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else
            if ("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else
            if ("com.mivorio.dev396765.app385832.Radio71330.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // A status string that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Service broadcasts are ignored unless the service plays this playlist. State changes update
     * title, buttons, blink and time, then redraw the list. Position changes update the time and
     * seek bar. Now-playing text changes update the title, and errors show the message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playerStateName)) {
                    // Preparing shows the new title and the pause button and zeroes the display.
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track. Playing resyncs, and Paused shows Play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. After a stop, any title other than no_track is
                // blanked instead of showing the stale text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else
            if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
}
