/*
 * Presents a radio station list in a RecyclerView and drives playback by sending intents to a
 * bound AudioService, with download and cache commands going to AudioCacheService. onCreate either
 * builds the playlist straight from four resource arrays or asks Radio82456_PlaylistManager to
 * load or expand it, and that playlist comes back through PlaylistManagerReceiver broadcasts.
 * onStart binds the audio service and registers three local receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters them. The playlist field is shared with the
 * service: on connect or load the activity either hands its list over or adopts the service's
 * equal instance. Track info runs in steps, context menu, progress dialog, onPrepareDialog
 * starting a background task, listener, then showTrackInfo swapping in the info dialog.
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
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener for TrackListAdapter, so every list and button event arrives at methods of
 * this class.
 */
public class Radio82456 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.ContextMenuListener
{
    // Constants
    private static final int REQUEST_CODE_GRANT_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Delay in milliseconds between progressUpdater runs. The updater re-posts itself at this
     * interval only while the service reports isPlaying, so the chain ends by itself once playback
     * stops or pauses.
     */
    private static final int TIME_UPDATE_INTERVAL = 1000;
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the max age to
     * loadPlaylist from onCreate and onRestart, while onCreate passes 0 instead when a track info
     * dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000L;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * The progress dialog is shown first, and showTrackInfo later replaces it with the info
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Context menu groups (the first three also serve as permission request codes)
    private static final int RECYCLER_MENU_RINGTONE = 1;
    private static final int RECYCLER_MENU_NOTIFICATION = 2;
    private static final int RECYCLER_MENU_ALARM = 3;
    private static final int RECYCLER_MENU_SHARE = 4;
    /**
     * Each context menu entry uses one of these values as its group and the track index as its
     * item id. onContextItemSelected switches on the group and reads the index from getItemId,
     * with track info handled after the switch.
     */
    private static final int RECYCLER_MENU_TRACK_INFO = 6;
    private static final int RECYCLER_MENU_DOWNLOAD_PLAY = 11;
    private static final int RECYCLER_MENU_DOWNLOAD = 12;
    private static final int RECYCLER_MENU_CANCEL_DOWNLOAD = 13;
    private static final int RECYCLER_MENU_PLAY = 14;
    private static final int RECYCLER_MENU_PLAYLIST_TRACK = 15;
    private static final int RECYCLER_MENU_PAUSE = 16;
    private static final int RECYCLER_MENU_STOP = 17;
    private static final int RECYCLER_MENU_RESTART = 18;
    private static final int RECYCLER_MENU_RESET_DOWNLOAD = 19;

    private static boolean firstRun = true;
    /**
     * Shared across instances; isParentReachable passes this activity to it to decide whether a
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Data
    int themeId = -1;

    /**
     * Holds the menu type (1 ringtone, 2 notification, 3 alarm) while a permission dialog,
     * permission request or settings screen is pending. -1 means nothing is pending, and every
     * outcome path resets it to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index, not a RingtoneManager type: requestAndSetRingtone stores its position
     * argument here, and onRequestPermissionsResult passes it to setRingtoneForItem as the item
     * index.
     */
    private int pendingRingtoneType = -1;

    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK and cancel
     * handlers, saved in the bundle, and decides in onCreate which max age loadPlaylist gets.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and re-applied by a posted scrollTo in onPrepareDialog, and
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These strings are written by setTrackInfo, read by onPrepareDialog to fill the dialog
     * sections, and saved and restored across recreation so a rotated dialog shows the same text
     * without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once per dialog creation in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Item whose info is being fetched. Non-null from the context menu choice until the fetch
     * ends, fails or is cancelled. onPrepareDialog reads it to choose the task, and it is saved as
     * a Parcelable so recreation can mark the dialog as showing.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL for which isNotLastBadHtml answers false. For a live stream with this URL the fetch is
     * skipped and an empty StreamInfo is shown. Declared volatile so writes are visible across
     * threads.
     */
    volatile String lastBadTrackHtml;

