/*
 * Runs a radio screen that shows a playlist built from resource arrays in a RecyclerView and
 * drives playback through a bound AudioService, sending play, pause, stop and skip commands as
 * service intents. When the arrays need expanding, the list arrives asynchronously from
 * Radio71337_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the title, time and buttons in step with
 * playback. onStart binds and registers the receivers; onStop unbinds, unregisters and saves.
 * Per-row context menus set sounds through a write-settings then storage permission chain, manage
 * the download cache, and open a track-info dialog that background tasks fill.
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
* A music player activity that plays audio streams and local files. It manages a playlist and
* an audio cache. It also provides the capability to set local files as ringtones, notification
* sounds and alarm sounds.
*/
public class Radio71337 extends MivorioActivity implements View.OnClickListener,
    TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{

    private static boolean autoStartEnabled = true;

    // This value is the interval at which the track time indicator is updated.
    private static final int timeUpdateIntervalMillis = 1000;

    /**
     * These three codes serve several purposes at once. They are the context-menu group ids added
     * in onCreateTrackContextMenu, the cases switched on in onContextItemSelected, and the request
     * codes passed to ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell
     * which sound type was asked for.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Kept apart from the sound codes 1 to 3 so that onActivityResult can recognise a return from
     * the system write-settings screen and resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Group id for the track-info entry. It has to differ from the other group ids switched on in
     * onContextItemSelected (1 to 4 and 11 to 19), or a selection would run the wrong case.
     */
    private static final int CONTEXTMENU_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs. showDialog creates each dialog once through onCreateDialog,
     * then runs onPrepareDialog before each showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACKINFO_TASK = 3;

    /**
     * A single static instance shared by every Radio71337 instance. isParentReachable queries it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the theme id has not been looked up yet; onCreate fills it in.
     */
    int themeId = -1;

    /**
     * Together these record which sound action (1 to 3) and which row are waiting on a permission
     * answer. -1 in both means nothing is pending. They are set before any dialog or system screen
     * opens, and they are reset after the result arrives or the user cancels.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // The type of player to use.
    private PlayerType playerType = PlayerType.STREAM;

    // This is the service which plays the music (and runs in the background).
    private AudioService audioService;

    // Toast for displaying brief messages.
    private Toast toast = null;

    // Used to receive local broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * The colours used to tint the playback controls. applyToolbarColor overwrites primaryColor
     * when a swatch colour or a toolbar theme is available; otherwise the initial value stays.
     */
    private int toolbarColor;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called. onStart binds only when both are false, which prevents a second bind
     * while one is pending. onStop unbinds when either is set, so a bind still in flight is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both the context-menu entries and their handlers. While a flag is false its
     * entry is not added, and a selection of that group in onContextItemSelected does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The last text put into the track-title view. It is saved in onSaveInstanceState and
     * reapplied in onCreate. The Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to clear the title.
     */
    private String statusText;

    /**
     * blinkTask flips this flag on every tick. The time view is shown when the flag is true before
     * the flip and hidden when it is false.
     */
    private boolean timeBlinkOn = false;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * only into a null field, and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     * Info-task callbacks post their dialog work through it, so that work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog. onPrepareDialog reuses it to fill in the track fields, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and they are saved and restored so a recreated activity can redraw the same
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While it is non-null it is saved under
     * "GettingTrackInfo", so a recreated activity re-prepares the progress dialog and starts the
     * fetch again.
     */
    AudioItem pendingAudioItem;

    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null once results are handed to showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on another thread is seen by the UI thread.
     * isDifferentFromLastBad compares item URIs against it. A live stream whose URI equals it gets
     * empty stream info instead of a new ShoutcastInfoTask.
     */
    volatile String lastBad7Html;

    /**
     * When true, the playlist is loaded or expanded asynchronously by Radio71337_PlaylistManager
     * instead of being built in onCreate. The same flag makes onStop save the list to file and
     * onRestart reload it.
     */
    private boolean playlistExpandable;

    /**
     * Set when cacheConnection receives the service. While it is null, the cache actions in
     * onContextItemSelected send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The list shown in the RecyclerView. onServiceConnected replaces it with the service's own
     * instance when both describe the same playlist, so that the activity and the service share
     * one object.
     */
    private Playlist playlist;

    /**
     * Requests that track 0 play once both the service and the playlist are ready. onCreate clears
     * it, and it is cleared again after it is acted on.
     */
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The row to start automatically. It is read from the launch intent extra "AutoPlayTrack" only
     * on a fresh start, and -1 means none. refreshPlaylistAdapter or onServiceConnected consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    // The refresh menu item is displayed when the playlist is updating.
    private MenuItem refreshMenuItem;

    // The refresh action cannot be set if it is not available.
    // In that case this flag is set and the action will be set as soon as available.
    private boolean startProgressWhenReady;

    // Whether the refresh item is kept in the options menu.
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open; OK or cancel clears it. It is saved across
     * recreation, and when set onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private TrackInfoTask pendingTrackInfoTask;
    /**
     * Views looked up lazily and cached. trackTitleView and seekBar are reset to null in onStop,
     * and trackTitleView also in playTrack. A null trackTitleView tells updatePlaybackUi to take
     * the title from the service again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Called by TrackListAdapter when a row is tapped. It plays that row and logs a Play event.
     */
    @Override
    public void onTrackClick(int itemIndex)
    {
        // A negative index cannot name a row, so the tap is dropped before
        // playlist.setCurrentIndex sees it.
        if (itemIndex < 0)
        {
            // Index must be wrong
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71337");
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id.
     * onContextItemSelected reads both back. An invalid position or a missing playlist yields an
     * empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(Radio71337.CONTEXTMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony. isPhoneCapable hides it on devices whose phone
        // type is NONE.
        if (ringtoneEnabled && isPhoneCapable())
        {
            menu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(REQUEST_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(REQUEST_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            // Group 4 is the share action, handled by case 4 in onContextItemSelected.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio71337_activity_title);
    }

    /**
     * The category passed to the base class for analytics. It matches the literal "Radio" category
     * this class passes to Analytics.trackEvent.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The candidate parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * This runs when the user returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now holds and a sound request is pending, the
     * flow continues to the storage-permission step. Otherwise the pending request is dropped.
     * super still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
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

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the playback control buttons by view id. Each command goes to the service as a
     * started-service intent built from the service's own action strings.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            // Nothing happens until the service has connected, because the action strings and the
            // class come from the bound instance.
            if (audioService != null)
            {
                // The playlist is handed to the service first, so the play intent's TRACK_INDEX
                // refers to this list. With no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71337");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service holds this playlist, the skip is done by the service. Otherwise
            // only the local selection moves, and the list is redrawn so the rows show the new
            // current index.
            if (isPlayingCurrentPlaylist())
            {
                // If a track is playing then just skip to prev track:
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Otherwise, just select the prev track in the list:
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                int errorResId = R.string.error_no_playlist;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                // If a track is playing then just skip to next track:
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Otherwise, just select the next track in the list:
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                int errorResId = R.string.error_no_playlist;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles the shuffle mode. Any mode other than SEQUENTIAL, including one restored
            // from preferences, switches back to SEQUENTIAL.
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
            // playlist the current mode counts as OFF, so the first tap selects ONE_TRACK;
            // setRepeatMode still applies it to the service and to preferences.
            switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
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
     * The item id is the row position stored by onCreateTrackContextMenu. An id of -1 marks an
     * entry this class did not create, which goes straight to super. The group id then selects the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean deferHandling = false;
        switch (item.getGroupId())
        {
            // Setting any sound needs two grants. On API 23 and above the app must be able to
            // write system settings; after that, setSoundWithPermission checks storage permission.
            // When the first grant is missing, the request is remembered and the user is sent to
            // the settings screen after confirming.
            case REQUEST_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            // Shares the selected row as plain text. buildNowPlayingText returns an empty string
            // when the item has neither a title nor a URI, and the app-name message is used in
            // that case.
            case 4: // Share track
            {
                Intent shareIntent = null;
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String shareMessage = buildNowPlayingText(audioItem);
                            if (shareMessage.length() == 0)
                            {
                                shareMessage = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            int errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Downloads a non-live track and plays it once the download is done. A PLAY intent for
            // AudioService is wrapped in a PendingIntent and handed to the cache service. That
            // intent carries the row index, the player type 3, the playlist id, the
            // playlist-manager action prefix, the title, and a second PendingIntent that reloads
            // Radio71337_playlist.json, so the service can rebuild the list itself.
            case 11: // Download, then play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        String fromUri = audioItem.uri;

                        // Each PendingIntent takes its own code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playAfterCache = new Intent(
                            "com.mivorio.dev396765.app385832.audio.action.PLAY",
                            null, this, AudioService.class);
                        playAfterCache.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                        playAfterCache.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playAfterCache.putExtra(
                                "com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                playlist.id);
                        }

                        playAfterCache.putExtra(
                            "com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio71337_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playAfterCache.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                        }

                        // The load intent asks the playlist manager to read the same file name
                        // that loadPlaylist and savePlaylistToFile use.
                        Intent loadIntent = Radio71337_PlaylistManager.createLoadIntent(this,
                            "Radio71337_playlist.json");
                        playAfterCache.putExtra(
                            "com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent,
                                0));

                        PendingIntent autoPlayIntentRefresh = PendingIntent.getService(this,
                            requestCode,
                            playAfterCache,
                            0);
                        if (autoPlayIntentRefresh != null)
                        {
                            // When the cache service is bound it is called directly. Otherwise a
                            // DOWNLOAD intent with the same URI, AUTOPLAY set to true and the
                            // PendingIntent starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(fromUri, false, true, autoPlayIntentRefresh);
                            }
                            else
                            {
                                Intent i = new Intent(
                                    "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", fromUri);
                                i.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlayIntentRefresh);
                                startService(i);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71337");
                        }
                        else
                        {
                            int errorResId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Downloads without playing: the intent form sets AUTOPLAY to false and carries no
            // autoplay PendingIntent. Live streams and items that are not downloadable are
            // skipped.
            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent i = new Intent(
                                "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling a download needs a bound cache service. There is no intent fallback, so
            // the selection does nothing while the service is unbound.
            case 13: // Cancel download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: // Play now
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71337");
                break;

            // Pause and Stop act only when the row is the service's current track within this same
            // playlist. For any other row the selection is ignored. setAutoStart(false) is applied
            // before the command is sent.
            case 16: // Pause
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isCurrentTrack)
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: // Stop
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isCurrentTrack)
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // If the row is the current track, playback stops before its cache progress is reset
            // to 0. Other rows only have their progress reset, and that needs the bound cache
            // service. The list is redrawn only when something changed.
            case 18: // Remove from cache
            {
                if (audioService != null && playlist != null)
                {
                    boolean updateList = false;

                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isCurrentTrack)
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updateList = true;
                    }

                    if (updateList)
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

            // Deletes the cached file for the row's URI, either directly or through a DELETE
            // intent when the cache service is not bound.
            case 19: // Delete from cache
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent i = new Intent(
                                "com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                        else
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Remembers the item and opens the progress dialog. The fetch itself starts in
            // onPrepareDialog, which lets the same path restart it after recreation.
            case CONTEXTMENU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_TRACKINFO_TASK);
                    }
                }
                break;
            }

            default:
                deferHandling = true;
                break;
        }

        // Every recognised group returns true, including groups whose feature flag is off, so only
        // unknown groups reach super.
        if (deferHandling)
        {
            return super.onContextItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons and sets up the list. It
     * restores dialog and title state, then either builds the playlist at once or asks the
     * playlist manager for it, and finally sets the volume stream, ads and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71337_activity_title);

        // The ViewStub swaps in radio_controls. With NO_ID the inflated root keeps whatever id its
        // own layout gives it instead of taking one from the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not yet cached. Layouts without a given button are
        // tolerated, and the missing button simply gets no listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler view must exist in audio_main, because it is used without a null check here
        // and in later click handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppUtils.getThemeId(this);
        }

        // True when the activity is recreated while the info dialog was open or a fetch was
        // pending. In that case the playlist is loaded with a maximum age of 0 instead of one day.
        boolean retained = false;

        if (savedInstanceState != null)
        {
            retained = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retained;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
            {
                retained = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The extra is read only when there is no saved state, so a rotation does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist
        // and nothing new is started here. Otherwise an expandable list is requested from the
        // saved file, and a plain list is built synchronously from the four resource arrays.
        if (!Radio71337_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio71337_track_types, R.array.Radio71337_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day), or 0 while
                // track-info state is being restored.
                long maxExpirationMillis = (showingTrackInfo || retained)?
                    0 : (24L * 60 * 60 * 1000);

                loadPlaylist(maxExpirationMillis);
            }
            else
            {
                // The name, source, modes and id match those used by startPlaylistExpand, so both
                // routes describe the same playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71337/radio_playlist_80";

                playlistBuilder = playlistBuilder.fromResources(this,
                    R.array.Radio71337_track_files, R.array.Radio71337_track_titles,
                    R.array.Radio71337_track_descriptions, R.array.Radio71337_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                this.playlist = playlistBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is busy. On a fresh start the expandable flag is computed again; on
            // recreation the restored value is kept. The refresh spinner is shown only while an
            // expansion runs.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71337_track_types, R.array.Radio71337_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio71337_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Now load ads:
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        displayRotation = (display != null)? display.getRotation() : -1;

        // Set a default color for the widgets
        applyToolbarColor(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {

        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after the next
        // recreation.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }

            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        // The progress dialog stays up while a fetch runs. Cancelling it cancels the task, forgets
        // the pending item and removes the managed dialog, so the next showDialog builds a new
        // one.
        case DIALOG_TRACKINFO_TASK:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        removeDialog(DIALOG_TRACKINFO_TASK);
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

    /**
     * The share item is pinned to the action bar when shareMenuVisible is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set. A spinner requested
     * before the menu existed (startProgressWhenReady) is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancelling stops a fetch from delivering results to this destroyed instance.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingAudioItem = null;

        // The reference is only dropped here. The binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled tracks whether this class consumed the item. Anything left unhandled is passed to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Shows the no_current_track message in every case.
            case R.id.goto_current_track:
            {
                int errorResId = R.string.no_current_track;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the list position first, so restoreScrollPosition returns to it once the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71337");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            // The repeat entries change the mode without a toast. With no playlist they stay
            // unhandled and go to super.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // Builds the share text from the service's now-playing text when it has a track, with
            // a space and the URI appended for remote items. Otherwise it uses the playlist's
            // current item through buildNowPlayingText. If the text is still empty, the app-name
            // message is used.
            case R.id.share:
            {
                String shareMessage = "";
                if (this.audioService != null && audioService.hasTrack())
                {
                    String shareTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title, so it never appears in
                    // shared text.
                    if (shareTitle != null && shareTitle.length() > 0 &&
                        !shareTitle.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, shareTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (shareMessage.length() > 0)
                            {
                                shareMessage += " ";
                            }

                            shareMessage += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);

                startActivity(shareIntent);
                break;
            }

            // handled stays false for the shuffle entries, so after the mode changes the item is
            // also passed on to super.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The stop entry sends the service's stop action and returns true even while the
            // service is not bound.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback details to preferences on every pause, and ends the
     * retained-instance window.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it copies the saved fields
     * into the views. For the progress dialog it starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        View dialogView;
        switch (id)
        {

            case DIALOG_TRACK_INFO:
                // Each field (artist, album, year, Shoutcast status, description) shows its
                // heading, rule line and text only when it is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    dialogView = trackInfoView;
                    TextView titleText = (TextView)dialogView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    ScrollView scrollview = null;

                    View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineText = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)dialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeadingText!=null) artistHeadingText.setVisibility(View.VISIBLE);
                        if(artistLineText!=null) artistLineText.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeadingText!=null) artistHeadingText.setVisibility(View.GONE);
                        if(artistLineText!=null) artistLineText.setVisibility(View.GONE);
                        if(artistText!=null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineText = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)dialogView.findViewById(R.id.album_text);
                    if(trackInfoAlbum!=null && trackInfoAlbum.length()>0){
                        if(albumHeadingText!=null) albumHeadingText.setVisibility(View.VISIBLE);
                        if(albumLineText!=null) albumLineText.setVisibility(View.VISIBLE);
                        if(albumText!=null){
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(albumHeadingText!=null) albumHeadingText.setVisibility(View.GONE);
                        if(albumLineText!=null) albumLineText.setVisibility(View.GONE);
                        if(albumText!=null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineText = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)dialogView.findViewById(R.id.year_text);
                    if(trackInfoYear!=null && trackInfoYear.length()>0){
                        if(yearHeadingText!=null) yearHeadingText.setVisibility(View.VISIBLE);
                        if(yearLineText!=null) yearLineText.setVisibility(View.VISIBLE);
                        if(yearText!=null){
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(yearHeadingText!=null) yearHeadingText.setVisibility(View.GONE);
                        if(yearLineText!=null) yearLineText.setVisibility(View.GONE);
                        if(yearText!=null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineText = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)dialogView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0){
                        if(shoutcastHeadingText!=null) shoutcastHeadingText.setVisibility(View.VISIBLE);
                        if(shoutcastLineText!=null) shoutcastLineText.setVisibility(View.VISIBLE);
                        if(shoutcastText!=null){
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(shoutcastHeadingText!=null) shoutcastHeadingText.setVisibility(View.GONE);
                        if(shoutcastLineText!=null) shoutcastLineText.setVisibility(View.GONE);
                        if(shoutcastText!=null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineText = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)dialogView.findViewById(R.id.description_text);
                    if(trackInfoDescription !=null && trackInfoDescription.length()>0){
                        if(descriptionHeadingText!=null) descriptionHeadingText.setVisibility(View.VISIBLE);
                        if(descriptionLineText!=null) descriptionLineText.setVisibility(View.VISIBLE);
                        if(descriptionText!=null){
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            final ScrollView scrollView = scrollview;
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout. Before the
                                // description has been measured, scrollTo would be limited to the
                                // empty content.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }else{
                        if(descriptionHeadingText!=null) descriptionHeadingText.setVisibility(View.GONE);
                        if(descriptionLineText!=null) descriptionLineText.setVisibility(View.GONE);
                        if(descriptionText!=null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // The task depends on the item's type. A live stream gets ShoutcastInfoTask, unless
            // its URI equals lastBad7Html, in which case empty info is shown at once. An asset
            // gets AssetInfoTask on an opened file descriptor. Anything else gets StreamInfoTask
            // on its URI.
            case DIALOG_TRACKINFO_TASK:
                if (this.pendingAudioItem != null)
                {
                    final AudioItem item = pendingAudioItem;
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(item.uri))
                        {
                            this.pendingAudioItem = item;
                            Radio71337StreamInfoListener infoListener = new Radio71337StreamInfoListener(this, item);
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        this.pendingAudioItem = item;
                        Radio71337TrackInfoListener infoListener = new Radio71337TrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // The asset path is prefixed with the playlist folder when there
                                // is one. For example, folder "radio" and URI "a.mp3" give
                                // "radio/a.mp3", while an empty or null folder leaves "a.mp3".
                                String assetUri = (folderName != null && !"".equals(folderName))?
                                    (folderName + "/" + fileName) : fileName;
                                AssetFileDescriptor fd = getAssets().openFd(assetUri);
                                assetInfoTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared so a
                                // recreation does not retry, and the error is posted to run after
                                // this preparation finishes.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (handler != null)
                                {
                                    handler.post(new AssetErrorAction(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // The progress dialog was prepared without a pending item. The action posted
                    // here handles that case, and an analytics event records it.
                    if (handler != null)
                    {
                        handler.post(new NoTrackInfoAction(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer. The request code names the sound type, and
     * pendingTrackIndex names the row. A denial or an empty result array does nothing. The pending
     * pair is cleared after every result, including results forwarded to super.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to a stopped screen with an expandable list, the ads are refreshed and the
     * manager's status is read. EXPANDED triggers a fresh expansion, and SAVED reloads the file
     * with a one-day (86,400,000 ms) maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio71337_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxExpirationMillis = 24L * 60 * 60 * 1000;
                loadPlaylist(maxExpirationMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change. onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, lastBad7Html, the dialog state and
     * fields, the refresh-action flags, the expandable flag and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open. Without it, onCreate falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three local receivers. LocalBroadcastManager
     * delivers only broadcasts sent within this app's process. It then refreshes the controls,
     * which does nothing until the service has connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service (if necessary):
        //
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is written to file unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio71337_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again. The blink and the
        // pending time updates are stopped, the time view is left visible, and the refresh spinner
        // is collapsed.
        trackTitleView = null;
        seekBar = null;
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    /**
     * -1 means no vibrant colour was found, so only the control tint is updated and the controls
     * bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBar != null)
            {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout to the base class, which inflates it.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", year "1999", no album
     * gives "Song (A, 1999)". A shareable item then gets " " plus its URI. With no title, the URI
     * alone is used. The result is wrapped in the listening_to string; empty text stays empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String trackTitle = "";
        if (audioItem != null)
        {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                trackTitle = itemTitle;

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";

                    if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasAlbum)
                        {
                            trackTitle += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (audioItem.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += audioItem.uri;
                }
            }
            else
            {
                // Just report the name of the stream:
                //
                String trackFile = audioItem.uri;
                if (trackFile != null && trackFile.length() > 0)
                {
                    trackTitle = audioItem.uri;
                }
            }
        }

        // An empty result is returned as an empty string, so callers can substitute their own
        // fallback.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Before API 23 no runtime grant exists, so writing system settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
    * Check if this device is a phone.
    *
    * This method is used to determine if the "Set Ringtone" function
    * is available - this function is not available if the device is
    * just an Android tablet, as opposed to a phone.
    */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyService =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable. Otherwise the device counts as a
        // phone unless its phone type is PHONE_TYPE_NONE.
        if (telephonyService == null)
        {
            return true;
        }
        return (telephonyService != null)?
            (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
    }

    /**
     * Returns false when the cache service is unbound or the URI is null or empty. Otherwise the
     * cache service maps the URI to a file path, and the file's existence on disk decides.
     * CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFile(String contentUri)
    {
        boolean cached = false;
        if (audioCacheService != null)
        {
            if (contentUri != null && contentUri.length() > 0)
            {
                cached = (new File(audioCacheService.getFilePath(contentUri))).exists();
            }
        }

        return cached;
    }

    /**
     * A null URI counts as not different, so it takes the empty-info path in onPrepareDialog.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * This compares playlists, not playback state. A paused or stopped service that holds this
     * same list also counts.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null)?
            (playlist.isSameAs(audioService.getPlaylist())) : false;
    }

    /**
     * Asks the playlist manager to load Radio71337_playlist.json if it is no older than the given
     * age. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxLongevityMilliseconds)
    {
        Intent intent = new Intent(
            "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.action.LOAD",
            null, this, Radio71337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71337_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLongevityMilliseconds);

        startService(intent);
    }

    /**
    * Name of the analytics event for this activity type.
    */
    private static String getEventName()
    {
        String eventLab = "Radio";
        String eventTag = "_event";
        return eventLab.toLowerCase() + eventTag;
    }

    /**
     * Records the pending request, then asks the user to confirm. OK opens the system
     * write-settings screen for this package, which reports back through onActivityResult with
     * code 50. Cancel, the negative button or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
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
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Brings a newly loaded playlist into line with what the service is playing, then hands it to
     * the service. If the service's list differs from the activity's and is not the same playlist,
     * the method returns without handing anything over. Otherwise the service's current item is
     * located in the new list and made current there, and the service's playback state is copied.
     */
    private void applyPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist currPlaylist = audioService.getPlaylist();
            if (currPlaylist != null)
            {
                Playlist.prepare();

                if (!currPlaylist.matches(this.playlist))
                {
                    boolean isSamePlaylist = currPlaylist.isSameAs(playlist);
                    if (!isSamePlaylist)
                    {
                        return;
                    }

                    AudioItem playbackItem = null;
                    // The service's own index is trusted only when the item at that index is the
                    // item being played. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by URI. For example, a track at old index 3
                    // that sits at index 5 after expansion becomes current index 5.
                    int playingIndex = currPlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(
                        (playbackItem = currPlaylist.getItem(playingIndex)),
                        audioService.getCurrentItem()))
                    {
                        playbackItem = audioService.getCurrentItem();
                        if (playbackItem != null)
                        {
                            playingIndex = playlist.indexOf(playbackItem);
                            if (playingIndex == -1)
                            {
                                playingIndex = playlist.indexOfUri(playbackItem.uri);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the list's current index
                    // as it was.
                    if (playlist.isValidIndex(playingIndex))
                    {
                        playlist.setCurrentIndex(playingIndex);
                    }
                }

                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist. It then restores
     * the saved scroll position and runs any pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio71337));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // The requested track starts only if the service is stopped, or paused while holding a
            // different playlist. A service paused on this same list stays paused. autoPlayTrack
            // is cleared either way, so the request runs at most once.
            if (autoPlayTrack >= 0)
            {
                boolean switchingPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !switchingPlaylists))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean switchingPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !switchingPlaylists))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the row saved under "listIndex" in the activity's private preferences. The
     * default is row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example when the list is empty, so row 0 is
            // stored instead.
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt("listIndex", index);
                    // The playback state name and the current index are stored with the list
                    // position.
                    if (playlist != null)
                    {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Only the file name travels in the intent. The playlist itself is handed over through the
     * manager's static setter just before the service starts.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent(
            "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.action.SAVE",
            null, this, Radio71337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71337_playlist.json");

        Radio71337_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects. It then stores the mode name under PLAYLIST_MODE, where getShuffleMode
     * reads it first. An empty or null message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, and persists its name under
     * REPEAT_MODE. Newly built or loaded playlists in this class set RepeatMode.OFF themselves.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * The same click listener receives both buttons and tells them apart by the which argument.
     * The cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener  cancelListener
    ) {

        Dialog confirmDialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();

        confirmDialog.show();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu does the expansion once the item exists.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Checks that external storage is mounted, that the row is valid, that the item is not a live
     * stream, and that a ringtone is set only on a phone. It then passes the item, the playlist
     * folder and the ringtone type to SetRingtoneService. Each failed check shows a toast naming
     * the sound type.
     */
    private void setSoundFromItem(int trackIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = (playlist.isValidIndex(trackIndex))? playlist.getItem(trackIndex) : null;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent soundIntent = new Intent(this, SetRingtoneService.class);
                soundIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                soundIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                soundIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(soundIntent);
            }
            else
            {
                int errorResId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            int errorResId = R.string.error_no_playlist;
            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The second permission step, for storage. If storage permission is missing, the user either
     * sees an explanation first or is asked at once. Both routes reuse the request code, so
     * onRequestPermissionsResult knows which sound to set. If it is already granted, the sound is
     * set immediately and the pending pair is cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested once
                // the user confirms.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(Radio71337.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEUTRAL:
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
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Looks up the time view on first use, and skips the update while the layout has none.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // The text is recorded even when no title view exists, so onSaveInstanceState still saves
        // it.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Reuses a single Toast, so rapid taps replace the message on screen instead of queuing new
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the primary colour from the swatch, or with -1 from the toolbar theme, keeping the
     * current value when neither applies. secondaryColor is derived from the theme when one is
     * set. The play, pause and stop buttons and both text views are tinted with the primary
     * colour.
     */
    private void applyToolbarColor(int vibrantColor)
    {
        if (vibrantColor != -1)
        {
            primaryColor = vibrantColor;
        }
        else
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }

        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives the display name used in the failure toasts. Any type other than ringtone,
     * notification or alarm throws.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins, and valueOf throws on a name that is not a ShuffleMode.
     * Without a stored value, the mode comes from the activity's playlist, then from the service,
     * then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null)
        {
            playlistMode = (this.playlist != null)? playlist.shuffleMode :
                ((audioService != null)? audioService.getShuffleMode() :
                    Playlist.ShuffleMode.SEQUENTIAL);
        }

        return playlistMode;
    }

    /**
     * Marks the row current, then plays it through the service using the item from the adapter.
     * Without a connected service only the index changes. Clearing trackTitleView makes the next
     * updatePlaybackUi take the title from the service again.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // If the service is not yet bound, the play intent is also used to bind, and the UI
            // then refreshes in onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Ends a track-info fetch: like showTrackInfo, it clears the task and the pending item so a
     * rotation after this point does not restart it.
     */
    void clearPendingRequest()
    {
        trackInfoTask = null;
        pendingAudioItem = null;
    }

    /**
     * The info dialog opens scrolled to its top; onPrepareDialog fills it from the trackInfo fields.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Info tasks call this through their listeners when a fetch ends. The task and the pending
     * item are cleared at once. The dialog work is posted to the handler, so it runs on the UI
     * thread after the current callback.
     */
    void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null)
        {
            final AudioItem item = audioItem;
            final StreamInfo result = streamInfo;
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACKINFO_TASK);
                    // The comparison is by identity with the shared empty instance. For example,
                    // item "Station" with song "Song" gives "Station", two line separators, then
                    // "Song". The Shoutcast text has five lines: online status, current and unique
                    // listeners, peak, maximum and bitrate.
                    if (result != null && result != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0)?
                            (item.title + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;
                        trackInfoShoutcast = getString((result.status != 0)?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                    result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                    result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                    result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info supplies no artist, album or year, so those sections are hidden.
                    // The description comes from the playlist item, and the dialog opens scrolled
                    // to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEvent("Radio", "Show Track Info",
                        (isDifferentFromLastBad(item.uri))?
                            "Valid 7.html" : "Invalid 7.html");
                }

            });
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's name, id and modes. It
     * then sends the four resource-array ids and the file name with SAVE_AFTER_EXPANDING set, and
     * shows the spinner. The expanded list returns through the PLAYLIST_EXPANDED broadcast.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent(
            "com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio71337_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71337/radio_playlist_80";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio71337_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71337_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71337_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71337_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71337_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71337_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void updatePlayPauseButtons(boolean show)
    {
        // The pause button shows only when playback is on and the service holds this playlist. In
        // every other case the play button shows instead.
        show = show && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is taken from the service
     * only when the cached view was dropped, so a title set from broadcasts is not overwritten. A
     * position of -1 shows "0:00".
     */
    private void updatePlaybackUi()
    {
        if (this.audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getPosition();
                setTimeText(
                    (seekPosition != -1)?
                    TimeFormatter.format(seekPosition) : "0:00");

                if (this.audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing first keeps a single progress chain running. The next tick comes
                    // 1000 ms later.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, timeUpdateIntervalMillis);
                }
            }
            else
            {
                // Initialize the elapsed time to 0:00:
                setTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * On connection the service instance is taken from the binder's serviceRef. The controls are
     * refreshed, and the time blink starts if playback is paused. The service is then given this
     * playlist when its own is empty, or this playlist is replaced by the service's instance when
     * both are the same list. A pending auto-play runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder audioBinder)
        {
            audioService = (AudioService)((ServiceBinder)audioBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist == null || aPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(aPlaylist))
                {
                    // After this the activity, the adapter and the service share one Playlist
                    // object, so index and state changes made by the service show in the list.
                    playlist = aPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(aPlaylist);
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared. The audioService reference stays until onDestroy, so
        // later calls still reach the old instance.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at "audio_cache.dat" and asked to merge in this
     * screen's "Radio71337_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder cacheBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)cacheBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71337_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTrackInfoTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(
                    timeBlinkOn?
                    View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Shows the service's position and reposts itself every 1000 ms while playback continues. It
     * posts on the seek bar when one is cached and on the time view otherwise, and it stops when
     * isPlaying() turns false. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, timeUpdateIntervalMillis);
                    }
                }
                else
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, timeUpdateIntervalMillis);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Keeps the controls in step with the service's local broadcasts. Every broadcast is ignored
     * while the service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateStr);

                switch (playbackState)
                {
                    // Stopped resets the seek bar and time, shows the play button, stops the blink
                    // with the time left visible, and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop the time blink task:
                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            // This resets the status text:
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the time to "0:00".
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                           seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;

                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int currentTime = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setTimeText(TimeFormatter.format(currentTime));
                }
                else
                {
                    int currentTime = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentTime));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, the title is cleared
                // instead of showing the new text, unless it already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                {
                    // This resets the status text:
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
            {
                // A playback error replaces the track title with the service's message. A
                // broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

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
     * Applies playlists delivered by the playlist manager. A load that fails starts an expansion,
     * and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist loadedPlaylist;
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the field is replaced, so it compares the service's list
                // with the old playlist. It decides whether the service should also switch to the
                // new one. A service with no playlist counts as the same.
                boolean isSamePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                if ((loadedPlaylist = Radio71337_PlaylistManager.getCurrentPlaylist()) != null)
                {
                    // A loaded list starts with repeat OFF and the stored shuffle mode. It is
                    // applied to the service, shown, and written back to file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistToFile();

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // An expanded list is handled like a loaded one, except it is not saved here,
                // because the expand request already asked the manager to save. The spinner is
                // hidden whether or not a playlist arrived.
                boolean isSamePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                if ((loadedPlaylist = Radio71337_PlaylistManager.getCurrentPlaylist()) != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app385832.Radio71337.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws if the STATUS string does not name a PlaylistStatus. Only
                    // ERROR_EXPANDING has any effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's records for each playlist item into line with the files on disk,
     * off the UI thread. With a bound audio service it also queues downloads, resets stale play
     * states and marks the current item. The radio field must point at the activity before execute
     * is called.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio71337 radio;

        @Override
        protected Object doInBackground(Object[] parameters)
        {
            boolean cacheUpdated = false;
            Playlist nowPlaying = radio.playlist;
            if (nowPlaying != null && radio.audioCacheService != null)
            {
                // networkConnected holds NetworkState.isStorageReadable(), and wifiConnected holds
                // NetworkState.isConnected(). Both are read once per run.
                boolean networkConnected = NetworkState.isStorageReadable();
                boolean wifiConnected = NetworkState.isConnected();

                if (radio.audioService != null)
                {
                    // When the service holds a different playlist, AudioItem.empty() stands in for
                    // the now-playing item, so no row matches it.
                    boolean matchingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem nowPlayingItem =
                        matchingPlaylist? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = radio.playlist.size();
                    int trackIndex = 0;
                    for (trackIndex = 0; trackIndex < trackCount; trackIndex++)
                    {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next row.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem track = radio.playlist.getItem(trackIndex);
                        if (track == null) continue;

                        String itemUri = track.uri;
                        boolean isNowPlaying = track.isSameAs(nowPlayingItem);
                        if (radio.audioCacheService.isDownloaded(itemUri))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded)
                            {
                                // A downloaded flag is kept only when networkConnected is true and
                                // the cached file exists. Otherwise the flag is cleared.
                                if (!(networkConnected && radio.isCachedFile(cacheItem.fileName)))
                                {
                                    radio.audioCacheService.setDownloaded(itemUri, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (networkConnected && radio.isCachedFile(cacheItem.fileName))
                                {
                                    radio.audioCacheService.setDownloaded(itemUri, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                cacheUpdated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED item starts downloading only when wifiConnected is true and
                            // the item is downloadable and not a live stream.
                            if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                {
                                    radio.audioCacheService.downloadFile(track.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!matchingPlaylist || !isNowPlaying))
                            {
                                radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while the service plays
                        // and PAUSED while it is paused. A stopped service leaves the mark as it
                        // is.
                        if (matchingPlaylist)
                        {
                            if (isNowPlaying)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    cacheUpdated = true;
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the downloaded flags and DOWNLOADED
                    // states are reconciled.
                    int trackCount = radio.playlist.size();
                    int trackIndex = 0;
                    for (trackIndex = 0; trackIndex < trackCount; trackIndex++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem track = radio.playlist.getItem(trackIndex);
                        if (track == null) continue;

                        String itemUri = track.uri;
                        if (radio.audioCacheService.isDownloaded(itemUri))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUri);

                            if (cacheItem.downloaded)
                            {
                                if (!(networkConnected && radio.isCachedFile(cacheItem.fileName)))
                                {
                                    radio.audioCacheService.setDownloaded(itemUri, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (networkConnected && radio.isCachedFile(cacheItem.fileName))
                                {
                                    radio.audioCacheService.setDownloaded(itemUri, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            // The result says whether any record changed, and onPostExecute uses it to decide on a
            // redraw.
            return cacheUpdated? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The list is redrawn only when a record changed and the task was not cancelled
            // meanwhile.
            Boolean cacheUpdated = (Boolean)result;
            if (!isCancelled() && cacheUpdated)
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
