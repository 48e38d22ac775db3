/*
 * Shows a radio playlist with playback controls, kept in step with a bound AudioService. The
 * playlist is built from resource arrays or comes from the playlist manager service, which answers
 * LOAD, EXPAND and SAVE requests with local broadcasts; each new playlist replaces the playlist
 * field and reaches the service through syncServicePlaylist. Control clicks go out as start
 * intents, and AudioServiceReceiver updates title, time and buttons while the service holds this
 * playlist. The track menu runs info lookups through dialogs 3 and 2, permission-gated sound
 * setting, sharing and cache actions. onStart binds and registers receivers; onStop undoes both.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the list; refreshPlaylistView passes it to the TrackListAdapter for
 * those roles.
 */
public class Radio71268
    extends MivorioActivity
    implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener
{
    /**
     * When set, a pending auto-play starts track 0 once both the playlist and the service are
     * present, and only if the service is stopped or paused on another playlist. onCreate clears
     * it, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    private static boolean firstLaunch = true;

    /**
     * Assigned in onCreate before any other use; several handlers call getAdapter on it without a
     * null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Saved instance state
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    /**
     * Present in the bundle only while a lookup is running; its presence alone makes onCreate
     * treat track info as requested, which changes the max age passed to loadPlaylist.
     */
    private static final String GETTING_TRACKINFO_ITEM_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Preferences
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The scroll index, current track and player state live in the activity's private preferences
     * from getPreferences, while the repeat mode and the PLAYLIST_MODE shuffle key go to the
     * shared file returned by getPrefs.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists, and after recreation it comes back from the saved bundle instead of being
     * recomputed.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager service.
     * It selects the manager route in onCreate, the save in onStop and the reload or re-expansion
     * in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate from the application's LocalBroadcastManager; every receiver registration in
     * onStart and removal in onStop goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated when dialog 2 is created and kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The playlist shown in the list. It stays null until the first build or manager broadcast, is
     * replaced on each PLAYLIST_LOADED or PLAYLIST_EXPANDED, and may be swapped for the service's
     * own copy in onServiceConnected.
     */
    private Playlist playlist;

    /**
     * Null until onCreateOptionsMenu runs, and set back to null when the playlist needs no
     * refresh; startRefreshProgress and stopRefreshProgress check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * onStop cancels this task and clears the field, so a pass never outlives the started state.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use first
     * checks it for null, because clicks and broadcasts can arrive before the connection does.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the download, delete and download-and-play actions
     * fall back to start intents addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Hold a ringtone, notification or alarm request (codes 1 to 3) and its track position while a
     * permission prompt or the settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created on the first showToast call and reused afterwards.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true when the connection arrives, while bindPending is set as soon as
     * bindService is called; onStop unbinds when either is set, so a bind still in flight is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Each of these flags both adds its entry in onCreateTrackContextMenu and lets
     * onContextItemSelected act on that entry; share starts enabled and the three sound flags
     * start disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * The last text passed to setTrackTitle. It is saved with instance state, and it is compared
     * with the no_track string to decide whether a stop or a stopped-state broadcast blanks the
     * title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getThemeId; the share handlers use it to look
     * up the app name for their default text.
     */
    int themeId = -1;
    /**
     * True while dialog 2 is open or should be filled again after recreation; both of the dialog's
     * close paths clear it.
     */
    boolean showingTrackInfo;
    /**
     * These strings feed dialog 2's rows. They are written before showDialog(2), saved across
     * recreation, and a null or empty value hides that row's heading, divider and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical offset of dialog 2's scroll view. Each new lookup resets it to 0,
     * onSaveInstanceState refreshes it from the live view, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The lookup currently running, if any. While it is non-null, cancelling the progress dialog
     * stops it, and onDestroy cancels it as well.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose lookup failed. isNewBadHtml compares against it; it is restored
     * in onCreate and written in onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info lookup is requested or running. It is set before showDialog(3), because
     * onPrepareDialog starts the lookup from it, and cleared once results arrive, the lookup fails
     * or the user cancels.
     */
    AudioItem pendingItem;
    /**
     * Flipped on each blink tick; a tick shows the time view when it is true and hides it when it
     * is false.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so it runs on the main thread, and posts
     * from lookup callbacks run the dialog calls there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int lastRotation = -1;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop null it, and updatePlaybackUi takes
     * the title from the service only while it is null.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily in resetProgress and dropped in onStop; the position updates skip the bar
     * while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set while a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is read only on a fresh
     * start and consumed once, by whichever of refreshPlaylistView and onServiceConnected finds
     * both the playlist and the service present.
     */
    private int autoPlayTrack = -1;

