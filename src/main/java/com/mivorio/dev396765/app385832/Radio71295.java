/*
 * Runs a list screen of radio tracks: it builds or loads a playlist from resource arrays through
 * Radio71295_PlaylistManager, shows it in a RecyclerView through TrackListAdapter, and sends play,
 * pause, stop, next and previous commands to AudioService as intents. onStart binds to
 * AudioService and registers local broadcast receivers, and onStop undoes both. While that binding
 * is up, broadcasts from the service and from the playlist manager update the title, the time
 * text, the play/pause buttons and the list. The activity's playlist and the service's playlist
 * are tied together whenever isSameAs reports the same tracks, and shuffle and repeat modes are
 * saved to shared preferences. Context menu actions share text, show a track info dialog filled by
 * background tasks, and hand ringtone requests to SetRingtoneService after permission checks.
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

public class Radio71295 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady when a header color other than -1 arrives, and then
     * painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in instance state, and it is compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * A value of -1 means the theme has not been looked up yet. onCreate fills it from AppUtils,
     * and the share actions use it to get the app name for their fallback text.
     */
    int themeId = -1;
    /**
     * Ringtone request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It
     * outlives the permission dialogs, and its value doubles as the storage permission request
     * code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the ringtone request waiting on a permission, or -1 when none is
     * waiting; it is always cleared together with pendingRingtoneType.
     */
    private int pendingRingtoneItem = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept by showToast so that each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Replaced in applyThemeColor by the theme's primary color or by the swatch text color, and
     * used to tint the play, pause and stop icons and the title and time text.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Service instance taken from the binder in audioConnection. It is null until the first
     * connection and again after onDestroy, so methods copy it to a local and null-check it before
     * use.
     */
    private AudioService audioService;
    /**
     * Set when audioConnection connects and cleared in onStop or on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that onStart does
     * not bind a second time; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindPending = false;
    /**
     * These flags gate the ringtone, notification and alarm entries of the context menu and their
     * handlers. No code in this class assigns them again, so of those three plus share only the
     * share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by cacheConnection. When it is null, the download, play-offline and delete actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCache cacheStatusHelper;
    private boolean blinkVisible = false;
    /**
     * Each run of the timer flips the visibility of the current time text, so a paused position
     * flashes. Nothing happens until the time view has been found.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view is shown or hidden according to the flag first, and the flag is flipped
                // afterwards, so successive ticks alternate.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The Handler is created while the activity is being built, so posts go to the UI thread. The
     * track info results and the lookup error toasts reach the dialogs through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Position asked for by the launching intent's "AutoPlayTrack" extra, or -1. It is consumed by
     * whichever comes first: the service connection or refreshTrackList.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is set, the first track (position 0) is played once the
     * service and the playlist are both ready; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. It is set by showTrackInfo, cleared
     * by the dialog's OK and cancel handlers, and kept across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog. setTrackInfo writes them,
     * onPrepareDialog shows them, and they survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup has been requested, or is running, for the progress dialog. It is
     * parcelled into the saved state so that a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup in progress. It is cancelled by onDestroy and by cancelling the progress dialog, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose Shoutcast lookup gave no data. isNewBadPage compares
     * against it so that the same stream is not queried again, and it is kept in the saved state.
     */
    volatile String lastBadPage;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether the
     * playlist goes through the manager, whether onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list's playlist. It can be replaced by the manager's loaded or expanded playlist, or by
     * the service's own object when both hold the same tracks.
     */
    private Playlist playlist;
    /**
     * Background pass over the cache states; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as -1, names no row, so nothing is played and nothing is
        // logged.
        if (position < 0) {
            return;
        }

        // Plays the clicked row first; the analytics event is sent afterwards.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71295");
    }

    /**
     * The group id of each entry encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. For example, a share entry for row 5 is group 4 with
     * item id 5.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid position or when no playlist exists yet.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The track info entry (group 6) is added only when the row has an item; otherwise the
        // header falls back to a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, because setRingtoneFromItem refuses
        // ringtones on devices without telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the mode to both the activity's playlist and the service's playlist, because they can
     * be separate objects. The enum name is then stored under PLAYLIST_MODE for getShuffleMode to
     * read, and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        AudioService service = audioService;
        Playlist svcPlaylist = service != null ? service.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name; getShuffleMode converts it back with
                // valueOf, which throws for a name that no longer exists.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through setRepeatMode rather than through its playlist's field. The
     * mode is stored under REPEAT_MODE, and a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll position and playback details to the activity's preferences before
        // the screen can be killed.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager, and only when the manager does
        // not report a save or an expansion in progress.
        if (playlistExpandable && !Radio71295_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected. Both flags are
        // reset so that the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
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
        // Dropping the cached title view makes the next updatePlaybackUi fetch the now-playing
        // text from the service again.
        trackTitleView = null;
        seekBar = null;

        if (blinkController != null) {
            blinkController.stop();
        }
        // Blinking may have left the time text hidden, so it is made visible again, and any
        // pending progressUpdater posts on it are removed.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service and item references as the activity goes
        // away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareVisible is set, the share action sits on the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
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
        // The refresh item is kept only for playlists that can be expanded, and its reference is
        // stored for the spinner. A spinner requested before the menu existed (progressWhenReady)
        // starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Branches that set handled consume the item. For the rest, including both shuffle
        // entries, handled stays false and the item also reaches super.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The go to current track entry only shows a notice on this screen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries act and consume the item only when a playlist exists.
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
            case R.id.refresh:
                // Refresh saves the scroll position and then rebuilds the playlist from the
                // resource arrays through the manager; the spinner runs until the
                // PLAYLIST_EXPANDED or ERROR broadcast arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71295");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            case R.id.share:
                String listeningTo = "";

                // First choice: the service's now-playing text, unless it is empty or equals
                // no_track, plus the URL of a remote current item. For example, "Song" with URL u
                // gives listening_to("Song") + " " + u.
                if (audioService != null && audioService.hasTrack()) {
                    // Find listeningTo string for currently playing track
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URL is added after a space when text is already present; otherwise it
                    // stands alone.
                    if (currentItem != null && currentItem.isRemote()) {
                        String url = currentItem.uri;
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Find listeningTo string for most recently played track
                    AudioItem currentItem = playlist.getCurrentItem();
                    // Second choice, when the service has no track: the playlist's most recent
                    // item, formatted by getListeningText.
                    listeningTo = getListeningText(currentItem);
                }

                // Last choice: listening_to with the app name, so the shared text is never empty.
                if (listeningTo.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes through startService with the service's own stop action, not through a
                // direct method call.
                AudioService service = audioService;
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, then appends the URL for
     * remote items. For example, title "Intro" with artist "Band" and no album or year gives
     * "Intro (Band)". With no title the URL alone is used. A non-empty result goes through the
     * listening_to format; an item with no text yields "".
     */
    private String getListeningText(AudioItem item) {
        // Worked case: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". Add
        // the URL for a remote item, and the listening_to format wraps the whole string.
        String listeningTo = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackInfo = track;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.isRemote()) {
                    String url = item.uri;
                    trackInfo = ((trackInfo.length() > 0) ? trackInfo + " " : trackInfo) + url;
                }
                listeningTo = trackInfo;
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        listeningTo = listeningTo.length() > 0 ? this.getString(R.string.listening_to, listeningTo) : "";
        return listeningTo;
    }

    private void expandPlaylist() {
        // Sends an EXPAND request to the manager. The answer comes back as a PLAYLIST_EXPANDED or
        // ERROR broadcast, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71295_PlaylistManager.class);

        // An empty automatic playlist carries the name, modes and owner class. It is placed in the
        // manager's static slot before the service is started, and the receivers later read the
        // result back with getCurrentPlaylist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio71295/radio_playlist_42";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle follows the stored preference, while repeat starts OFF; the receiver applies
        // getDefaultRepeatMode again when the result arrives.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio71295_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // The manager gets resource ids rather than data: track files, titles, descriptions and
        // types, plus the JSON file to write once expansion is done.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71295_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71295_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71295_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71295_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71295_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now, or is deferred through progressWhenReady if the menu does not
        // exist yet.
        startRefreshSpinner();
    }

    /**
     * Second gate of a ringtone request, after write-settings. It records the pending type and
     * row, then asks for storage permission, either after a rationale dialog or directly. The
     * checkType (1 to 3) is the request code, so onRequestPermissionsResult can map the answer
     * back.
     */
    private void setRingtoneWithPermission(int checkType, int position) {
        pendingRingtoneType = checkType;
        pendingRingtoneItem = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the system for the permission. Cancel, or any other
                                // button, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio71295.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingRingtoneItem = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                            }
                        });
            } else {
                // The pending fields stay set here; onRequestPermissionsResult reads them and then
                // clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        checkType);
            }
        } else {
            // With the permission already granted, the menu type is mapped to a RingtoneManager
            // type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM. Other values do
            // nothing, and the pending state is cleared in every case.
            switch (checkType) {
                case 1: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                }
            }
            pendingRingtoneType = -1;
            pendingRingtoneItem = -1;
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button constant it
        // receives. Dismissal with back goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // A device is treated as having telephony unless the TelephonyManager reports
        // PHONE_TYPE_NONE; when the manager is unavailable, the answer stays true.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * First gate of a ringtone request on API 23 and up. It explains the need, then opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * resumes.
     */
    private void requestWriteSettingsPermission(final int checkType, int position) {
        pendingRingtoneType = checkType;
        pendingRingtoneItem = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen expects the "package:" scheme followed by
                                // the application id.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                    }
                });
    }

    /**
     * Takes RingtoneManager type values, not the menu group numbers: 1 ringtone, 2 notification, 4
     * alarm. Any other value throws IllegalArgumentException, which would escape from the toast
     * calls in setRingtoneFromItem.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        int position = item.getItemId();
        // Entries not built by onCreateTrackContextMenu can carry -1; those go to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 come from onCreateTrackContextMenu. Groups 11 to 19 are download and
        // playback actions on the same row.
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm follow the same order: write-settings permission
            // first, then storage permission, then SetRingtoneService.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    // Sharing a row uses the same formatting as the toolbar share, with the app
                    // name as the fallback. A missing playlist or a missing item gives an error
                    // toast instead.
                    if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String listeningText = getListeningText(track);
                                if (listeningText.length() == 0) {
                                    listeningText = this.getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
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
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    // Info: the item is recorded and the progress dialog (id 3) is shown;
                    // onPrepareDialog for that id starts the lookup.
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(DIALOG_TRACK_INFO + 1);
                    }
                }
                break;
            }
            case 11: {
                // Play offline
                if (playlist != null) {
                    // Play offline applies only to downloadable, non-live tracks: the file is
                    // downloaded first, and playback starts afterwards.
                    AudioItem track = playlist.getItem(position);
                    if (track != null && (track.isDownloadable() && !track.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.
                        // PendingIntents that differ only in their extras would otherwise be
                        // treated as the same one and reuse its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String streamDesc = track.title;
                        // This play intent is what the cache service fires after the download, so
                        // it carries everything the service needs on its own: index, player type,
                        // playlist id, manager prefix and title.
                        Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71295_PlaylistManager.getActionPrefix());
                        if (streamDesc != null && !streamDesc.isEmpty()) {
                            intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", streamDesc);
                        }

                        // A second PendingIntent lets the service reload this screen's saved
                        // playlist file if it needs to.
                        Intent loadIntent = Radio71295_PlaylistManager.createLoadIntent(this, "Radio71295_playlist.json");
                        // Flags 0 create the PendingIntent or reuse a matching one with the same
                        // request code.
                        intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            AudioCacheService service = audioCacheService;
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true passes the same
                            // PendingIntent to the service.
                            if (service != null) {
                                service.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71295");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    // Download without autoplay, for downloadable non-live tracks, either directly
                    // or through a DOWNLOAD intent with AUTOPLAY false.
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            Intent downloadIntent;
                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService == null) {
                                downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(track.uri);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                AudioCacheService service = audioCacheService;
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                if (playlist != null && service != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        service.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play online
                playTrack(position);

                // Groups 14 and 15 both stream the row the same way as a tap.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71295");
                break;
            }
            case 16: {
                // Pause
                AudioService service = audioService;
                // Pause and stop act only when the service plays this screen's playlist and the
                // row is its current track, so other rows' menus cannot stop unrelated playback.
                // Autostart is turned off first.
                if (service != null && playlist != null) {
                    boolean playlistTheSame = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistTheSame && playlist.isCurrentIndex(position)) {
                        service.playerType = 3;
                        service.setAutoStart(false);
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    }
                }
                break;
            }
            case 17: {
                // Stop
                AudioService service = audioService;
                if (service != null && playlist != null) {
                    boolean playlistTheSame = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistTheSame && playlist.isCurrentIndex(position)) {
                        service.playerType = 3;
                        service.setAutoStart(false);
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    }
                }
                break;
            }
            case 18: {
                AudioService service = audioService;
                // Resets the saved progress of a row to 0. The current row's playback is also
                // stopped; for other rows, only progress is reset, and only with the cache service
                // bound. The list redraws only when something changed.
                if (service != null && playlist != null) {
                    boolean playlistTheSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean notifyDataChange = false;
                    if (playlistTheSame && playlist.isCurrentIndex(position)) {
                        service.playerType = 3;
                        service.setAutoStart(false);
                        service.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        notifyDataChange = true;
                    } else if (audioCacheService != null) {
                        String trackGuid = playlist.getUri(position);
                        audioCacheService.setProgress(trackGuid, 0);
                        notifyDataChange = true;
                    }
                    if (notifyDataChange) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    // Deletion goes through the bound cache service, or through a DELETE intent
                    // when it is not bound.
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        AudioCacheService service = audioCacheService;
                        if (service == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", track.uri);
                            this.startService(deleteIntent);
                        } else {
                            service.deleteFile(track.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every recognised group reports the item as consumed, even when its conditions stopped
        // the action.
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant now holds and a request is pending, the flow continues to the storage permission
        // step; otherwise the request is dropped. super still receives every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneItem != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneItem);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the checkType values passed to requestPermissions. An empty
        // grantResults, as happens when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, granted or not, and after unrelated
        // request codes too.
        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }

    private void setRingtoneFromItem(int position, int type) {
        // The checks run in order: external storage mounted, playlist present, valid item, not a
        // live stream, and telephony for ringtones. Each failure shows its own toast; only when
        // all pass does SetRingtoneService get the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the activity's playlist to the service and sends its current index. The index
        // is 0 when no playlist exists, and it can be -1 when the playlist has no current track.
        if (id == R.id.play) {
            AudioService service = audioService;
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 3;
                int playlistPosition = 0;
                if (playlist != null) {
                    playlistPosition = playlist.getCurrentIndex();
                }
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlistPosition);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71295");
            }
        }
        else if (id == R.id.pause) {
            AudioService service = audioService;
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            AudioService service = audioService;
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the activity's playlist index moves and the list redraws, without starting
            // playback.
            if (isPlayingOurPlaylist()) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode through getShuffleMode, so it follows the
            // preference even when the in-memory playlist differs.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // each time. A missing playlist or mode counts as OFF, so the first press selects
            // ONE_TRACK.
            Playlist.RepeatMode nextRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (nextRepeatMode) {
                case OFF:
                    nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    nextRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private boolean isPlayingOurPlaylist() {
        // True only when the service's playlist holds the same tracks as this screen's; many UI
        // updates are skipped otherwise.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        // The keys written here are read back in onCreate. The pending item tells the new instance
        // that a lookup was running, and the scroll position is stored only while the info dialog
        // is showing.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setTrackTitle(String msg) {
        // The text is recorded in statusText even when the view is not found, so it can still be
        // saved and restored.
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Cached title view. Setting it to null makes updatePlaybackUi reset the title from the
     * service.
     */
    private TextView trackTitleView;

    /**
     * Whether the refresh menu entry is kept; it is set when the playlist can be expanded and is
     * kept in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Starts playback of the track at the given position of the list.
     *
     * @param position Position of item in the list
     */
    private void playTrack(int position) {
        // If audioService is null, only the current index moves and nothing plays; startup
        // auto-play waits for the connection through autoPlayTrack instead.
        AudioItem item = null;

        if (playlist != null) {
            // The current index is set before the service gets the playlist, so the service and
            // the list agree on the track.
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter recyclerViewAdapter = (TrackListAdapter) recyclerView.getAdapter();
        if (recyclerViewAdapter != null) {
            item = (AudioItem) recyclerViewAdapter.getItem(position);
        }

        if (item != null) {
            AudioService service = audioService;
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 3;
                service.setAutoStart(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);

                startService(intent);

                // Force the UI to retrieve new info next time
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind, and audioConnection
                // refreshes the UI once connected. When already bound, the UI is refreshed now.
                if (!serviceBound) {
                    // Service not bound yet; bind to it
                    bindPending = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // list's playback does not change this screen.
            boolean playlistTheSame = isPlayingOurPlaylist();
            if (!playlistTheSame) {
                // If our playlist and the service playlist are NOT the same,
                // then we shouldn't update the UI
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must send a
                // PlaybackState constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, takes the title from the service, stops
                    // blinking and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows play and stops blinking. The title is
                    // blanked unless it already says no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing refreshes the title, the time and the one-second updater through
                    // updatePlaybackUi, and shows the pause button.
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the time text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                }

                // Every state change redraws the list, so per-row playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it exists and always update the time
                // text, using the same formatting as progressUpdater.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setTimeText(formatTime(time));
                } else {
                    hasTimeDisplay();
                    int time = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(time));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A non-empty text arriving while the
                // service is stopped blanks the title, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))){
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the result to the service is decided before the playlist field
                // is replaced, because the comparison is against the playlist the service may be
                // playing now.
                boolean syncWithAudioService = false;
                if (audioService != null) {
                    // Considered "the same" if it IS the same object OR is empty
                    boolean playbackIsSame = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                    syncWithAudioService = playbackIsSame;
                }

                // A loaded playlist gets the default repeat mode (OFF) and the stored shuffle
                // mode, whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio71295_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state into the new playlist before
                    // the list is redrawn, so the playing row shows correctly.
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    // The loaded playlist is written back to the same file right after loading.
                    savePlaylist();

                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();

                    // Blinking resumes if the service was left paused on this playlist.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                    isCachingEnabled();
                }

            } else if ("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved playlist, so it is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here, because the
                // expansion request asked the manager to save, and the refresh spinner stops.
                boolean syncWithAudioService = false;
                if (audioService != null) {
                    // Considered "the same" if it IS the same object OR is empty
                    boolean playbackIsSame = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                    syncWithAudioService = playbackIsSame;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio71295_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status string must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback, then redraws the list if anything changed. The activity field
     * must be set before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71295 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no cache service nothing is checked, and the result is false.
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean wifiConnected = NetworkState.isStorageReadable();
                boolean hasMobileAccess = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistTheSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, items are compared against an
                    // empty item, so no row is taken as the service's current one.
                    AudioItem serviceAudioItem = playlistTheSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsServiceItem = item.isSameAs(serviceAudioItem);
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A permanent download stays marked only while the wifiConnected
                                // flag holds and its file exists. A cached DOWNLOADED entry is
                                // promoted to permanent under the same test, or reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    // Permanent file
                                    if (!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cached file
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when hasMobileAccess holds and
                                // the item is downloadable and not live.
                                if (hasMobileAccess && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistTheSame || !itemIsServiceItem)) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current item is set to STOPPED, so only one row shows as
                                    // playing.
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged otherwise.
                            if (playlistTheSame && itemIsServiceItem) {
                                // Update the state based on what the service is doing
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(fromUri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(fromUri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run; no playback states
                    // change.
                    int numItems = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // Permanent file
                                    if (!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cached file
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean. A cancelled task or an unchanged result
            // leaves the list as it is.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Dialog ids: 2 is the track info dialog, and 3 (DIALOG_TRACK_INFO + 1) is the progress dialog
     * shown while the lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Found only by resetProgress and cleared in onStop, so most paths treat it as optional and
     * fall back to the time text alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Reads the service position and shows it. A position of -1 shows "0:00", and the bar is set
     * to -1 as well. While the service plays, the runnable posts itself again one second later on
     * the seek bar, or on the time text when there is no bar, so updates stop once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int serviceSeekPos = audioService.getPosition();
                    if (serviceSeekPos != -1) {
                        seekBar.setProgress(serviceSeekPos);
                        setTimeText(formatTime(serviceSeekPos));
                    } else {
                        seekBar.setProgress(serviceSeekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    hasTimeDisplay();
                    int serviceSeekPos = audioService.getPosition();
                    if (serviceSeekPos != -1) {
                        setTimeText(formatTime(serviceSeekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setTimeText(String msg) {
        // The time view is looked up on first use and cached; when the layout has no such view,
        // the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private static String formatTime(int position) {
        // All time text on this screen goes through TimeFormatter, so one formatting change covers
        // the updater, the broadcasts and updatePlaybackUi.
        return TimeFormatter.format(position);
    }

    /**
     * Fixed answers for this screen: no seek bar, a time display, now-playing text, and no
     * caching. Because caching is off, audioConnection sets the service's autostart to false.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Repeat mode given to every loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or a file name; otherwise the service turns the name into
        // a path, and the file system is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service already holds a playlist with the
        // same tracks, the service's current track position and playback state are copied onto
        // newPlaylist first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is with the activity's current playlist field. When that matches,
                // the index search is skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist with different tracks is left untouched, and newPlaylist
                    // is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if its item is the service's
                    // current item. Otherwise the item is searched in newPlaylist, by identity and
                    // then by URI. For example, an item found by URI at row 5 makes 5 the current
                    // index.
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
                    // An index of -1, or any other index outside the list, leaves newPlaylist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so saveListState stores the right
                // playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service instance, and it is read directly, so
            // the service must run in this process.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            hasTimeDisplay();
            updatePlaybackUi();

            // A service left paused on this playlist resumes blinking as soon as the screen
            // connects.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is filled with this screen's playlist, and
                // autostart is set from isCachingEnabled, which is false.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has empty playlist. Set it with our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                } else {
                    // Adopt the service's playlist if it has the same tracks
                    boolean playlistTheSame = playlist.isSameAs(servicePlaylist);
                    if (playlistTheSame) {
                        // Adopting the service's own object means the activity, the adapter and
                        // the service share one Playlist, so index and state changes are seen by
                        // all three.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();

                        TrackListAdapter recyclerViewAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isCachingEnabled();

                // Startup auto-play waits for this point, because playTrack needs the service. An
                // explicit track wins over autoPlayPending, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at the cache file "audio_cache.dat" and asks it to merge
            // and delete this screen's own "Radio71295_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71295_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags and the helper are cleared; audioCacheService keeps its last value.
            cacheServiceBound = false;
            cacheStatusHelper = null;
            isCachingEnabled();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because onStart registers the receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71295_activity_title);

        // The control bar is inflated from radio_controls into the stub. With an inflated id of
        // NO_ID, the inflated root keeps its own id, and the stub is hidden if inflation yields
        // nothing.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        // The RecyclerView is required: it is used without a null check, here and in many
        // handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean gettingTrackInfo;

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the track info and refresh state. A restored pending item means a lookup
            // was interrupted, and it counts as an open info request when choosing the playlist's
            // maximum age below.
            showingTrackInfo = gettingTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launching intent's auto-play extra is read only on a fresh start, so recreation does
        // not play the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the playlist is loaded from its saved file if expandable, or
        // built directly from the resource arrays otherwise. When the manager is busy, the running
        // job's broadcast will deliver it.
        if (!Radio71295_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71295_track_types, R.array.Radio71295_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old (86,400,000 ms) is accepted normally; with an
                // info dialog open or pending, the maximum age passed is 0.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously, with the same name, source and
                // modes as expandPlaylist, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio71295/radio_playlist_42";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                                R.array.Radio71295_track_files,
                                R.array.Radio71295_track_titles,
                                R.array.Radio71295_track_descriptions,
                                R.array.Radio71295_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a running job, expandability is worked out here, because
                // there is no saved state to restore it from.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71295_track_types, R.array.Radio71295_track_files);
            }
            if (Radio71295_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static slot, not through intent extras. The
        // SAVE request names the same JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.action.SAVE", null, this, Radio71295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71295_playlist.json");
        Radio71295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int textColor) {
        // A header color of -1 means no swatch color; the text color goes to applyThemeColor,
        // where -1 falls back to the theme's primary color.
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout of the screen; it must contain the recycler, the music_controls stub and the ad
        // container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColor(int color) {
        // For -1, the accent comes from the primary color of the toolbar theme; if that attribute
        // does not resolve, the previous accent is kept. The secondary color starts as the accent
        // and is derived from the theme when possible.
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isSelected) {
        boolean showPlay;
        // Pause is shown only when isSelected is true and the service plays this playlist; in
        // every other case play is shown. For example, playing on another screen's playlist still
        // shows play here.
        showPlay = !isSelected || !isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read this screen's JSON file, no older than maxAgeMillis. The answer
        // is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.action.LOAD", null, this, Radio71295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71295_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // Private file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
        // getPreferences file, which holds list position and playback state.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. Without one, the mode comes from the playlist, then from the
        // service, then defaults to SEQUENTIAL. An unknown stored name makes valueOf throw.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                AudioService service = audioService;
                if (service != null) {
                    result = service.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    private void restoreListState() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the saved first row, or to the top when none is stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first completely visible row is saved; NO_POSITION (-1), as with an empty list,
            // is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's playback state and current index are stored alongside the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Stopping requires the time view, so the timer is not stopped and the text not shown
        // before that view has been found.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startRefreshSpinner() {
        // Without the menu item, the request is kept in progressWhenReady so that
        // onCreateOptionsMenu can start the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels a spinner request that was still waiting for the menu.
        progressWhenReady = false;
    }

    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result;

        result = getString(R.string.Radio71295_activity_title);

        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning to the screen, an expandable playlist is refreshed according to the
        // manager's last status. EXPANDED runs the expansion again, SAVED reloads the file if it
        // is at most one day old, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71295_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);  //maxAgeMillis: 24 hours
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a binding exists or is on its way; bindPending blocks a
        // second request until onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Registers the receivers on the local broadcast manager, so they get only broadcasts sent
        // inside this app's process; each receiver is created once per start.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once in case the service was already connected; this does
        // nothing until the service plays this playlist.
        updatePlaybackUi();
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored; otherwise the single toast gets the new text and is
        // shown again.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                // Reuse one Toast for all messages
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call with this screen's row layout; later calls only
        // swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71295));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListState();

        // Auto-play a requested track
        if (playlist != null && audioService != null) {
            // Requested auto-play happens only when the service is stopped, or paused on another
            // playlist. The request is cleared either way, so a paused track on this playlist is
            // not restarted.
            if (autoPlayTrack >= 0) {
                boolean playlistTheSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistTheSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistTheSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistTheSame)) {
                    playTrack(0);
                }
            } else {
                // Returns here when nothing is pending; autoPlayPending is cleared only after an
                // auto-play decision.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The lookup is finished, so the task and item references are cleared before the UI work
        // is posted to the main thread.
        infoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, the fields are filled, the scroll position
                    // starts at the top, and the info dialog opens; the analytics label depends on
                    // whether the URI differs from lastBadPage.
                    removeDialog(DIALOG_TRACK_INFO + 1);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadPage(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // With stream data, the title becomes the track title, a blank line and the song, for
        // example "Station A" and "Tune" give "Station A\n\nTune", and a status block of listeners
        // and bitrate is built. Without data, only the title and the description are shown.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // Not a Shoutcast stream
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for every
        // lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadPage(String url) {
        // True for a non-null URI that differs from the last URI that failed; a null URI gives
        // false, so no lookup starts.
        return url != null && !url.equals(lastBadPage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it
                // each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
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
                break;
            case DIALOG_TRACK_INFO + 1:
                ProgressDialog progressDlg = new ProgressDialog(this);
                result = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO + 1);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (heading, line and text) is shown only when its value is non-empty and
        // hidden otherwise. An empty title shows the track_has_no_title string instead.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View vert = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.album_heading);
                vert = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.year_heading);
                vert = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                vert = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.description_heading);
                vert = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out.
                            // trackInfoScrollY is 0 for a fresh dialog and the saved value after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (vert != null) {
                        vert.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO + 1) {
            // The progress dialog picks the lookup by item kind: Shoutcast data for live streams,
            // an asset file descriptor for bundled assets, and StreamInfoTask for anything else. A
            // missing item gives an error toast.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose last lookup failed skips the network and shows the
                    // dialog with empty info at once.
                    if (isNewBadPage(item.uri)) {
                        pendingTrackItem = item;
                        // Stream
                        TrackInfoTask.Listener handler = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                // A null or empty result records the URI in lastBadPage, so the
                                // next request for that stream skips the lookup.
                                if (result == null || result == StreamInfo.empty()) {
                                    lastBadPage = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        // The task is stored before it runs, so onDestroy or cancelling the dialog
                        // can still stop it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(handler);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }
                pendingTrackItem = item;
                // File
                TrackInfoTask.Listener handler = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo result) {
                        showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(handler);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String trackFolder = playlist != null ? playlist.folder : null;
                        // Asset names are relative to the playlist folder when one is set. For
                        // example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
                        if (trackFolder != null && !"".equals(trackFolder)) {
                            fileName = trackFolder + "/" + fileName;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Radio71295.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    removeDialog(DIALOG_TRACK_INFO + 1);
                                    Analytics.trackEvent("Radio", "Show Track Info", "Error (IOException)");
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask task = new StreamInfoTask(handler);
                infoTask = task;
                task.execute(new String[]{item.uri});
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio71295.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void updatePlaybackUi() {
        AudioService service = audioService;
        // Does nothing unless the service plays this playlist. With a track, the title is reset
        // only when the cached view was cleared, and the time text is refreshed.
        if (service != null && isPlayingOurPlaylist()) {
            if (service.hasTrack()) {
                TextView trackInfo = trackTitleView;
                if (trackInfo == null) {
                    String nowPlayingText = service.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }
                int currentSeekPosition = service.getPosition();
                if (currentSeekPosition != -1) {
                    setTimeText(TimeFormatter.format(currentSeekPosition));
                } else {
                    setTimeText("0:00");
                }
                // Removing the updater before posting it again keeps a single one-second chain
                // running even when this method is called repeatedly.
                if (service.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons follow the service's playing state: pause while it plays, play
            // otherwise.
            updatePlayPauseButtons(service.isPlaying());
        }
    }
}