    // Streaming Support
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist comes from the playlist manager service (load, expand, save) rather
     * than being built directly from resources. It gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    // Music app features
    private boolean autoPlayFirst;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting tint values. applyThemeColors replaces primaryColor from the toolbar theme or a
     * custom color, and derives accentColor from it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background color of the music controls, taken from onToolbarSwatchReady when a parent theme
     * color is known.
     */
    private int toolbarColor;
    /**
     * Null until onCreateOptionsMenu runs, and stays null when the refresh item is removed, so the
     * spinner methods test it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * it is saved in the bundle so the spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    // Service binding
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and re-applied in onCreate, and
     * the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track text.
     */
    private String statusText;
    /**
     * Set by the connection callbacks. Together with bindRequested it decides whether onStop must
     * unbind and whether playTrack must bind.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    // True if we've already bound. Make sure we don't bind twice.
    private boolean bindRequested = false;
    /**
     * Null before the first connection and after onDestroy. Most paths test it and skip service
     * calls while it is null.
     */
    private AudioService audioService;
    /**
     * When null, the context menu's download and reset commands go out as intents to
     * AudioCacheService instead of direct calls. Cancel and the cache sync task need the live
     * reference.
     */
    private AudioCacheService audioCacheService;
    private TrackInfoTask infoLoadTask;
    /**
     * Each receiver is non-null only while registered with the local broadcast manager: created in
     * onStart and unregistered and cleared in onStop, so a later onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    // Player UI
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. It is also the view progressUpdater and
     * updateProgressDisplay post on when there is no seek bar.
     */
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Reset to null by playTrack and onStop. updateProgressDisplay writes the service title only
     * while this is null, so the reset makes the next update refresh the title.
     */
    private TextView trackTitleView;

    // Transient state
    private boolean ringtoneMenuEnabled = false;
    /**
     * With these initial values the ringtone, notification and alarm entries are neither added to
     * the context menu nor acted on, while share appears.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Alternates on each blink tick to toggle the current time view between visible and invisible.
     */
    private boolean blinkPhase = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means none. It is consumed once by onServiceConnected or refreshPlaylistView, whichever
     * first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder can be
            // cast to a concrete class and accessed directly.
            ServiceBinder binder = (ServiceBinder)service;
            // The service is read out of the binder's reference, and the result is tested for null
            // in the steps below.
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            // Refreshes the title, time and play/pause buttons now that the service is known. It
            // does nothing unless the service is playing this activity's playlist.
            updateProgressDisplay();

            // Rebinding while the service is paused on this playlist restores the blinking time
            // display, the same cue the Paused broadcast starts.
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // A service with no tracks receives this activity's list. Auto start is turned off
                // so handing over a list does not by itself begin playback.
                if (currentList == null || currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds an equal playlist, its instance is adopted
                    // and pushed into the adapter, so index and state changes made by the service
                    // show up here. A different playlist is left playing untouched.
                    if (playlist.isSameAs(currentList)) {
                        playlist = currentList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((TrackListAdapter)adapter).setPlaylist(currentList);
                        }
                    }
                }

                // Pending auto play is consumed once. An explicit track index wins over
                // autoPlayFirst, and both flags are cleared afterwards so a later reconnect does
                // not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            // Points the cache service at the shared cache file and passes it this activity's own
            // cache file name through requestMergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio82456_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Clearing the info task reference when the cache service goes away.
            infoLoadTask = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting from blinkPhase false, the first tick hides the time, the second shows
                // it, and so on. Stopping the blinker is paired elsewhere with forcing the view
                // visible so it never stays hidden.
                if (blinkPhase) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkPhase = !blinkPhase;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position and reschedules itself only while playing. A position of
            // -1 is shown as "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Re-posting here keeps the updates going once a second. updateProgressDisplay
                    // removes pending callbacks before starting a new chain so two chains never
                    // run at once.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, TIME_UPDATE_INTERVAL);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on the time view instead.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, TIME_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Cancelled and cleared in onStop so a background sync never reports into a stopped activity.
     */
    private Radio82456.CacheSyncTask cacheSyncTask;

    // Logging

    private static String getEventName() {
        // Lowercases the fixed prefix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio82456_activity_title);
    }