    /**
     * True keeps the share item pinned to the toolbar; false removes it from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask infoTask;

    /**
     * Returns true when the URI differs from the last failed stream, so a new lookup is worth
     * trying. With lastBadHtml "a", the URI "b" gives true and the URI "a" gives false; while
     * lastBadHtml is null, every non-null URI gives true.
     */
    private boolean isNewBadHtml(String html)
    {
        // A null URI never counts as new, so no lookup is skipped or triggered for it.
        if (html == null)
        {
            return false;
        }

        return !html.equals(lastBadHtml);
    }

    /**
     * Returns the listening_to text around the description. Title "Song", album "A", artist "B",
     * year "1999" gives "Song (A, B, 1999)". Artist and year only give "Song (B, 1999)". A title
     * alone stays "Song".
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        // Stays empty for a null item, and an empty result makes the method return "" rather than
        // the listening_to text.
        String nowPlayingText = "";
        if (currentItem != null)
        {
            // If audio item has only a title,
            // return that, otherwise include
            // the album, artist, and year
            // if they are available
            String title = currentItem.title;
            if (title != null && title.length() > 0)
            {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                // Null and empty strings both count as missing for album, artist and year.
                boolean albumExists = album != null && album.length() > 0;
                boolean artistExists = artist != null && artist.length() > 0;
                boolean yearExists = year != null && year.length() > 0;
                if (albumExists || artistExists || yearExists)
                {
                    nowPlayingText = title;
                    nowPlayingText += " (";
                    // Present fields are joined with ", " in album, artist, year order, skipping
                    // missing ones. Album "A" and year "1999" without an artist give "Song (A,
                    // 1999)"; year "1999" alone gives "Song (1999)".
                    if (albumExists)
                    {
                        nowPlayingText += album;
                        if (artistExists)
                        {
                            nowPlayingText += ", ";
                            nowPlayingText += artist;
                        }
                        if (yearExists)
                        {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    }
                    else if (artistExists)
                    {
                        nowPlayingText += artist;
                        if (yearExists)
                        {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    }
                    else if (yearExists)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = title;
                }

                // For titles taken from a file name, the URI is appended after a space.
                if (currentItem.isRemote())
                {
                    // For a remote item the URI follows the title after a space; title "Song" with
                    // URI "u" gives "Song u".
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            }
            else
            {
                // Without a title the URI is used; with neither, an empty string is returned.
                title = currentItem.uri;
                if (title != null && title.length() > 0)
                {
                    nowPlayingText = currentItem.uri;
                }
            }
        }

        // The text goes through the listening_to format string. An empty result is returned as "",
        // so the share handler that calls this method can substitute its app-name default.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Decides whether the app may change system settings. onContextItemSelected uses it to choose
     * between starting the sound request at once and first sending the user to the write-settings
     * screen.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        // Before API 23 the WRITE_SETTINGS right is granted at install time, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Used both to hide the ringtone menu entry and to refuse a ringtone in setRingtone on devices
     * that report PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setRingtone refuses all three sound types unless external storage reports MEDIA_MOUNTED, the
     * read-write mounted state.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared static checker is asked, with the "material" key, whether a parent activity
        // can be reached from this one.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used by requestWriteSettingsPermission. Once the user has granted the
        // right in system settings, the stored request continues; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both stored values must be set; one that was already cleared means there is
                // nothing to resume.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class still receives every result, code 50 included, after the write-settings
        // case is handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A null view is ignored, and ids not listed in the switch fall through with no effect.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            Intent intent;
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play hands this playlist to the service before starting, so the service
                        // moves to it even when another playlist was loaded there.
                        audioService.setPlaylist(playlist);
                        // 3 is the player type this activity uses in every hand-over, both in the
                        // service field and in the PLAYER_TYPE extras.
                        audioService.playerType = 3;
                        // The intent uses the service's own action string and class, so the
                        // command reaches the same service class through startService.
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        // Plays from the playlist's current index, or index 0 when no playlist is
                        // loaded.
                        if (playlist != null)
                        {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        // Report to analytics
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio71268");
                    }
                    break;
                }
                case R.id.pause:
                {
                    // Pause and stop are sent whatever playlist the service holds, unlike previous
                    // and next, which check isPlaylistPlaying.
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // When the service is not on this playlist, prev and next only move the local
                    // selection and redraw the list.
                    if (isPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Only the local current index moves; nothing is sent to the service, and
                        // the adapter redraw shows the new selection.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                    // becomes SEQUENTIAL, each with its own toast.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // The current mode is read from the playlist, with OFF when there is none or
                    // its mode is null; clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The request is stored in pendingRequestCode and pendingTrackIndex, so the dialog listeners
     * and the permission result callback can finish it later.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex)
    {
        // Stored first, so every exit path below can either reuse the request or clear it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Writing to external storage must be permitted before SetRingtoneService is started; when
        // it already is, the sound is set at once.
        boolean permitted = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!permitted)
        {
            // When the platform advises showing a rationale, the app explains in its own dialog
            // before asking; otherwise the system permission prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored request code (1 to 3) comes back in
                                // onRequestPermissionsResult, which maps it to the sound type.
                                ActivityCompat.requestPermissions(Radio71268.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Any button other than OK drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the explanation by back or an outside touch also drops the
                        // pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            }
            else
            {
                // Asked directly; the result arrives in onRequestPermissionsResult under the same
                // request code, and that method clears the pending pair whatever the outcome.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 select ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending request.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts while the activity is between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @SuppressWarnings("NullableProblems")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Turns the audio service's state, position, title and error broadcasts into changes to the
     * title, time, seek bar, buttons and blinking.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @SuppressWarnings("NullableProblems")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's events never touch these controls.
            if (isPlaylistPlaying())
            {
                if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        // Preparing shows the service's title, shows pause, stops any blink and
                        // resets the bar and time to zero before playback begins.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            // Reset the time view
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped:
                        {
                            resetProgress();

                            // Show play button
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // Clear the track title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                // The title is blanked unless it already shows the no_track text,
                                // so that message survives a stop; a null statusText leaves the
                                // title as it is.
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing:
                        {
                            // Playing refreshes the title, time and buttons from the service and
                            // starts the one-second progress loop.
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            // Show play button
                            updatePlayPauseButtons(false);

                            // Start blinking
                            startBlinking();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // Any state change redraws every row, since row appearance depends on the
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position extra updates the bar when one is cached and the time text in
                    // either case; a missing extra reads as 0, shown as the formatted zero time.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String playingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" message. Non-empty text is blanked while
                    // the service is stopped, unless the title currently shows "no track".
                    if (playingText == null || playingText.length() == 0)
                    {
                        playingText = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            playingText = "";
                        }
                    }

                    setTrackTitle(playingText);
                }
                else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
                {
                    String errorText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a broadcast without the message extra
                    // changes nothing.
                    if (errorText != null)
                    {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @SuppressWarnings("NullableProblems")
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the
     * manager's pending playlist into the playlist field; PLAYLIST_NOT_LOADED starts an expansion
     * instead; an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @SuppressWarnings("NullableProblems")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be computed before the playlist field is replaced; afterwards the
                // comparison would be against the new list. A service with no playlist counts as
                // playing this one.
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its playlist over through a static slot rather than the
                // intent; a null value leaves the current playlist untouched.
                Playlist newPlaylist = Radio71268_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Repeat mode is always reset to OFF on a reload; shuffle comes from
                    // getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing with the service happens before the view refresh, so the adapter
                    // draws the carried-over current index.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is saved back through the manager right away. The expanded
                    // branch below does not save here, because the expand request already asks the
                    // manager to save afterwards.
                    savePlaylist();

                    // The new object goes to the service only if the service held this playlist,
                    // or none, when the broadcast arrived, so another playlist's playback is not
                    // taken over here.
                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws title, time and buttons for the new object; a service already paused
                    // on this playlist gets the time blink restarted.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same order as the loaded branch, computing playlistIsPlaying before
                // the playlist field is replaced.
                boolean playlistIsPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio71268_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops whether or not a pending playlist was present.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra carries a PlaylistStatus constant name.
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name it does not know; only ERROR_EXPANDING has
                    // an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, carrying over the track
    // the service is currently playing when it belongs to the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until both a service and a new playlist exist; a null playlist is never
        // passed to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                // This compares against the field, not the argument. The receivers assign the
                // field before calling, so when the service already holds that same object, the
                // index and its state are left alone.
                if (!oldPlaylist.matches(playlist))
                {
                    // If the service is playing a different playlist, it keeps that playlist; the
                    // early return skips setPlaylist entirely.
                    if (!oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is reused only while it still points at the item the service
                    // is playing. Otherwise the service's item is looked up in the new list, first
                    // as an item and then by URI. For example, the item at old index 2 now sitting
                    // at index 4 makes the new current index 4.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (trackIndex == -1)
                            {
                                // Try to find it by URI
                                trackIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // A lookup that found nothing (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the live playback state so the list view of the new playlist matches what
                // the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, or when the old playlist matches the field
            // or is the same playlist as the new one; player type 3 goes with it as in every other
            // hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and the
     * current playback. The radio field must be set before execute, because it is used without a
     * null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio71268 radio;

        @SuppressWarnings("NullableProblems")
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reports whether any cache record changed, so onPostExecute knows whether a full
            // redraw is needed.
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                // allowMobileDownload holds the storage-readable result; when it is false, every
                // fileExists check below is false, so items marked as downloaded are set back to
                // not downloaded.
                boolean allowMobileDownload = NetworkState.isStorageReadable();
                boolean connected = NetworkState.isConnected();
                // With a bound service the pass also sets live playback states; the else branch
                // below only checks files against the records.
                if (radio.audioService != null)
                {
                    // When another playlist is playing, playlistIsPlaying is false. Every check
                    // that uses currentItem also requires playlistIsPlaying, so which item stands
                    // in here never matters.
                    boolean playlistIsPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsPlaying)
                    {
                        currentItem = radio.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    // Items are walked by index up to the size read once before the loop; null
                    // items are skipped.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Checked on every item so that cancel(true) from onStop ends the pass
                        // between items.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean playingItem = audioItem.isSameAs(currentItem);
                            // Only items the cache service knows as downloaded are checked against
                            // the disk; other items can still receive a live state below.
                            if (radio.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A record holds both a downloaded flag and a state, and each is
                                // checked against the file on its own: a flag without a file is
                                // cleared, and a DOWNLOADED state either gets its flag set or
                                // drops to NONE.
                                if (cacheItem.downloaded)
                                {
                                    // Marked as downloaded; make sure the file still exists
                                    boolean fileExists = (allowMobileDownload &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState status = cacheItem.state;
                                    // The state says DOWNLOADED but the flag is false: the flag is
                                    // set when the file is present, and the state drops to NONE
                                    // when it is not.
                                    if (status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = (allowMobileDownload &&
                                                radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (!fileExists)
                                        {
                                            // The file does not exist; set the status to "NONE"
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setDownloaded(uri, true);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only while connected, and never
                                // for live streams or items that are not downloadable.
                                if (connected && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Start the download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        radio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not playing is turned into STOPPED.
                                    if (!playlistIsPlaying || !playingItem)
                                    {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Only the service's current item gets a live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the item's state unchanged.
                            if (playlistIsPlaying && playingItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    CacheItem.CacheState status;
                                    if (radio.audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheState.PLAYING;
                                    }

                                    radio.audioCacheService.setStatus(uri, status);
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                                    radio.audioCacheService.setStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; queued downloads and PLAYING or
                    // STREAMING marks are left as they are.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // Marked as downloaded; make sure the file still exists
                                    boolean fileExists = (allowMobileDownload &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = (allowMobileDownload &&
                                                radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (!fileExists)
                                        {
                                            // The file does not exist; set the status to "NONE"
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setDownloaded(uri, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            // Autoboxed to Boolean; onPostExecute unboxes it, so only a Boolean may be returned
            // here.
            return changed;
        }

        @SuppressWarnings("NullableProblems")
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * AsyncTask runs onPostExecute on the main thread, so the adapter can be told to redraw
         * here.
         */
        @SuppressWarnings("NullableProblems")
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled pass never redraws, and an unchanged one skips the full redraw.
            if (!isCancelled())
            {
                if (changed)
                {
                    if (radio.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing trackInfoTask and pendingItem first makes the progress dialog's cancel listener do
     * nothing, and keeps onSaveInstanceState from storing a lookup that has finished.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null)
        {
            // Posted to mainHandler, which was created with the activity and so runs on its
            // thread; the dialog calls below must run there.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastText;
                    // The value is compared with StreamInfo.empty() by reference; that value or
                    // null gives a plain title and an empty statistics block, which hides its row.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        // Title
                        String nl = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators, then the song. For example, "Station" and "Song" give
                        // "Station", a blank line, "Song".
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + nl + nl + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Shoutcast
                        String onlineStatus = (streamInfo.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        onlineStatus += nl;
                        // Every statistics line ends with the separator except the bitrate, so
                        // online status, current, peak and maximum listeners and bitrate give five
                        // lines.
                        String currentListeners =
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + nl;
                        String peakListeners =
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl;
                        String maxListeners =
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl;
                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        shoutcastText =
                                onlineStatus +
                                        currentListeners +
                                        peakListeners +
                                        maxListeners +
                                        bitrate;
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Artist, album title, and year
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Description
                    trackInfoDescription = audioItem.description;

                    // Initially, scroll to the top
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    // Report to analytics
                    String event = isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", event);
                }
            });
        }
    }

    /**
     * Asks the manager service to load the playlist file, passing maxAgeMillis with the file name;
     * the answer comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.LOAD", null, this,
                Radio71268_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71268_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use; later calls only swap in the current playlist.
     */
    private void refreshPlaylistView()
    {
        // Nothing is drawn without the list view.
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio71268);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
            if (trackListAdapter != null)
            {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        // The scroll index saved in onPause is applied again after each refresh, so a reload does
        // not jump back to the top.
        restoreScrollPosition();

        // Auto-play is handled both here and in onServiceConnected, because either the playlist or
        // the service connection can arrive first.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: auto-play happens when the service is stopped, or when
                // it is paused on a different playlist. Playing anything, or being paused on this
                // one, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played, so it never
                // triggers twice.
                autoPlayTrack = -1;
            }
            else
            {
                // With no requested track, the method continues only for a pending auto-play;
                // otherwise it ends here without clearing anything.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying)
                {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending auto-play is consumed once the playlist
            // and the service are both present.
            autoPlayPending = false;
        }
    }

    /**
     * Starts the given track through the service and, when not yet bound, binds so the UI catches
     * up once the connection arrives. The index is not range-checked here; a null item from the
     * adapter ends the method after the index has been set.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set before the item is fetched, so the service starts from the
            // requested position.
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem;
        // The item is read through the adapter and used only to check that one exists at that
        // position.
        TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
        if (adapter != null)
        {
            //noinspection unchecked
            audioItem = (AudioItem) adapter.getItem(index);
        }
        else
        {
            audioItem = null;
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);
            // This will affect title and time views below
            trackTitleView = null;

            // Binding passes the play intent; BIND_AUTO_CREATE creates the service if it is not
            // running. When already bound, the UI is refreshed at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        // Report click event to analytics
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71268");
    }

    /**
     * Builds the menu for one row; every entry keeps the row position as its item id, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            // Not a valid item
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Group ids are the action codes read in onContextItemSelected; groups 1 to 3 double
            // as the permission request codes.
            menu.add(
                    6,
                    position, // Save this position for later
                    0,
                    R.string.audio_context_menu_track_info
            );
        }
        else
        {
            // A null item keeps the other entries but drops Track info and shows the generic
            // header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with telephony.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(
                    1,
                    position, // Save this position for later
                    0,
                    R.string.audio_context_menu_ringtone
            );
        }
        if (notificationAllowed)
        {
            menu.add(
                    2,
                    position, // Save this position for later
                    0,
                    R.string.audio_context_menu_notification_sound
            );
        }
        if (alarmAllowed)
        {
            menu.add(
                    3,
                    position, // Save this position for later
                    0,
                    R.string.audio_context_menu_alarm_sound
            );
        }
        if (shareAllowed)
        {
            menu.add(
                    4,
                    position, // Save this position for later
                    0,
                    R.string.audio_context_menu_share
            );
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu items carry the track position as their item id and the action as their group id,
        // so -1 means the item did not come from the track menu.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        boolean consumed = true;

        Intent intent;
        switch (item.getGroupId())
        {
            // Track info: the item is stored before showDialog(3), because onPrepareDialog starts
            // the lookup from pendingItem.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
            {
                if (ringtoneAllowed)
                {
                    // With the settings right, the permission flow starts at once; without it, the
                    // user is first sent to the write-settings screen and onActivityResult
                    // continues with the stored request.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareAllowed)
                {
                    // intent stays null when nothing can be shared, and a toast then says why.
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Groups 14 to 18, 11 to 13 and 19 are never added by onCreateTrackContextMenu; they
            // reach this method from other menus that use the same id scheme.
            case 14:
            case 15:
            {
                // Play the selected track
                playTrack(position);

                // Report to analytics
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71268");
                break;
            }
            case 16:
            {
                // Only pause the track if it is playing in the service
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
                        )
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                // Only stop the track if it is playing in the service
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
                        )
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18:
            {
                // Stop the track if it is playing in the service
                // and clear the saved playback position
                if (audioService != null && playlist != null)
                {
                    boolean resetPosition = false;
                    // Only the track the service is currently on has its live position reset; for
                    // any other track only the stored position is set to 0.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // stopPlayback is called directly on the bound service instead of through
                        // a stop intent, and the item's saved position is then set to 0.
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        resetPosition = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        resetPosition = true;
                    }
                    if (resetPosition)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // Queues a download without playback; without a bound cache service the same
                // request goes out as a DOWNLOAD intent with AUTOPLAY false. Live streams and
                // items that are not downloadable are skipped.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Create an intent to be used to
                        // start audio playback after the
                        // file is downloaded
                        int requestCode = RequestCodes.next();

                        Playlist playbackPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        intent = new Intent(
                                "com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (playbackPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playbackPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71268_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent = Radio71268_PlaylistManager.createLoadIntent(
                                this,
                                "Radio71268_playlist.json"
                        );
                        // The reload intent travels inside the play intent, so the service can
                        // load this playlist from its file when the download completes.
                        PendingIntent loadIntent = PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadPlaylistIntent,
                                0
                        );
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        // Create the pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                intent,
                                0
                        );

                        // A null pending intent means the play request could not be built, and a
                        // toast reports that the audio service cannot start.
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Playback starts only when the download completes; without a
                                // bound cache service the same request goes out as a DOWNLOAD
                                // intent with AUTOPLAY set.
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            // Report to analytics
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71268");
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Deletes the cached file, through the bound cache service or, without one,
                // through a DELETE intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            default:
            {
                // Unknown groups go to the base class, whose answer is returned.
                consumed = super.onContextItemSelected(item);
            }
        }

        return consumed;
    }

    /**
     * Checks storage, playlist, item, stream type and telephony in that order, each failure with
     * its own toast, then hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                // An out-of-range position ends in the could-not-get-item toast.
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                else
                {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    // Live streams cannot be set as a sound. A ringtone additionally needs
                    // telephony; notification and alarm sounds do not.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in the storage and live-stream toasts.
     */
    private String getSoundTypeLabel(int type)
    {
        int labelRes;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                labelRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                labelRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                labelRes = R.string.alarm_sound;
                break;
            }
            default:
            {
                // Only the three RingtoneManager types are valid; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(labelRes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio71268_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to both this list and the service's list, then persists it; commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastIfNotNull)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        // The service's playlist may be a different object from this one, so the mode is written
        // to both.
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // Stored under PLAYLIST_MODE as the enum name; getShuffleMode reads it back with
                // valueOf.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastIfNotNull != null && toastIfNotNull.length() > 0)
        {
            showToast(toastIfNotNull);
        }
    }

    /**
     * Applied to the service first, then to the local list, then persisted; an empty or null
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastIfNotNull)
    {
        if (audioService != null)
        {
            // The service gets the mode through its setter rather than a direct field write.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(REPEAT_MODE_KEY, repeatMode.name());
                edit.commit();
            }
        }

        if (toastIfNotNull != null && toastIfNotNull.length() > 0)
        {
            showToast(toastIfNotNull);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio71268_activity_title);

        // Inflate the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The controls layout is chosen here at runtime and replaces the stub in the view
            // tree.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and every one found uses this
        // activity as its click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip remeasuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppUtils.getThemeId(this);
        }

        // True when the track info dialog, or a lookup for it, was in progress before recreation.
        boolean trackInfoRequested;
        if (savedInstanceState != null)
        {
            // The dialog flag, the last failed URI, a running lookup's item and all of dialog 2's
            // fields are restored, so the dialog can be filled again or the lookup restarted after
            // recreation.
            trackInfoRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACKINFO_ITEM_KEY);
            if (pendingItem != null)
            {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // The saved title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The spinner, refresh and expandable flags come back as saved; the branch below keeps
            // them when a load is still running.
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
        {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; the value is consumed by refreshPlaylistView or
            // onServiceConnected.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With no load running, the playlist is either requested from the manager or built right
        // here; with one running, the receiver takes the playlist from the manager's broadcast.
        if (!Radio71268_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71268_track_types,
                    R.array.Radio71268_track_files);
            if (playlistExpandable)
            {
                // needRefresh keeps the refresh item in the options menu.
                needRefresh = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). A max age of 0 is passed while
                // the track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the resource arrays, with no
                // round trip through the manager service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same name, source, modes and id as the pending playlist built in
                // expandPlaylist, so both routes describe the playlist alike.
                builder.name = "Radio71268/radio_playlist_16";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Radio71268_track_files,
                        R.array.Radio71268_track_titles,
                        R.array.Radio71268_track_descriptions,
                        R.array.Radio71268_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                // Besides setting the adapter, this may start auto-play once the service is bound.
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags are kept; they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71268_track_types,
                        R.array.Radio71268_track_files);
            }
            // Restarts the spinner for an expansion that was still running while the activity was
            // away.
            if (Radio71268_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while a lookup runs, and dialog 2 is the track
     * info dialog. Both are managed dialogs, so removeDialog discards them and the next show
     * creates them again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:
            {
                // Show progress dialog to get track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling does something only while a lookup is running; it then drops
                        // the item so it is not stored for restore.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag, so the dialog is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before every show of a managed dialog, including the automatic show after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 3:
            {
                // Runs each time dialog 3 is prepared. A pendingItem restored from saved state
                // therefore restarts its lookup after the activity is recreated.
                final AudioItem theItem = pendingItem;
                if (theItem != null)
                {
                    // Check if the audio item is a stream
                    if (theItem.type.isLiveStream())
                    {
                        // Check if 7.html needs to be read
                        if (!isNewBadHtml(theItem.uri))
                        {
                            // 7.html file has already been found to be bad;
                            // show the dialog with what is available
                            showTrackInfo(theItem, StreamInfo.empty());
                        }
                        else
                        {
                            // Stored again so onSaveInstanceState keeps the item while the lookup
                            // runs.
                            pendingItem = theItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo)
                                {
                                    showTrackInfo(theItem, streamInfo);
                                }
                            };

                            // Live streams go through ShoutcastInfoTask, whose listener passes the
                            // result to showTrackInfo.
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            // Kept in trackInfoTask so that cancelling the progress dialog or
                            // destroying the activity can cancel it.
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{theItem.uri});
                        }
                    }
                    else
                    {
                        pendingItem = theItem;
                        // This listener reads artist, album and year from its argument without a
                        // null check, so the task must deliver a non-null result.
                        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo info)
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);

                                trackInfoTitle = theItem.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = theItem.description;

                                // Initially, scroll to the top
                                trackInfoScrollY = 0;

                                // Show the dialog
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened through the AssetManager and read by AssetInfoTask;
                        // other items are looked up by URI with StreamInfoTask.
                        if (theItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String uri = theItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch then removes the progress dialog
                                // without showing any info.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                if (mainHandler != null)
                                {
                                    // The removal is posted, so it runs after the current show of
                                    // dialog 3 has finished rather than during its preparation.
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{theItem.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed right after it appears and the case is logged.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            case 2:
            {
                // The track info dialog is filled only while showingTrackInfo is set; its dismiss
                // and cancel listeners clear that flag so it is not restored.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set up the title
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String titleString;
                        // A missing title falls back to the track_has_no_title text; the title row
                        // itself is never hidden.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        else
                        {
                            titleString = trackInfoTitle;
                        }
                        titleText.setText(titleString);
                    }

                    // Set up the artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Each field's heading, divider and text are shown or hidden together; null
                    // and empty values both hide them.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set up the album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set up the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set up the Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set up the description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to the previous position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has been laid out.
                                // The saved offset is restored only when a description is shown.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Refreshes the title, time, progress loop and buttons from the service; it returns at once
     * before binding, since it needs a service.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            // Does nothing unless the service is playing this activity's playlist.
            if (isPlaylistPlaying())
            {
                // Without a track the time reads 0:00 and only the buttons are updated.
                if (audioService.hasTrack())
                {
                    // Set the track title
                    if (trackTitleView == null)
                    {
                        // Only when the cached view was dropped, by playTrack or onStop, is the
                        // title taken from the service; otherwise broadcasts keep it current.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the position
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means unknown and is shown as "0:00".
                    if (seekPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress loop; progressUpdater keeps posting
                        // itself only while the service is playing.
                        if (currentTimeView != null)
                        {
                            // Update the view every second
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
                else
                {
                    // Set the position
                    setCurrentTimeText("0:00");
                }

                // Update the play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no view is found, so the text is still saved with
        // instance state.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }

    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping leaves the time visible even if the last blink tick hid it.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing this activity's playlist; every other case
        // shows play.
        boolean showPlay = true;
        if (playing && isPlaylistPlaying())
        {
            showPlay = false;
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlay)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlay)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the request, explains it in a dialog, and on OK opens the system write-settings
     * screen; onActivityResult then resumes or drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        // Opens the system screen for this package only; the result arrives in
                        // onActivityResult with code 50.
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    private void startRefreshProgress()
    {
        boolean saveState = true;
        // Before the options menu exists the request is remembered in progressPending, and
        // onCreateOptionsMenu starts it once the menu item is available.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            saveState = false;
        }
        // progressPending ends up true only when the refresh item is missing.
        progressPending = saveState;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps onCreateOptionsMenu from starting a spinner that has already
        // been stopped.
        progressPending = false;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button argument it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so quick repeated toggles replace its text instead of queuing
            // new toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // A toolbar color of -1 leaves the control tray background unchanged.
        if (toolbarColor != -1)
        {
            // Set the control tray background color
            Radio71268.this.toolbarColor = toolbarColor;
            LinearLayout controlsTrayLayout = findViewById(R.id.music_controls);
            if (controlsTrayLayout != null)
            {
                controlsTrayLayout.setBackgroundColor(Radio71268.this.toolbarColor);
            }
        }

        // Update theme-dependent colors
        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor)
    {
        // -1 means no swatch color; the text color is then taken from the toolbar theme, if one is
        // set.
        if (textColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                // primaryColor changes only when a toolbar theme supplies a color; without one it
                // keeps its earlier value.
                primaryColor = textColor;
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // color when a toolbar theme exists.
        accentColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Tint the play and pause buttons
        ImageView playImageButton = findViewById(R.id.play);
        if (playImageButton != null)
        {
            // SRC_IN recolors each button's visible pixels with the primary color while keeping
            // its transparency.
            playImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = findViewById(R.id.pause);
        if (pauseImageButton != null)
        {
            pauseImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Fix the title text color
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(primaryColor);
        }

        // Fix the progress text colors
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(primaryColor);
        }

        // Fix the stop image button
        ImageView stopImageButton = findViewById(R.id.stop);
        if (stopImageButton != null)
        {
            stopImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, the share action is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; refreshMenuItem stays null
        // otherwise, so the spinner calls do nothing.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent intent;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // handled is set even without a service, so the menu stop is consumed here.
                handled = true;
                break;
            }
            // Shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
            {

                // Save the current scroll index first
                saveScrollPosition();

                // Refresh the playlist
                expandPlaylist();

                // Report to analytics
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71268");
                // Two events are logged, one labeled with this activity and one with no label.
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            }
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Build items to share
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Get the current track
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0)
                {
                    // Use default text
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                // Initiate action
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The guard used across the class: true only when a service is bound and holds the same
     * playlist as this activity, compared with isSameAs.
     */
    private boolean isPlaylistPlaying()
    {
        boolean playlistIsPlaying = audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playlistIsPlaying;
    }

    /**
     * Posts itself every second while the service plays, on the seek bar when one is cached and
     * otherwise on the time view; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;
            String positionText;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                        setCurrentTimeText(positionText);
                    }
                    else
                    {
                        // The bar's setProgress clamps -1 to its minimum.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The loop ends on its own once playback stops; updatePlaybackUi starts it
                    // again.
                    if (audioService.isPlaying())
                    {
                        // Check every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        positionText = TimeFormatter.format(position);
                        setCurrentTimeText(positionText);
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Check every second
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service object, read with get(), and the
            // activity then calls the service directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update play buttons, title, seek bar, and time for playlist
            updatePlaybackUi();

            // Start blinking if the state is paused
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Ensure that the audio service is playing the current playlist;
            // if it has none, give it the playlist shown here.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or with an empty one, is given the one shown here
                // without auto-play.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    // Use the service's copy of the same playlist
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter is switched too, so the rows show the service's copy and its
                    // current index.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
                    if (trackListAdapter != null)
                    {
                        trackListAdapter.setPlaylist(serviceList);
                    }
                }

                // Play a track that was requested when the activity was started
                if (autoPlayTrack >= 0)
                {
                    // Unlike refreshPlaylistView, this plays the requested track whatever state
                    // the service is in, then clears both requests.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * BlinkTimer runs this runnable on each tick between start and stop; one tick hides the time
     * and the next shows it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips the time view between visible and invisible.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Same binder pattern as the audio connection, here for the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared file, then asks it to merge in this
            // activity's own cache file and delete that file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71268_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            infoTask = null;
        }
    };

    private void restoreScrollPosition()
    {
        // Activity-private preferences; shuffle and repeat modes are kept in the shared file from
        // getPrefs instead.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                // Scrolls so the saved row is visible; the default 0 means the top of the list.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // Get the first visible view position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example an empty or not yet laid out list, is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null)
                    {
                        // Get audio data
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        // The player state and current track are stored along with the scroll
                        // index, but only when a playlist exists.
                        int currentTrack = playlist.getCurrentIndex();

                        // Save audio data
                        edit.putString(PLAYER_STATE_KEY, playerState.name());
                        edit.putInt(CURRENT_TRACK_KEY, currentTrack);
                    }

                    // commit writes synchronously during onPause.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Called after each load and from onStop.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.SAVE", null,
                this, Radio71268_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71268_playlist.json");
        // The playlist is handed to the manager through the static pending slot before the service
        // starts; the intent carries only the file name.
        Radio71268_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Starts a rebuild from the resource arrays and shows the spinner until the receiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        // The application context is used here, while loadPlaylist and savePlaylist build their
        // intents with the activity.
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio71268_PlaylistManager.class);
        // The pending playlist has no tracks; the manager fills it from the resource arrays passed
        // as extras and saves it when done.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71268/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio71268_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio71268_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio71268_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio71268_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio71268_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71268_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshProgress();
    }

    /**
     * The saved mode comes first; without one the playlist's mode is used, then the service's,
     * then SEQUENTIAL. A saved name that is not an enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onDestroy()
    {
        // Cancelled so a late result cannot show a dialog on a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // audioService is dropped so later callbacks find no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause, so the list reopens at the same row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are this activity's sound requests and use the pendingTrackIndex saved with
        // them; other codes go to the base class.
        switch (requestCode)
        {
            case 1:
            {
                // A denial sets nothing, and the pending pair is still cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including denials and other request codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio71268_PlaylistManager.readStatus(this);
            // An EXPANDED playlist is expanded again and nothing else is done; a SAVED one is
            // reloaded if older than 24 hours.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A running lookup's item is saved so onCreate restores it and onPrepareDialog restarts
        // the lookup.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACKINFO_ITEM_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The offset is read from the live view only while the dialog is up; otherwise no scroll
        // key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // PodcastPreferences returns STREAM for every context.
        playerMode = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while one is still in flight; onStop clears both flags
        // after unbinding.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 3 matches the playerType value set on the service elsewhere.
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts from this app
        // process arrive. Each is registered once per start and removed in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71268.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Without a service yet this returns at once; the connection callback repeats the refresh.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist not yet saved by the manager is saved before the activity leaves
        // view.
        if (playlistExpandable && !Radio71268_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService runs when a bind is still pending as well, ending that connection attempt.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink and progress loop are stopped and the time left visible, since no updates
        // arrive while stopped.
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so they are looked up again when the activity returns.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed; it is shown again when expandPlaylist or onCreate starts it.
        stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base handling runs first, then the content ad is loaded into the same layout that
        // onCreate uses.
        super.onDelayedAdLoad();

        // Add ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
