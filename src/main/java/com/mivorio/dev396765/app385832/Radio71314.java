/*
 * Shows a list of radio tracks, plays them through a bound audio service, and keeps the play and
 * pause buttons, seek bar, elapsed time and track title in step with that service's broadcasts.
 * The playlist is either built at once from resource arrays or requested from a playlist manager
 * service. That service answers with broadcasts, which the activity adopts, reconciles with the
 * service's playlist and pushes into the list adapter. Per-row context menus lead to ringtone,
 * notification and alarm sounds (after write-settings and storage permission checks), sharing,
 * downloads, cache resets and a track info dialog. Almost every method reads the shared playlist
 * and audioService fields, which stay null until loading or binding completes, so most actions
 * quietly do nothing until then. Binding and receiver registration happen in onStart and are
 * undone in onStop.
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

public class Radio71314 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Held statically, so every instance of the activity shares one checker; only
     * isParentReachable consults it.
     */
    private static ParentChecker parentResolver = new ParentChecker();

    /**
     * Hold the pending sound type (1 ringtone, 2 notification, 3 alarm) and row index while a
     * permission prompt or the system write-settings screen is open; -1 in both means nothing is
     * pending, and onActivityResult resumes only when both are set.
     */
    private int permissionRequestCode = -1, permissionTrackIndex = -1;
    /**
     * Overwritten in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors, which onCreate calls; the initial value survives only if no
     * accent is passed and no toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;

    /**
     * Set equal to primaryColor in applyThemeColors, then replaced by the theme's secondary colour
     * when a toolbar theme resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; bindingPending
     * marks a bindService call that has been issued, so onStart does not bind twice and onStop
     * still unbinds when the connection never arrived.
     */
    private boolean serviceBound = false, bindingPending = false;

    /**
     * Gates both the ringtone entry in the row context menu and its handler; while false, group 1
     * selections are ignored.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Gates the notification-sound menu entry and its group 2 handler.
     */
    private boolean notificationEnabled = false;

    /**
     * Gates the alarm-sound menu entry and its group 3 handler.
     */
    private boolean alarmEnabled = false;

    /**
     * Gates the share entry in the row context menu and its group 4 handler.
     */
    private boolean shareEnabled = true;

    /**
     * When true the toolbar share item is forced to always show; when false it is removed from the
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * The activity's own playlist; null until built from resources or received from the playlist
     * manager, and it may be swapped for the audio service's copy when both describe the same
     * list.
     */
    private Playlist playlist;

    /**
     * Created with the activity, so runnables posted from info-task callbacks run on the
     * activity's thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * True when the playlist is managed by the playlist manager service; it decides whether onStop
     * saves, onRestart reloads, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track starts once the service is bound or the adapter is updated;
     * onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;

    /**
     * Handles broadcasts from the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles broadcasts from the SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles broadcasts from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;

    /**
     * Used to save and restore the top visible row across pauses and playlist refreshes.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, or null before the menu exists or when the menu has no refresh
     * action; startRefreshAnimation falls back to a deferred flag while it is null.
     */
    private MenuItem refreshItem;

    /**
     * startProgressWhenReady records a refresh animation requested before the menu was built,
     * which onCreateOptionsMenu then starts; needRefreshAction decides whether the refresh item
     * stays in the menu. Both are saved across recreation.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * True while the track info dialog (id 2) is up; the dialog's OK and cancel handlers reset it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and restored and compared against the "no track" string.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Views below are looked up lazily by findViewById; onStop clears seekBar and trackTitleView
     * so they are fetched again on the next start.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Flipped on each blink tick so the elapsed-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;

    /**
     * Vertical scroll offset of the info dialog's description, captured on save and reapplied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * Marked volatile so a write on one thread is seen by another; isNewHtml treats a URL equal to
     * this value as not new.
     */
    volatile String lastBadHtml;

    /**
     * Text shown by the track info dialog; filled by showTrackInfo or the file info callback, and
     * saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription ;

    /**
     * Inflated by onCreateDialog for id 2; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    /**
     * The running lookup behind the progress dialog (id 3); cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * Item whose info the progress dialog should fetch; onPrepareDialog for id 3 consumes it, and
     * it is parcelled into the saved state while set.
     */
    AudioItem pendingItem;

    private TrackInfoTask dialogTask;

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * -1 until onCreate resolves it; used to look up the app name for share text.
     */
    int themeId = -1;

    /**
     * Handles connecting and disconnecting from the AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the audio service is bound: it reconciles the service's playlist with the
        // activity's, refreshes the controls and starts any track that was requested before
        // binding finished. Steps after the cast check audioService for null before using it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Runs before playlist reconciliation, so controls show whatever the service is
            // already doing; refreshPlaybackUi does nothing unless the service is playing this
            // activity's playlist.
            refreshPlaybackUi();

            // To handle paused playback when reconnecting
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                // Playback paused before the activity came back would otherwise show a steady time
                // label; the blink restores the paused cue.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Copies the cached current playlist from the audio service to the activity
            if ((playlist != null) && (audioService != null)) {
                // Three cases: the service has no or an empty playlist, so ours is handed over
                // without auto start; the service holds the same list, so its instance replaces
                // ours and is pushed into the adapter; or it plays some other list, which is left
                // alone.
                Playlist lastPlaylist = audioService.getPlaylist();

                if ((lastPlaylist == null) || (lastPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(lastPlaylist)) {
                    // Restore playlist to cached version
                    playlist = lastPlaylist;
                    // Autostart is switched off here as well, matching the first branch.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        ((TrackListAdapter)adapter).setPlaylist(lastPlaylist);
                    }
                }

                // If one of the rows was clicked during the interim before the
                // audio service was bound, start playing it now
                if (autoPlayIndex >= 0) {
                    // autoPlayIndex comes from the launching intent; it is reset after one use so
                    // a later reconnect does not restart the track, and an explicit index takes
                    // priority over autoPlayFirst.
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; onStop does the unbinding.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Handles connecting and disconnecting from the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Binding is followed at once by two calls naming fixed cache files, so the cache
            // service is configured before anything else uses it.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.requestMergeAndDelete("Radio71314_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            dialogTask = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label; the timer is started when playback pauses and
     * stopped, with the label forced visible, on stop, prepare, play and onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so the chain ends by itself after pause or stop. A position of -1 means
     * none is known and is shown as 0:00; without a seek bar the time label carries the repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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

                    // Post the runnable again only if we are still playing media
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Post the runnable again only if we are still playing media
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * From Android 6.0 writing system settings needs a per-app grant; on earlier versions the
     * manifest permission suffices, so this returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, returns false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only the read-write mounted state counts; a read-only mount returns false, so a sound file
     * could not be written there.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The mode is applied to both the activity's playlist and the service's, which may be
     * different objects, then stored by enum name under PLAYLIST_MODE so getPlayMode can read it
     * back with valueOf. A toast appears only for non-empty text; menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlayMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * The service gets the mode through its setter rather than by editing its playlist field; the
     * mode is also stored by enum name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; when the service is playing some other playlist,
     * playing is forced to false, so the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Don't show the play and pause buttons if this activity isn't playing the current audio service's playlist
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml; it picks between a network lookup
     * and empty stream info, and it also picks the analytics label.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent other than -1 becomes the primary colour; -1 means take it from the toolbar theme,
     * and if no theme resolves the previous primary colour stays. Play, pause, stop, title and
     * elapsed time are all tinted with the primary colour.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor != -1) {
            primaryColor = accentColor;
        } else {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                Context wrapper = ThemeUtils.getThemedContext(this, themeRes);

                primaryColor = ThemeUtils.getPrimaryColor(wrapper);
            }
        }

        secondaryColor = primaryColor;

        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            Context wrapper = ThemeUtils.getThemedContext(this, themeRes);

            secondaryColor = ThemeUtils.getSecondaryColor(wrapper, primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);

        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in a fixed order: storage mounted, playlist present, index valid, not a live
     * stream, and, for ringtones only, a phone radio. Each failure shows its own toast. On success
     * the item, the playlist folder and the RingtoneManager type go to SetRingtoneService, which
     * reports back by broadcast.
     */
    private void startSetRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                // An invalid index leaves item null, which ends in the "could not get selected
                // item" toast below.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                boolean live = item.type.isLiveStream();

                if (live) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need a device that can make phone calls
                if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; if the layout has no such view the text is
     * dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the row as current in the playlist, then starts the service with that index, provided
     * the adapter has an item there and the service reference exists. Clearing trackTitleView
     * makes refreshPlaybackUi, which writes the title only when that view is null, take the new
     * title from the service.
     */
    private void playTrackAt(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
           item = (AudioItem)((TrackListAdapter)adapter).getItem(selectedIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", selectedIndex);

            startService(intent);

            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, and the controls refresh
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is stored first, so the text survives in the saved state even when the view
     * cannot be found.
     */
    private void setTrackTitle(String value) {
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, and callers pass only those three constants.
     */
    private String getRingtoneTypeName(int which) {
        int stringId = -1;

        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return getString(stringId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Row to play once the playlist and service are both ready; read only on a fresh launch, -1
     * when none, and reset after use by updateAdapter or onServiceConnected.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * activity's, a missing saved playlist triggers an expand, and expand errors stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String closingReceiverAction = intent.getAction();

            // isSavedBound is computed before the playlist field changes: it is true when the
            // service has no playlist or holds one matching the old activity playlist, so a
            // service playing some other list is not handed the new one.
            if ("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(closingReceiverAction)) {
                // Determines whether to contact the remote audio service

                boolean isSavedBound = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded playlist always starts with repeat off, while shuffle comes from the
                // stored preference through getPlayMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist audioServicePlaylist = Radio71314_PlaylistManager.getLastPlaylist();

                if (audioServicePlaylist != null) {
                    playlist = audioServicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the adapter update, so rows show the current index found
                    // in the service's playlist.
                    syncPlaylists(playlist);

                    updateAdapter();

                    // Writes the adopted playlist back through the manager right after loading.
                    savePlaylist();

                    if (isSavedBound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // The service may already be paused on this playlist; starting the blink
                    // restores the paused cue.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(closingReceiverAction)) {
                // No saved playlist exists yet, so it is rebuilt from the resource arrays by
                // expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(closingReceiverAction)) {
                // Determines whether to contact the remote audio service

                boolean isSavedBound = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // Same adoption as the loaded case, except the result is not saved here (the
                // expand request already asks for saving), the controls are not refreshed, and the
                // refresh animation is stopped whether or not a playlist arrived.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist audioServicePlaylist = Radio71314_PlaylistManager.getLastPlaylist();

                if (audioServicePlaylist != null) {
                    playlist = audioServicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);

                    updateAdapter();

                    if (isSavedBound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(closingReceiverAction)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.ERROR".equals(closingReceiverAction)) {
                // The status arrives as an enum name; valueOf throws IllegalArgumentException for
                // a name it does not know, and only ERROR_EXPANDING has any effect.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String closingReceiverAction = intent.getAction();

            // Both outcomes of a ringtone request are received and neither changes anything.
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(closingReceiverAction)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(closingReceiverAction)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on disk and,
     * when a service is bound, with live playback state. It returns whether anything changed, and
     * onPostExecute then redraws the rows. The activity field must be set before execute, since
     * doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Radio71314 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Any record changed below sets this, which decides whether the list is redrawn.
            boolean changes = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both readings are taken once, before the loop, so every track is judged against
                // the same storage and network state.
                boolean cacheStorageOn = NetworkState.isStorageReadable(),
                        onlineState = NetworkState.isConnected();

                // Establishes whether to update *all* items in the cache
                // or item matching URL being played/paused based on the playlist
                // of the audio service and the current track URL

                boolean samePlaylist = false;
                // Starts as the empty item, so isSameAs below always gets a non-null argument; it
                // changes only when the service plays this very playlist.
                AudioItem activeItem = AudioItem.empty();

                if (activity.audioService != null) {
                    if (activity.playlist.isSameAs(activity.audioService.getPlaylist())) {
                        samePlaylist = true;
                        activeItem = activity.audioService.getCurrentItem();
                    }

                    // The loop stops early when the task is cancelled, for example by onStop.
                    for (int index = 0, size = activity.playlist.size();
                            (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;

                            boolean activeTrack = item.isSameAs(activeItem);

                            // Only tracks the cache service reports as downloaded are reconciled
                            // against the disk.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    // Track may have been deleted
                                    boolean fileExists = (cacheStorageOn && ((activity.audioCacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()));

                                    // A track flagged downloaded whose file has vanished, or whose
                                    // storage cannot be read, loses the flag.
                                    if (!cacheStorageOn || !fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);

                                        changes = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // The record's state says downloaded while its flag does
                                        // not: the flag is set when the file exists; otherwise the
                                        // state drops to NONE. Either outcome counts as a change.
                                        boolean fileExists = (cacheStorageOn && ((activity.audioCacheService != null) &&
                                                ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()));

                                        if (cacheStorageOn && fileExists) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changes = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading only while online, and never for
                                // live streams or items that are not downloadable.
                                if (onlineState && (status == CacheItem.CacheState.QUEUED)) {
                                    // Starts a download for this queued item
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING))) {
                                    // Resets a playing or streaming state left over for a track that isn't active

                                    if (!samePlaylist || !activeTrack) {
                                        // A PLAYING or STREAMING state on a track that is not the
                                        // service's current one in this playlist is stale and
                                        // becomes STOPPED.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                        changes = true;
                                    }
                                }
                            }

                            // Syncs the active track's cache state with the audio service state
                            if (samePlaylist && activeTrack) {
                                // The active track's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file checks run; there is no playback state
                    // to mirror.
                    for (int index = 0, size = activity.playlist.size();
                            (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    // Track may have been deleted
                                    boolean fileExists = (cacheStorageOn && ((activity.audioCacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()));

                                    if (!cacheStorageOn || !fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);

                                        changes = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (cacheStorageOn && ((activity.audioCacheService != null) &&
                                                ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()));

                                        if (cacheStorageOn && fileExists) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(changes);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the task finished uncancelled, something changed and the
            // list view still exists.
            boolean updateList = (Boolean)result;

            if (!isCancelled() && updateList && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns audio service broadcasts into control updates: playback state, seek position,
         * now-playing text and error text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String closingReceiverAction = intent.getAction();

            // Only react to broadcasts while this activity's playlist is the one being played
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about some other playlist are ignored, so this screen's controls
                // never reflect a different activity's playback.
                return;
            }

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(closingReceiverAction)) {
                // The state arrives as an enum name; valueOf throws for a null or unknown name.
                String playerTypeStateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");

                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerTypeStateString);

                switch (state) {
                    // Stopped: progress goes to zero, play shows, blinking ends with the time
                    // visible, and the title is cleared unless it already reads "no track".
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // The blink timer is stopped in the Stopped, Preparing and Playing states
                        // and started only on Paused.
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing shows the pause button before audio starts, so a second tap pauses
                    // rather than restarting.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // refreshPlaybackUi restarts the once-a-second progress polling for the
                    // playing track.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Only Paused starts the blink timer; every other state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                        // Nothing to do
                        break;

                }

                // Rows are redrawn after every state change so per-row playback state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(closingReceiverAction)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, which shows 0:00.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(closingReceiverAction)) {
                // Empty text becomes the "no track" string. While the service is stopped, real
                // text becomes empty unless the title already reads "no track". For example,
                // stopped with statusText "Song A" and new text "Song B" clears the title.
                String trackTitle = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(closingReceiverAction)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(closingReceiverAction)) {
                // Errors replace the track title text; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reads the row saved by saveListPosition from this activity's private preferences, defaulting
     * to the top row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list; row 0 is
            // stored instead.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = (topIndex != -1) ? topIndex : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Playback state and current index are stored next to the scroll position
                        // in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands currentPlaylist to the service, first aligning its current index and playback state
     * with what the service is playing. It returns without handing over when the service plays a
     * different list. If the service's playlist does not match the activity's, its current index
     * is kept unless it fails to point at the service's current item; then the item is looked up
     * in currentPlaylist. With no service playlist, currentPlaylist is handed over unchanged.
     */
    private void syncPlaylists(Playlist currentPlaylist) {
        if ((audioService != null) && (currentPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepare();

                // When the service's list already matches, the index work is skipped and only the
                // playback state is copied.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }

                    int index = audioServicePlaylist.getCurrentIndex();

                    // Example: the service's index is 4 but its current item now sits at row 2 of
                    // the new list; the reference lookup, or failing that the URI lookup, yields
                    // 2. No current item yields -1, which leaves the index unchanged.
                    if ((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // Checks the set of tracks by object reference
                            index = currentPlaylist.indexOf(item);

                            if (index == -1) {
                                // Falls back to comparing by url
                                index = currentPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (currentPlaylist.isValidIndex(index)) {
                        currentPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied even when the index was not changed, so row state reflects the service.
                currentPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play hands this playlist to the service and starts the current index; pause and stop only
     * send actions. Previous and next go to the service when it plays this playlist; otherwise
     * they just move the local current index and redraw, without starting playback. Shuffle and
     * repeat cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // With no playlist the service is asked for row 0.
                int index = (playlist == null) ? 0 : playlist.getCurrentIndex();

                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();

                // Event: Play
                Analytics.trackEvent("Radio", "Play", "Radio71314");

                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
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
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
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
        } else if ((id == R.id.indicator_shuffle)) {
            // Toggles against the stored mode rather than the playlist field, so the choice
            // matches what getPlayMode reports.
            Playlist.ShuffleMode mode = getPlayMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle starts
            // from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF: {
                    String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int selectedIndex) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (selectedIndex < 0) {
            return;
        }

        playTrackAt(selectedIndex);

        getEventPrefix();

        getActivityTitleForAnalytics();

        // Event: "Play"
        Analytics.trackEvent("Radio", "Play", "Radio71314");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71314_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primary colour of -1 leaves the controls background unchanged; the contrast colour is
     * passed on, and a -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contrastColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        // Capturing the refresh item here lets a refresh animation requested before the menu
        // existed start now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean consumed = false;

        switch (itemId) {
            case R.id.refresh: {
                // The scroll position is saved before expanding so that updateAdapter, which
                // restores it, returns the list to the same row once the expanded playlist
                // arrives.
                saveListPosition();

                expandPlaylist();

                getEventPrefix();

                getActivityTitleForAnalytics();

                // Event: "Refresh"
                Analytics.trackEvent("Radio", "Refresh", "Radio71314");
                Analytics.trackEvent("Radio", "Refresh", null);

                consumed = true;
                break;
            }

            case R.id.goto_current_track: {
                // Always just shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // The shuffle items leave consumed false, so the superclass also sees the
                // selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items are consumed only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, null);

                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(mode, null);

                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, null);

                    consumed = true;
                }

                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // With a track in the service, the share text is "listening to" plus the
                // now-playing title (skipped when it equals "no track"), followed by the URI for
                // remote items. Otherwise the playlist's current item is formatted by
                // buildNowPlayingText, and an empty result falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent();

                // Send a share intent to the share activity

                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(sendIntent);

                consumed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                consumed = true;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * For id 2 the dialog's sections are filled from the trackInfo fields; for id 3 the lookup for
     * pendingItem starts, with its callback eventually removing the progress dialog and showing
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filling happens only while showingTrackInfo is set and the view was inflated.
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    /*
                     * Track Title
                     */

                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    // An empty or missing title shows the "track has no title" string.
                    if (titleView != null) {
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

                        titleView.setText(title);
                    }

                    /*
                     * Artist
                     */

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional section hides its heading, divider line and text together when
                    // its value is empty, so no empty heading is left behind.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Album
                     */

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Year
                     */

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Shoutcast
                     */

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Description
                     */

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // Restores the saved scroll position once the scroll view is laid out
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description text has been
                                // laid out; scrolling earlier would be limited by the old content
                                // height.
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

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams get a network lookup unless their URL matches lastBadHtml, in
                    // which case empty stream info is shown at once.
                    if (isNewHtml(item.uri)) {
                        ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {

                            public void onCanceled() {
                            }

                            @Override
                            public void onTrackInfo(final StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        ShoutcastInfoTask newInfoTask = new ShoutcastInfoTask(callback);
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // cancel it.
                        infoTask = newInfoTask;

                        newInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // File and asset lookups share this callback: it clears the pending state,
                    // then on the handler removes the progress dialog and, when real info arrived,
                    // fills the dialog fields and shows dialog 2.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        public void onCanceled() {
                        }

                        @Override
                        public void onTrackInfo(final StreamInfo info) {
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // The empty StreamInfo counts as no info, just like null;
                                        // the progress dialog is still removed but no info dialog
                                        // follows.
                                        if (info != StreamInfo.empty() && info != null) {
                                            String lineBreak = System.getProperty("line.separator");

                                            trackInfoTitle = item.title;

                                            if (info.title != null && info.title.length() > 0) {
                                                // The stream's own title is appended after a blank
                                                // line, e.g. "Track 1", two line separators, then
                                                // "Live Title".
                                                trackInfoTitle += lineBreak + lineBreak + info.title;
                                            }

                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;

                                            // Only live streams fill the statistics section, so it
                                            // is blanked for files.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(2);

                                            // Label for the analytics event only.
                                            String label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";

                                            Analytics.trackEvent("Radio", "Show Track Info", label);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask newInfoTask = new AssetInfoTask(callback);
                        infoTask = newInfoTask;

                        try {
                            String filePath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // Assets inside a playlist folder are opened as folder/uri; with no or
                            // an empty folder the URI is used as given.
                            if ((folder != null) && !"".equals(folder)) {
                                filePath = folder + "/" + item.uri;
                            }

                            // openFd throws an IOException for a missing asset and for an asset
                            // stored compressed; the catch then clears the lookup state and
                            // removes the progress dialog.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);

                            newInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask newInfoTask = new StreamInfoTask(callback);
                        infoTask = newInfoTask;

                        newInfoTask.execute(item.uri);
                    }
                }
            } else {
                // No pending item means nothing to look up, so the progress dialog is removed on
                // the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position; OK and cancel both clear showingTrackInfo
        // so it is not restored.
        if (id == 2) {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

            return dialog;
        } else if (id == 3) {
            // Indeterminate, since lookups give no progress.
            ProgressDialog pd = new ProgressDialog(this);

            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);

            // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds
            // and prepares a fresh one; with no task running, nothing happens.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;

                        removeDialog(3);
                    }
                }
            });

            return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are set, e.g. "Song (A, 1999)"
     * when the album is missing, then adds the URL when the item shows it. With no title the URL
     * alone is used. A non-empty result is wrapped in listening_to; with neither title nor URL it
     * is an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title,
                    artist = item.artist,
                    album = item.album,
                    year = item.year;

            boolean artistSet = ((artist != null) && (artist.length() > 0));
            boolean albumSet = ((album != null) && (album.length() > 0));
            boolean yearSet = ((year != null) && (year.length() > 0));

            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;

                // Now add as many of "(<artist>, <album>, <year>)" as are set
                if (artistSet || albumSet || yearSet) {
                    nowPlayingText += " (";

                    if (artistSet) {
                        nowPlayingText += artist;

                        if (albumSet) {
                            nowPlayingText += ", " + album;

                            if (yearSet) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (yearSet) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (albumSet) {
                        nowPlayingText += album;

                        if (yearSet) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (yearSet) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.isRemote()) {
                    nowPlayingText += " " + item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
                nowPlayingText = item.uri;
        }

        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Clears the pending lookup and posts the dialog work to the handler: the progress dialog
     * goes, the fields are filled and the info dialog opens. Artist, album and year are blanked
     * because stream info does not fill them.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // With real stream info the title gains the current song after a blank line,
                    // and the statistics text becomes five lines: online or offline status
                    // (non-zero status means online), current and unique listeners, peak, maximum
                    // and bitrate.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineBreak = System.getProperty("line.separator");

                        String streamTitle = item.title;

                        if (info.getSongTitle().length() > 0) {
                            streamTitle += lineBreak + lineBreak + info.getSongTitle();
                        }

                        trackInfoTitle = streamTitle;

                        String statusLine = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String currentLine = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

                        String peakLine = getString(R.string.metadata_peak_listeners, info.peakListeners);

                        String maxLine = getString(R.string.metadata_max_listeners, info.maxListeners);

                        String bitrateLine = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = statusLine + lineBreak + currentLine + lineBreak + peakLine + lineBreak + maxLine + lineBreak + bitrateLine;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    String label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";

                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action: 1 to 3 sound types, 4
     * share, 6 info, 11 download and play, 12 download, 13 cancel download, 19 delete, 16 pause,
     * 17 stop, 14 and 15 play, 18 reset progress. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Without the write-settings grant, the request is parked and the system
                        // settings screen offered; onActivityResult resumes it afterwards.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            showWriteSettingsRationale(1, index);
                        }
                    }

                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            showWriteSettingsRationale(2, index);
                        }
                    }

                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            showWriteSettingsRationale(3, index);
                        }
                    }

                    break;
                }

                case 4: {
                    if (!shareEnabled) {
                        break;
                    }

                    Intent sendIntent = null;

                    // Share text comes from buildNowPlayingText, with the app name as fallback
                    // when the item has neither title nor URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }

                            sendIntent = new Intent();

                            // Send a share intent to the share activity

                            sendIntent.setAction(Intent.ACTION_SEND);

                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }

                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate request codes keep the autoplay and reload pending
                            // intents distinct; PendingIntents that differ only in extras but
                            // share a request code would be treated as the same.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // Once the download finishes, this intent asks AudioService to play
                            // the row with this activity's playlist id, the manager's action
                            // prefix, the optional title, and a pending intent that reloads the
                            // saved playlist.
                            Intent autoplayIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);

                            autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
                            autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                            }

                            autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71314_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }

                            Intent reloadIntent = Radio71314_PlaylistManager.createLoadIntent(this, "Radio71314_playlist.json");

                            PendingIntent reloadListIntent = PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0);

                            autoplayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", reloadListIntent);

                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

                            if (autoplayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // request is sent as an intent to AudioCacheService with the same
                                // autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    // Initiates playback after download completes
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoplayPendingIntent);

                                    startService(intent);
                                }

                                // Event: Play
                                getEventPrefix();

                                getActivityTitleForAnalytics();

                                Analytics.trackEvent("Radio", "Play", "Radio71314");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Plain download, only for downloadable items that are not live streams;
                        // nothing plays afterwards.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            pendingItem = audioItem;

                            // onPrepareDialog for id 3 picks up pendingItem and starts the lookup.
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Stops download of playlist item track
                case 13: {
                    // Needs a bound cache service; unlike download and delete there is no intent
                    // fallback.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Deletes playlist item track
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Pauses the current item
                case 16: {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; other rows are ignored.
                    if ((audioService != null) && (playlist != null)) {
                        boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (active) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }


                // Stops current item
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (active) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }

                case 14:
                case 15: {
                    playTrackAt(index);

                    // Event: "Play"
                    getEventPrefix();

                    getActivityTitleForAnalytics();

                    Analytics.trackEvent("Radio", "Play", "Radio71314");

                    break;

                }

                // Resets the track's progress
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean reload = false;

                        // An active track is stopped before its stored progress is set to zero; an
                        // inactive track is only reset, and only when the cache service is bound.
                        // The list is redrawn only when a reset happened.
                        boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (active) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            reload = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);

                                reload = true;
                            }
                        }

                        if (reload) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores dialog and title state from a saved bundle, then
     * either starts the playlist manager or builds the playlist from resources. A manager that is
     * already loading or expanding is not asked again; its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71314_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated controls layout declares for itself.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        boolean trackInfoActive;

        // trackInfoActive is true when the info dialog was open or a lookup was pending; it
        // changes the maximum age used for loading below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoActive = true;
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
            trackInfoActive = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Only a fresh launch honours AutoPlayTrack; a recreated activity must not start the
            // track again.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Radio71314_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71314_track_types, R.array.Radio71314_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Saved playlists up to one day old are accepted; with the info dialog open or
                // pending the age becomes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists come straight from four parallel resource arrays
                // (files, titles, descriptions, types), with the stored shuffle mode and repeat
                // off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Radio71314/radio_playlist_61";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio71314_track_files,
                        R.array.Radio71314_track_titles, R.array.Radio71314_track_descriptions,
                        R.array.Radio71314_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh launch; after recreation the restored
                // values stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71314_track_types, R.array.Radio71314_track_files);
            }

            // An expand still running from before needs the refresh animation back.
            if (Radio71314_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take its colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here means the list returns to the same row on the next updateAdapter.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code showWriteSettingsRationale uses for the system settings screen;
        // if the grant is now present the parked request resumes, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy() {
        // Stops a running info lookup so its callback cannot touch the destroyed activity's
        // dialogs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists refresh: an EXPANDED status expands again, a SAVED one
        // reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio71314_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * age is the maximum age, in milliseconds, of a saved playlist the manager may use; the result
     * arrives as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.action.LOAD", null, this, Radio71314_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71314_playlist.json");

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(intent);
    }

    /**
     * Registers an empty playlist shell, carrying name, source, modes and the class name as id, as
     * the manager's last playlist, then passes the four resource array ids and asks for saving
     * after expanding. The result arrives as an expanded or error broadcast; the animation starts
     * now.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71314_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio71314/radio_playlist_61";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist plist = builder.build();

        Radio71314_PlaylistManager.setLastPlaylist(plist);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71314_track_files);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71314_track_titles);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71314_track_descriptions);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71314_track_types);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71314_playlist.json");

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and, once playlist and service both exist, handles any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {

            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new TrackListAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio71314);

            recyclerView.setAdapter(adapter);
        } else {
            ((TrackListAdapter)adapter).setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only if the service is stopped, or paused on a different playlist.
            // Example: paused on this same list leaves it paused, yet autoPlayIndex is cleared
            // either way.
            if (autoPlayIndex >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // If the current activity's playlist and the audio
                // service's copy are identical, an item should already be playing
                boolean identical = playlist.isSameAs(audioServicePlaylist);

                // If paused, only start playback if the playlist has changed
                if (audioService.isStopped() || (audioService.isPaused() && !identical)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                // Same rule for starting the first row; autoPlayFirst is cleared below whether or
                // not playback began.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // If the current activity's playlist and the audio
                // service's copy are identical, an item should already be playing
                boolean identical = playlist.isSameAs(audioServicePlaylist);

                // If paused, only start playback if the playlist has changed
                if (audioService.isStopped() || (audioService.isPaused() && !identical)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Named file shared by every activity that opens it under this name, unlike getPreferences,
     * which is private to this activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins; without one the mode comes from the playlist, then the service, then
     * SEQUENTIAL. A stored name that no longer matches an enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that this pause is part of a configuration change; onPause clears it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys mirror those read in onCreate; the description scroll offset is written only while the
     * info dialog is showing, so onCreate otherwise reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        // bindingPending is set before bindService, so a second onStart before the connection
        // arrives does not bind again, and onStop knows to unbind.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;

            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and clears it, so there is never more than one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date at once when the service was already bound before this
        // start.
        refreshPlaybackUi();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves unless the manager is already saving or expanding, which would write the file
        // anyway.
        if (playlistExpandable) {
            if (!Radio71314_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind was pending, so a connection that was still in progress is
        // released.
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);

            serviceBound = false;
            bindingPending = false;
        }

        /*
         * Audio Service
         */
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

        // The blink timer is stopped only when the time label exists, and the label is left
        // visible for the next start.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        if (currentTimeView != null) {
            // Removes a pending progress poll; polls posted through the seek bar are not removed
            // here.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing these makes the next start look the views up again and lets refreshPlaybackUi
        // set the title afresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The single test used throughout for whether the service is playing this activity's playlist;
     * false when either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setLastPlaylist, which therefore runs before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71314.PlaylistManager.action.SAVE", null, this, Radio71314_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71314_playlist.json");

        Radio71314_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back as
     * the index; the group id carries the action.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same rule startSetRingtone
            // enforces.
            if (ringtoneEnabled && hasPhoneRadio()) {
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
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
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
     * Parks the request, then asks the user to open the system write-settings page for this
     * package. The answer comes back in onActivityResult with request code 50; declining or
     * cancelling clears the parked request.
     */
    private void showWriteSettingsRationale(final int type, final int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        String prompt = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));

                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }

                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * The sound type (1, 2 or 3) doubles as the storage permission request code, which lets
     * onRequestPermissionsResult map the answer back. With the permission already held the sound
     * is set at once and the pending fields are cleared; otherwise a rationale dialog or the
     * system prompt comes first.
     */
    private void setSoundWithPermission(final int type, final int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                String prompt = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the parked type as the request code, as the direct request
                                // below does.
                                ActivityCompat.requestPermissions(Radio71314.this, new String[]{permission}, permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(prompt, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The row index comes from the parked field, since the result carries only the request code;
     * the parked request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * deferred to onCreateOptionsMenu through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without a menu, so a deferred animation is not started later.
        startProgressWhenReady = false;
    }

    /**
     * Only acts when the service is playing this activity's playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is written only when the view reference is null, which happens
                    // after onStop or playTrackAt; otherwise broadcasts keep it current.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means none is known and is shown as 0:00.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() && (currentTimeView != null)) {
                        // Any pending poll is removed before reposting, so only one once-a-second
                        // chain runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
}