// Utilities

    private String buildTrackDescription(AudioItem audioItem) {
        // Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song
        // (A, 1999)". An item with album but no artist gives "Song (Album, 1999)". Remote items
        // get a space and their URL appended. Without a title, only the URL is used. A non-empty
        // result is wrapped in R.string.listening_to; an empty one stays empty.
        String descr = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String artist, album, year;
            if (title != null && title.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                descr = title;

                if (hasArtist || hasAlbum || hasYear) {
                    descr += " (";

                    if (hasArtist) {
                        descr += artist;
                        if (hasAlbum) {
                            descr += ", " + album;
                        }
                        if (hasYear) {
                            descr += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            descr += album;
                            if (hasYear) {
                                descr += ", " + year;
                            }
                        } else if (hasYear) {
                            descr += year;
                        }
                    }

                    descr += ")";
                }

                if (audioItem.isRemote())
                {
                    if (descr.length() > 0) {
                        descr += " ";
                    }

                    descr += audioItem.uri;
                }
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    descr = audioItem.uri;
                }
            }
        }

        descr = descr.length() > 0 ? getString(R.string.listening_to, descr) : "";

        return descr;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist no older than maxAge. The
     * answer arrives later as PLAYLIST_LOADED, handled by adopting the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.action.LOAD",
                null, this, Radio82456_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio82456_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Entry point for ringtone, notification and alarm. type (1–3) doubles as the permission
     * request code and position is the track index; both are stored first so a later permission
     * result can finish the job.
     */
    private void requestAndSetRingtone(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingRingtoneType = position;
        // Without storage permission the method returns early, either after showing a rationale
        // dialog whose OK button repeats the request or after requesting directly.
        // onRequestPermissionsResult completes it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The user needs to grant the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type rather than the captured one so the
                                        // request code matches what onRequestPermissionsResult
                                        // switches on.
                                        ActivityCompat.requestPermissions(Radio82456.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // Request code equals type, e.g. 2 for notification, so the result maps back to
            // RingtoneManager.TYPE_NOTIFICATION.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Permission already granted: menu type 1, 2 or 3 maps to RingtoneManager ringtone,
        // notification or alarm. Any other value does nothing, and the pending state is cleared
        // either way.
        switch (type) {
            case 1:
                setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside tap triggers the cancel listener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so the runtime check only applies
     * from Marshmallow on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending choice, then offers to open the system screen that grants write-settings
     * access. The result returns to onActivityResult with request code 50, which re-enters
     * requestAndSetRingtone for the storage check.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the settings page for this app directly
                                // instead of the full list.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, REQUEST_CODE_GRANT_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored. The single toast's text is replaced and shown again, so rapid
     * calls show only the latest message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0)
        {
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
     * customColor -1 means take the primary color from the toolbar theme, if that attribute is
     * set. Any other value is used directly. Both branches then tint the play, pause and stop
     * images and color the title and time text.
     */
    private void applyThemeColors(int customColor) {
        if (customColor != -1) {
            primaryColor = customColor;
        } else {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A zero resource id means the theme has no toolbar_theme attribute, so primaryColor
            // keeps its previous value.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        // accentColor starts as the primary color and is replaced by the toolbar theme's secondary
        // color when the theme exists.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and for
     * TYPE_RINGTONE a telephony-capable device. Each failure shows a long toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    // A live stream has no finite file to install, so it is refused with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily, since it lives in the inflated controls and may be needed
     * before the first lookup elsewhere.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Counts a device as having telephony when the manager is unavailable or reports any phone
     * type other than PHONE_TYPE_NONE, so only an explicit NONE hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Writing ringtone files needs external storage in the MEDIA_MOUNTED state. Read-only or
     * removed states return false.
     */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(extStorageState));
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner once the refresh item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request so a later menu creation does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Player
    private void playTrack(int itemIndex) {
        // The index is set on the activity's playlist before it is handed to the service, so the
        // service receives the list already pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // The item comes from the adapter. With no adapter, no item or no service, nothing is sent
        // and only the local index changes.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
        if (track != null && audioService != null) {
            // Hands over the playlist with auto start off, as at the other handoffs, then sends an
            // explicit play intent carrying the track index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemIndex);

            startService(playIntent);

            // Forces updateProgressDisplay to rewrite the title for the new track.
            trackTitleView = null;

            // When not bound, binding with the same intent lets onServiceConnected refresh the
            // display; bindRequested keeps onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressDisplay();
            }
        }
    }

    /**
     * Converts a RingtoneManager type into its display name for messages. Any other value throws
     * IllegalArgumentException, and the callers here pass only the three supported types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Playlist handling
    private boolean isNotLastBadHtml(String url) {
        // False for a null URL and for the URL recorded in lastBadTrackHtml. The live stream path
        // uses it to skip the network fetch, and the analytics label uses it to mark the result
        // valid or invalid.
        return url != null && !url.equals(lastBadTrackHtml);
    }

    // Playlist Control
    private void savePlaylist() {
        // Publishes the playlist through the manager's static holder before starting the SAVE
        // service, which writes it to the JSON file. Completion arrives as PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.action.SAVE",
                null, this, Radio82456_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio82456_playlist.json");
        Radio82456_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shuffle Control
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Sets the mode on both the activity's and the service's playlist, which may be the same
        // object, then persists its enum name under PLAYLIST_MODE, where getPlaylistMode reads it
        // back first.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Repeat Control
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Updates the service and the activity's playlist, then stores the enum name under
        // REPEAT_MODE in the shared audio preferences. A toast is shown only for non-empty text.
        if (audioService != null) {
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Publishes an empty playlist shell (fixed name, id = this class name, shuffle from
     * preferences, repeat off) and asks the manager to fill it from the four resource arrays and
     * save afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio82456_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio82456/radio_playlist_89";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio82456_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio82456_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio82456_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio82456_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio82456_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
                "Radio82456_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * One private preferences file keyed by name, shared by the shuffle and repeat settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Precedence: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. E.g. nothing saved, no playlist yet and a service in SHUFFLE gives SHUFFLE. A
     * saved name must match an enum constant or valueOf throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position before handling any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio82456);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((TrackListAdapter)adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or paused on a
                // different playlist. A playing service, or one paused on this same playlist, is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played, so it is never
                // tried a second time.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, so the first-track request is
            // attempted at most once.
            autoPlayFirst = false;
        }
    }

    /**
     * Reads the first visible index written by saveListPosition, defaulting to 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    /**
     * Clears the task references at once so a cancel no longer targets a finished task. The dialog
     * swap is posted to the handler, so it runs on the UI thread and, when called from
     * onPrepareDialog, after that preparation returns.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The fields are filled before showDialog so onPrepareDialog reads the new
                    // text.
                    setTrackInfo(audioItem, streamInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEvent("Radio", "Show Track Info", isNotLastBadHtml(audioItem.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * StreamInfo.empty() is compared by identity, so only that shared instance counts as no data.
     * E.g. title "Station" with song "Tune" gives "Station", two line breaks, then "Tune".
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastInfo;

        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Any non-zero status reads as online. The following lines add current/unique
            // listeners, peak, max and bitrate, one per line.
            int stringId = streamInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;

            StringBuilder sb = new StringBuilder();
            sb.append(getString(stringId)).append(newLine);
            sb.append(getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners)).
                    append(newLine);
            sb.append(getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners)).append(newLine);
            sb.append(getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners)).append(newLine);
            sb.append(getString(R.string.metadata_bitrate,
                    streamInfo.bitrate));

            shoutcastInfo = sb.toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked for every fetched track, so onPrepareDialog hides
        // those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service had no playlist, the new
        // one is handed over without index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // The comparison uses the playlist field, which both callers have already set to
                // newPlaylist before calling here.
                if (!currentList.matches(playlist)) {
                    // A service busy with an unrelated playlist keeps it; the new list is not
                    // handed over.
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when the item there is still the one
                    // playing. Otherwise it searches the new list for that item, first by identity
                    // and then by URI, e.g. a station moved from 3 to 5 yields 5. Not found gives
                    // -1, and the index is left unchanged.
                    int newIndex = currentList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(currentList.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                // Try matching by url
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service state onto the new list so the adapter can show the right row
                // status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Callback for non-live items, i.e. asset and stream info tasks. Success goes to
     * showTrackInfo. Error clears the fetch state and posts removal of the progress dialog.
     */
    private class TrackLoadListener implements TrackInfoTask.Listener {
        private AudioItem audioItem;
        private Radio82456 activity;

        public TrackLoadListener(Radio82456 activity, AudioItem audioItem) {
            this.audioItem = audioItem;
            this.activity = activity;
        }

        public void onPreExecute() { }

        @Override
        public void onTrackInfo(final StreamInfo streamInfo) {

            showTrackInfo(audioItem, streamInfo);
        }

        /**
         * The progress dialog is removed through the handler so the call is safe from a worker
         * thread, and the event is logged as an error.
         */
        public void onError() {
            trackInfoTask = null;
            activity.gettingTrackInfo = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        Analytics.trackEvent("Radio", "Show Track Info", "Error");
                    }
                });
            }
        }
    }

    /**
     * Callback for live stream info tasks, with the same success and error handling as
     * TrackLoadListener.
     */
    private class StreamLoadListener implements TrackInfoTask.Listener {
        private AudioItem audioItem;
        private Radio82456 activity;

        public StreamLoadListener(Radio82456 activity, AudioItem audioItem) {
            this.audioItem = audioItem;
            this.activity = activity;
        }

        public void onPreExecute() {

        }

        @Override
        public void onTrackInfo(final StreamInfo streamInfo) {

            showTrackInfo(audioItem, streamInfo);
        }

        public void onError() {
            trackInfoTask = null;
            activity.gettingTrackInfo = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        Analytics.trackEvent("Radio", "Show Track Info", "Error");
                    }
                });
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index given in onCreateTrackContextMenu. -1 means the item is
        // not one of ours and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            AudioItem audioItem;
            boolean updateAdapter;

            // Every group except track info is dispatched by the switch, and each case returns
            // true even when it does nothing.
            if (item.getGroupId() != RECYCLER_MENU_TRACK_INFO) {
                switch (item.getGroupId()) {
                    case RECYCLER_MENU_RINGTONE:
                        if (ringtoneMenuEnabled) {
                            // Write-settings access is checked first. requestAndSetRingtone then
                            // checks storage permission, so both gates must pass before the
                            // service starts.
                            if (canWriteSettings()) {
                                requestAndSetRingtone(RECYCLER_MENU_RINGTONE, index);
                            } else {
                                requestSettingsPermission(RECYCLER_MENU_RINGTONE, index);
                            }
                        }
                        return true;
                    case RECYCLER_MENU_NOTIFICATION:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestAndSetRingtone(RECYCLER_MENU_NOTIFICATION, index);
                            } else {
                                requestSettingsPermission(RECYCLER_MENU_NOTIFICATION, index);
                            }
                        }
                        return true;
                    case RECYCLER_MENU_ALARM:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestAndSetRingtone(RECYCLER_MENU_ALARM, index);
                            } else {
                                requestSettingsPermission(RECYCLER_MENU_ALARM, index);
                            }
                        }
                        return true;
                    case RECYCLER_MENU_SHARE:
                        intent = null;

                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String trackDetail = buildTrackDescription(audioItem);
                                    // An item with no title and no URI gives an empty description,
                                    // so the share text falls back to the app name.
                                    if (trackDetail.length() == 0) {
                                        trackDetail = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, themeId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, trackDetail);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        return true;
                    case RECYCLER_MENU_PLAY:
                    case RECYCLER_MENU_PLAYLIST_TRACK:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio82456");
                        return true;
                    // Pause, stop and restart act only when the service plays this playlist and
                    // the index is its current track. Other rows are ignored.
                    case RECYCLER_MENU_PAUSE:
                        if (audioService != null && playlist != null) {
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (samePlaylist && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    case RECYCLER_MENU_STOP:
                        if (audioService != null && playlist != null) {
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (samePlaylist && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    case RECYCLER_MENU_RESTART:
                        if (audioService != null && playlist != null) {
                            updateAdapter = false;
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (samePlaylist && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                // Restarting the current track stops playback and resets its saved
                                // progress to 0, so the next play starts from the beginning.
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                updateAdapter = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                updateAdapter = true;
                            }
                            // The adapter is refreshed so the row shows its reset progress.
                            if (updateAdapter) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    case RECYCLER_MENU_DOWNLOAD:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            // Non-downloadable items and live streams are skipped. Without a bound
                            // cache service the request goes as a DOWNLOAD intent with auto play
                            // off.
                            if (audioItem != null && audioItem.isDownloadable()
                                    && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                        return true;
                    case RECYCLER_MENU_DOWNLOAD_PLAY:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {
                                // Builds a PLAY intent for the track and wraps it in a
                                // PendingIntent that the cache service can fire once the download
                                // finishes. It also carries a second PendingIntent that reloads
                                // the saved JSON playlist.
                                int playlistRequestCode = RequestCodes.next();

                                Playlist restoreList = playlist;
                                String restoreTitle = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                                if (restoreList != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                            restoreList.id);
                                }
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio82456_PlaylistManager.actionPrefix());

                                if (restoreTitle != null && !restoreTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", restoreTitle);
                                }

                                Intent restoreIntent = Radio82456_PlaylistManager.newLoadIntent(
                                        this, "Radio82456_playlist.json");
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), so the system does not treat the reload and
                                // play intents as the same pending intent.
                                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), restoreIntent, 0));

                                PendingIntent downloadPending =
                                        PendingIntent.getService(this, playlistRequestCode,
                                                playIntent, 0);
                                // With the bound cache service the download is started directly.
                                // Otherwise the same request, with auto play on and the
                                // PendingIntent attached, goes as a DOWNLOAD intent.
                                if (downloadPending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false,
                                                true, downloadPending);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                                downloadPending);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio82456");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        return true;
                    case RECYCLER_MENU_CANCEL_DOWNLOAD:
                        if (playlist != null) {
                            // Cancelling needs the bound cache service, and no intent is sent when
                            // it is missing.
                            if (audioCacheService != null) {
                                audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        return true;
                    case RECYCLER_MENU_RESET_DOWNLOAD:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Deleting the cached file uses the same two routes as
                                // downloading: a DELETE intent when unbound, a direct call when
                                // bound.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteFile(audioItem.uri);
                                }
                            }
                        }
                        return true;
                    default:
                        // Default - not one of ours
                        return super.onContextItemSelected(item);
                }
            }
            // Track info: the item is remembered and the progress dialog shown. onPrepareDialog
            // then starts the actual fetch for gettingTrackInfo.
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        // Default - not one of ours
        return super.onContextItemSelected(item);
    }

// TrackListListener interface

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio",
                "Play", "Radio82456");
    }

    /**
     * This is invoked when a context menu is created.
     *
     * @param menu  Menu you can add items to
     * @param index Index in track list for which to show the context menu
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index. Each entry uses the action as group and the
        // index as item id, which is how onContextItemSelected gets both back.
        AudioItem audioItem = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(RECYCLER_MENU_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setRingtoneForItem makes
            // later.
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(RECYCLER_MENU_RINGTONE, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(RECYCLER_MENU_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(RECYCLER_MENU_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(RECYCLER_MENU_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Android lifecycle methods

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen does not report a grant, so the permission is re-checked directly.
        // If it was granted, the stored choice goes back through requestAndSetRingtone for the
        // storage check; otherwise the pending state is dropped.
        if (requestCode == REQUEST_CODE_GRANT_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestAndSetRingtone(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        // Other request codes go to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A local copy keeps the null checks and calls within one branch on the same service
        // object.
        AudioService audioService = this.audioService;
        Intent intent;

        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play hands the playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Play", "Radio82456");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it steps tracks itself. Otherwise only the
            // local index moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                // Audio service is playing playlist.
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Do our own playlist stepping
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                // Audio service is playing playlist.
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Do our own playlist stepping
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so the saved
            // preference decides the current state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading the current mode from the
            // activity's playlist (OFF when there is none).
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering and unregistering the receivers in
        // onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Radio82456_activity_title);

        //Layout

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the radio controls into the stub. If inflation returns nothing, the stub is
        // hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();

            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here, each to this activity's onClick.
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
        recyclerView.setHasFixedSize(true);
        // Layout Manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean showingDialog;
        // Restores dialog and menu state. A pending GettingTrackInfo also counts as a showing
        // dialog, which makes the playlist load below use max age 0.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingDialog = true;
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
        } else {
            showingDialog = false;
        }

        // See if we should immediately play a particular track
        Intent intent = getIntent();
        if (intent != null) {
            final String AUTO_PLAY_TRACK = "AutoPlayTrack";
            final String FROM_NOTIFICATION = "fromNotification";

            // Auto play is read only on a fresh start, so recreation after rotation does not
            // replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;
        // When the manager is idle: an expandable playlist is loaded from the saved file and
        // arrives later by broadcast. Otherwise the list is built right away from the four
        // resource arrays and shown.
        if (!Radio82456_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio82456_track_types, R.array.Radio82456_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load play list file
                loadPlaylist(!showingTrackInfo && !showingDialog ? PLAYLIST_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio82456/radio_playlist_89";
                builder = builder.fromResources(this,
                        R.array.Radio82456_track_files,
                        R.array.Radio82456_track_titles,
                        R.array.Radio82456_track_descriptions,
                        R.array.Radio82456_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. On a fresh
            // start the flags are recomputed, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio82456_track_types, R.array.Radio82456_track_files);
            }

            if (Radio82456_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors. onToolbarSwatchReady applies them again once the
        // real swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            // The info dialog's view is kept in trackInfoView for later filling. Both OK and
            // cancel clear showingTrackInfo so it is not restored after recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the cached
                // dialog. Without a task reference nothing happens here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        // Re-requests the content ad into the same layout once delayed loading is allowed.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Saves the scroll position first, so restoreListPosition can return to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio82456");
                Analytics.trackEvent("Radio", "Refresh", null);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.share:
                String trackDetail = "";
                // The service's title is used when it has a track, with the URI appended for
                // remote items. Otherwise the description of the playlist's current item is used,
                // and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getTitle();

                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        trackDetail = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackDetail.length() > 0) {
                            trackDetail = trackDetail + " ";
                        }

                        trackDetail += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDetail = buildTrackDescription(playlist.getCurrentItem());
                }
                if (trackDetail.length() == 0) {
                    trackDetail = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, trackDetail);
                startActivity(i);

                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Shuffle choices return false, so the superclass also handles the item after the mode
            // is saved.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            // Repeat choices are consumed only when a playlist exists. Otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
        }

        // The superclass is consulted only for items not consumed above.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when enabled, or removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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

    @Override
    public void onDestroy() {
        // Cancels any running fetch so its callbacks do not post dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Clearing the reference makes the later null checks skip service calls.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position on every pause so a later restoreListPosition can return to
        // it.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when the service exists, the activity has a playlist and the two are the same
     * list. The receivers and the prev/next buttons use it to tell this playlist's playback from
     * another's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row. -1, returned when no row is fully visible, is
            // stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstIndex == -1) {
                // If item cannot be fully displayed
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    // The playback state name and current index are written alongside the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The in-flight item is saved only while a fetch is pending. The scroll offset is read
        // from the live view only while the dialog shows, and onCreate defaults it to 0.
        if (gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBadTrackHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced. A manager status of EXPANDED expands again,
        // SAVED reloads with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio82456_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps onStart and playTrack from binding twice before the connection
        // callback arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // We are going to watch for progress broadcasts
        if (audioServiceReceiver == null) {
            // Listens for state, now-playing text, position, track change and error broadcasts.
            // Registration through the local broadcast manager keeps them within this app.
            IntentFilter odcastFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            odcastFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            odcastFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            odcastFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            odcastFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            odcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Does not go live until we call the broadcast manager
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, odcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Brings the display up to date at once if the service was already bound.
        updateProgressDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio82456_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // View references are dropped so they are looked up again later. The blinker stops and the
        // time view is forced visible so it is not left hidden, and its queued progress updates
        // are removed.
        trackTitleView = null;
        seekBar = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshSpinner();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int parentThemeColor, int themeAccentColor) {
        // -1 means no parent color was found, so the controls keep their background. The accent
        // color is then applied, with -1 again falling back to the toolbar theme.
        if (parentThemeColor != -1) {
            toolbarColor = parentThemeColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeAccentColor);
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        // Each section (artist, album, year, stream info, description) is shown with heading and
        // line only when its text is non-empty, and hidden otherwise. A missing title shows the
        // no-title text.
        if (dialogType == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Update display to current track.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView subText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoArtist);
                            subText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    subText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoAlbum);
                            subText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    subText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoYear);
                            subText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    subText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoShoutcast);
                            subText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    subText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoDescription);
                            subText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Have to wait for rendering so scroll position will be available
                            if (scrollView != null) {
                                // The stored offset is applied only after layout, when the
                                // ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogType == DIALOG_TRACK_INFO_PROGRESS) {
            // The fetch type depends on the item. Live streams use ShoutcastInfoTask, bundled assets
            // use AssetInfoTask, and all other items use StreamInfoTask. Every path either stores
            // the task in trackInfoTask, so a cancel can stop it, or removes the dialog.
            AudioItem audioItem = gettingTrackInfo;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams fetch through ShoutcastInfoTask. The URL recorded in
                    // lastBadTrackHtml skips the fetch and shows an empty StreamInfo, i.e. title
                    // and description only.
                    if (isNotLastBadHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;

                        StreamLoadListener loadListener = new StreamLoadListener(this, audioItem);

                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(loadListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        // A fixed response for this one.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    final AudioItem audioItemFinal = audioItem;

                    TrackLoadListener loadListener = new TrackLoadListener(this, audioItem);

                    // Bundled assets are opened by path, prefixed with the playlist folder when
                    // one is set, e.g. folder "radio" and uri "a.mp3" give "radio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loadListener);

                        trackInfoTask = assetTask;

                        try {
                            String url = audioItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                url = path + "/" + url;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are fetched from their URI by StreamInfoTask.
                        StreamInfoTask infoTask = new StreamInfoTask(loadListener);

                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item to fetch, e.g. when recreation lost it: the progress dialog is removed
                // through the handler and the case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                Analytics.trackEvent("Radio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the menu type from requestAndSetRingtone, so it maps back to the
        // RingtoneManager type. An empty grantResults array, as after an interrupted request, sets
        // nothing.
        switch (requestCode) {
            case RECYCLER_MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RECYCLER_MENU_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RECYCLER_MENU_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared for every request code, including the superclass ones.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ignores every broadcast while the service is playing a different playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Different playlist
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing and Playing show
                // the pause button, Stopped and Paused show play, and Paused starts the blinking
                // time.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped service blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                // Each state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    final int seconds = intent
                            .getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seconds));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, any other text is blanked
                // unless the title currently shows no_track.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else  if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else  if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line.
                String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep it.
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

    private void updateProgressDisplay()
    {
        // Acts only for this playlist. The title is written only while trackTitleView is null,
        // i.e. after playTrack or onStop reset it. Existing updater callbacks are removed before
        // one new chain is posted.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTitle());
                }
                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater,
                            TIME_UPDATE_INTERVAL);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Ends by syncing the play/pause buttons with the service's current playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlayVisible) {
        boolean playVisible;

        // The pause button appears only when playing and the service plays this playlist. E.g.
        // playing another screen's list leaves play visible.
        playVisible = isPlayVisible && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes over the manager's results. LOADED and EXPANDED both adopt the published playlist,
     * reset repeat to OFF and take shuffle from preferences, sync it into the service and redraw
     * the list. LOADED also saves and refreshes progress, and EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load done
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio82456_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    // Hands the new instance to the service again when it was already playing this
                    // list, so both share the same object.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressDisplay();

                    // A service paused on this playlist gets the blinking time display again after
                    // the list is swapped.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expand done
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio82456_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.Radio82456.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING stops the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

// Inner Classes

    /**
     * AsyncTask to sync audio playlist to downloaded cache files.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground and onPostExecute read the activity
         * through it.
         */
        Radio82456 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Walks every playlist item, stopping early on cancel, and reconciles cache records
            // with the files present. The result tells onPostExecute whether any record changed.
            boolean updateUI = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean sameTrack;
                String url;
                AudioItem currentItem;
                boolean onWifi = NetworkState.isStorageReadable();
                boolean isOnline = NetworkState.isConnected();

                if (radio.audioService != null) {
                    // Sync up the playlist buttons with the current song.
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so no row counts
                    // as the playing track.
                    currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = radio.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            sameTrack = audioItem.isSameAs(currentItem);
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);

                                // A record marked downloaded whose file is missing, or whose file
                                // is unreadable per the onWifi flag, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    String fileName = cacheItem.fileName;
                                    boolean onCard = onWifi && radio.audioCacheService != null &&
                                            fileName != null && fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(fileName)).exists();

                                    if (!onCard) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String fileName = cacheItem.fileName;
                                    boolean onCard = onWifi && radio.audioCacheService != null &&
                                            fileName != null && fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(fileName)).exists();

                                    if (onCard) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading once online, skipping live
                                // streams and non-downloadable items. Rows marked playing or
                                // streaming that the service is not on are set to STOPPED.
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !sameTrack) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }
                            // The service's own track gets STREAMING, PLAYING or PAUSED from the
                            // service's state. A stopped service leaves the record as it is.
                            if (samePlaylist && sameTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, and no playing states
                    // are touched.
                    for (int i = 0, count = radio.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    String fileName = cacheItem.fileName;
                                    boolean onCard = onWifi && radio.audioCacheService != null &&
                                            fileName != null && fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(fileName)).exists();

                                    if (!onCard) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String fileName = cacheItem.fileName;
                                    boolean onCard = onWifi && radio.audioCacheService != null &&
                                            fileName != null && fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(fileName)).exists();

                                    if (onCard) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }

            return updateUI;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateUI = (Boolean)result;

            // Runs on the UI thread, as AsyncTask guarantees for onPostExecute. A cancelled task
            // or an unchanged cache leaves the list as it is.
            if (!isCancelled() && updateUI) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }
}
