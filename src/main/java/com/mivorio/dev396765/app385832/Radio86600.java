/*
 * Shows a list of radio tracks, keeps it in step with a bound AudioService and mirrors that
 * service's state in the play, pause, title and time controls. The playlist is either built
 * directly from resource arrays or, when those arrays say it must be expanded, loaded, expanded
 * and saved by Radio86600_PlaylistManager. The manager hands the playlist over through a static
 * holder and announces it with a local broadcast, and PlaylistManagerReceiver then installs it in
 * the adapter and the service. AudioServiceReceiver turns the service's local broadcasts into
 * button, title, time and blink updates. Binding and receiver registration happen in onStart and
 * are undone in onStop, so the activity only follows playback while it is visible.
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
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so every user action on the list or on the controls arrives at onClick,
 * onTrackClick, onCreateTrackContextMenu or onContextItemSelected.
 */
public class Radio86600 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * This field is static, so every instance shares one ParentChecker, and isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * A value of -1 means the theme is not resolved yet. onCreate fills it from AppUtils, and both
     * share paths pass it to AppUtils.getAppName for their fallback text.
     */
    int themeId = -1;


    /**
     * Holds the sound type that is waiting for a permission: 1 ringtone, 2 notification, 3 alarm.
     * The same number is the runtime permission request code, so onRequestPermissionsResult can
     * map it back. A value of -1 means nothing is pending, and every outcome (grant, denial,
     * cancel or completion) resets it to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the playlist position of the item whose sound is to be set, not
     * a type. It travels with pendingPermissionRequest and is reset together with it.
     */
    private int pendingPermissionType = -1;

    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * All three receivers register on this local manager, so only broadcasts sent inside this
     * process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set to true when the framework asks for a non-configuration instance and back to false in
     * each onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog (dialog 2) is on screen, and cleared by its OK and cancel
     * handlers. It is saved in the instance state, and onCreate checks it together with
     * trackInfoItem to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog (dialog 3)
     * waits, and it is saved as a parcelable so a pending request survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * These texts are shown in the track info dialog. They are filled on the main thread just
     * before showDialog(2) and read by onPrepareDialog; a null or empty text hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info query. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared as soon as its result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The location of the last live stream whose info query returned nothing, so isNewTrackHtml
     * skips querying it again. It is volatile so a write made from the query callback is visible
     * to other threads, and it is kept across recreation.
     */
    volatile String lastBadTrackHtml;

    /**
     * The vertical scroll of the info dialog text. It is captured when the instance state is
     * saved, reapplied by onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * One Toast is reused, so a new status message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast statusToast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu. It is null when the menu has not been built yet or
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshButton runs before the menu exists; onCreateOptionsMenu then starts the
     * refresh progress once the action is available.
     */
    private boolean startProgressWhenReady;

    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The controls strip background, taken from the swatch primary in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The tint for the control icons and texts. applyThemeColor overwrites it whenever it receives
     * a swatch colour or finds a toolbar theme.
     */
    private int toolbarPrimaryColor = -536870913;
    private int toolbarSecondaryColor = -536870913;

    /**
     * The last text passed to setTrackTitle. It is kept even while the view is missing, saved in
     * the instance state, and compared with the no_track string to decide whether a stopped
     * track's title is cleared.
     */
    private String statusText;


    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * The connection to AudioService. On connect it refreshes the controls, then either supplies
     * the playlist to the service or adopts the service's equal instance, and finally performs any
     * one-shot auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can return null, which is why every later use of audioService in
            // this callback is guarded.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // Reconnecting to a service that is paused on this playlist restarts the blinking
                // time so the paused state stays visible.
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If the playlist is not loaded yet, the playlist manager's broadcast hands it to the
            // service later through setPlaylistForPlayer.
            if (playlist == null) return;

            if (audioService != null) {
                Playlist plist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes this playlist without
                // starting playback.
                if (plist == null || plist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(plist)) {
                    playlist = plist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }
                // An explicit track from the launching intent wins over autoPlayPending. Both are
                // cleared so the auto play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Marks a bind that was issued but has not connected yet, so onStart does not bind a second
     * time. onStop and the unbind clear it.
     */
    private boolean bindRequested = false;

    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects. Most users check for null and fall back to sending an
     * intent straight to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at the shared cache file and passes it this activity's own
            // cache file name to merge.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio86600_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadingTask = null;
        }
    };

    private AudioService audioService;
    /**
     * These views are looked up lazily. trackTitleView and seekBar are set to null in onStop and
     * found again on their next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    private Playlist playlist;
    /**
     * With these three flags false, onCreateTrackContextMenu never adds the ringtone, notification
     * and alarm entries and onContextItemSelected ignores those groups. Sharing stays enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the options menu and shows it on the toolbar.
     */
    private boolean shareActionVisible = true;

    /**
     * A request to start the first track once both the playlist and the service are ready.
     * onServiceConnected or refreshPlaylistAdapter consumes it.
     */
    private boolean autoPlayPending;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. In
     * that case the playlist is loaded, saved and refreshed through that service instead of being
     * built directly. The value is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action.
     */
    private boolean needRefreshAction;

    // Toggles the elapsed time view on every tick while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Because blinkVisible starts false, the first tick hides the time, the next shows it, and
        // so on. stopBlinking forces the view visible again whatever phase the blink stopped in.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;


    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted to it can therefore touch views even when a task callback arrives on another thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The index of a track to start, read from the launching intent only on a fresh start; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated once when dialog 2 is created, then reused by onPrepareDialog to fill the texts and
     * by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask loadingTask;

    /**
     * The rotation of the default display, captured in onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;


    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. If the
     * service holds no playlist, the new one is passed as is. If the service holds another
     * playlist that is not the same as the new one, nothing changes. If the service's playlist is
     * an earlier copy of the same list, its current track is located in the new one. For example,
     * if the service plays the item at location X and X sits at index 6 of the new list, the new
     * playlist's current index becomes 6. Its playback state is then copied over.
     */
    private void setPlaylistForPlayer(Playlist playlist) {
        if (audioService == null) return;
        if (playlist == null) return;

        Playlist splist = audioService.getPlaylist();
        if (splist != null) {
            Playlist.prepare();

            // A service playlist that already matches this.playlist needs no index repair; only
            // its playback state is copied.
            if (!splist.matches(this.playlist)) {
                // The service is busy with a different playlist, so it is left untouched and keeps
                // playing.
                if (!splist.isSameAs(playlist)) return;
                int splistIndex = splist.getCurrentIndex();
                // The service playlist's own index is trusted only while it still names the
                // service's current item. Otherwise the item is searched for, first as an item and
                // then by its location.
                if (splistIndex == -1 || !AudioItem.areSame(splist.getItem(splistIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    splistIndex = -1;
                    if (serviceItem != null) {
                        splistIndex = playlist.indexOf(serviceItem);
                        if (splistIndex == -1) {
                            splistIndex = playlist.indexOfUri(serviceItem.uri);
                        }
                    }
                }
                // An index that was not found (-1) leaves the new playlist's current index as it
                // was.
                if (playlist.isValidIndex(splistIndex)) {
                    playlist.setCurrentIndex(splistIndex);
                }
            }
            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * Builds the share text, for example title "Song", artist "A", year "1999" give "Song (A,
     * 1999)". Local items add their location after a space. Without a title only the location is
     * used. A non-empty result is formatted through listening_to; a null item gives empty text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Only items whose isRemote() is true get their location appended after the
                // description, so a title "Song" with location L gives "Song L".
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else {
                // Without a title, the location alone is used, whether or not the item is remote.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in listening_to only when it is non-empty, so callers can test for
        // "" and substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }

    }

    /**
     * Lower-cases the fixed word, which gives "radio_event".
     */
    private static String getEventName() {
    	return "Radio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having a phone radio. Without a radio, the ringtone
     * menu entry is hidden and setSoundFromItem refuses ringtones.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Despite its name, this only checks that the service holds a playlist that is the same as
     * this one. The service may be paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no runtime gate on writing system settings, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * External storage must be mounted before setSoundFromItem hands an item to
     * SetRingtoneService.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once the time view is known, and then forces it visible so a pause that ends
     * mid-blink does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A primary of -1 means the swatch has no colour, and the controls strip keeps its background.
     * The swatch secondary becomes the control tint, and a -1 there makes applyThemeColor fall
     * back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(secondary);
    }

    /**
     * Resolves the control tint, either from the given colour or, when it is -1, from the toolbar
     * theme's primary. If no toolbar theme is found, the previous tint is kept. The tint is then
     * applied to the play, pause and stop icons and to the title and time texts.
     */
    private void applyThemeColor(int primary) {
    	if (primary == -1) {
	        int theme = ThemeUtils.getThemeResId(Radio86600.this, R.attr.toolbar_theme);
	        if (theme != 0) {
	            primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
	            toolbarPrimaryColor = primary;
	        }
    	}
    	else {
        	toolbarPrimaryColor = primary;
    	}
    	// The secondary colour defaults to the primary and is replaced by the theme's secondary,
    	// derived from the primary, when a toolbar theme exists.
    	toolbarSecondaryColor = toolbarPrimaryColor;

        int theme = ThemeUtils.getThemeResId(Radio86600.this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarPrimaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
        	// SRC_IN keeps the icon's shape and replaces its colour with the tint.
        	imageView.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarPrimaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarPrimaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
        	imageView.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Sets the chosen playlist item as ringtone (1), notification (2) or alarm (3) sound once
	 * external storage may be written. The pending fields are stored first so that a permission
	 * answer arriving later can finish the job.
	 */
	private void setSoundWithPermission(int type, int id) {
        int needPermission = PackageManager.PERMISSION_GRANTED;
        pendingPermissionRequest = type;
        pendingPermissionType = id;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != needPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	// Both dialog buttons share this listener. Its id parameter is the button that was
            	// pressed, not the item, and it shadows the outer id.
            	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
        			public void onClick(DialogInterface dialog, int id) {
    	                switch (id) {
    	                    case DialogInterface.BUTTON_NEGATIVE:
    	                        pendingPermissionRequest = -1;
    	                        pendingPermissionType = -1;
    	                        return;

    	                    case DialogInterface.BUTTON_POSITIVE:
	                            // The stored sound type is used as the request code, and
	                            // onRequestPermissionsResult turns it back into a RingtoneManager
	                            // type.
	                            ActivityCompat.requestPermissions(Radio86600.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								return;
    	                }
    	                // Any button other than the two handled above falls through to clearing
    	                // the pending request.
    	                pendingPermissionRequest = -1;
    	                pendingPermissionType = -1;
        			}
        		};
        		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
					}
        		};
        		showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
                // No rationale is needed, so the permission is requested directly; the sound is
                // set later in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // The pending fields stay set so the permission callback knows which item and type to
            // finish.
            return;
        }
        // The permission is already held, so the sound type is mapped to its RingtoneManager
        // constant. Unknown types do nothing but still clear the pending request.
        switch (type) {
            case 1:
                setSoundFromItem(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(id, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, with maxAgeMillis passed along as
	 * its age limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * a not-loaded answer makes PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.action.LOAD", null, this, Radio86600_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio86600_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Returns false for a null location and for the location whose last query failed, so a failing
	 * stream is not queried again and its info dialog opens with the item's own fields only.
	 */
	private boolean isNewTrackHtml(String location) {
		return location != null && !location.equals(lastBadTrackHtml);
	}

	/**
	 * Fills the info texts for a live stream and swaps the progress dialog for the info dialog. It
	 * may be called from a task callback, so it clears the task fields at once and posts all view
	 * work to the main handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
        	mainHandler.post(new Runnable() {
                @Override
				public void run() {
                    removeDialog(3);
                    String msg = "";
                    // StreamInfo.empty() is compared by reference, so only that shared empty
                    // value, or null, counts as "no stream info".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // When the stream reports a song, the title gets two line breaks and the
                        // song appended. For example, item "Station" playing "Song" becomes
                        // "Station", a blank line, then "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + nl + nl + streamInfo.getSongTitle() : item.title;
                        String listenStatus = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        msg = "" +
                				listenStatus + nl +
                				getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
                				getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
                				getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                				getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = msg;
                    // Artist, album and year are blanked so the dialog hides those sections for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
	                // After a failed query, lastBadTrackHtml already holds this location, so the
	                // event is labelled as invalid.
	                Analytics.trackEvent("Radio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
        	});
        }
	}

    /**
     * Updates the seek bar and elapsed time from the service's position. It reposts itself every
     * second only while the service is playing, so a pause or stop ends the chain on the next
     * tick.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
		public void run() {
        	if (audioService == null) return;

            if (seekBar != null) {
	            int position = audioService.getPosition();
	            // A position of -1 means no position is available, so the time reads 0:00.
	            if (position != -1) {
	            	seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
	            }
	            else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
	            }
                if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
	            int position = audioService.getPosition();
	            if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
	            }
	            else {
                    setCurrentTime("0:00");
	            }
                if (audioService.isPlaying()) {
					// Without a seek bar, the time view carries the repost instead.
					currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
    	}
    };

    /**
     * Brings the title, time and buttons in line with the service, but only while the service
     * holds this playlist. When another playlist is playing, the controls are left as they are.
     */
    private void updatePlaybackUi() {
    	if (audioService == null) return;
    	if (isCurrentPlaylistPlaying()) {
	    	if (audioService.hasTrack()) {
                // The title is taken from the service only when the view reference was dropped (by
                // playTrack or onStop). setTrackTitle then looks the view up again, so later calls
                // leave the title to the broadcasts.
                if (trackTitleView == null) {
                	setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();

                if (pos != -1) {
		            setCurrentTime(TimeFormatter.format(pos));
		        }
		        else {
		            setCurrentTime("0:00");
		        }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single ticking chain, even when this runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
	    	}
	    	else {
                // With no track loaded, the time reads 0:00.
                setCurrentTime("0:00");
	    	}
	    	updateControlButtons(audioService.isPlaying());
    	}
    }

    private void updateControlButtons(boolean playing) {
        // Pause is shown only when the service is playing and holds this playlist; otherwise play
        // is shown. The two buttons always swap.
        boolean visibility = playing && isCurrentPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	if (visibility) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	if (visibility) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist (possibly the same
	 * object) and stores its name under PLAYLIST_MODE, where getPlaylistMode finds it first. A
	 * null or empty message keeps the change silent, as the options menu uses it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
	    SharedPreferences prefs = getAudioPreferences();
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", mode.name());
	    		editor.commit();
	    	}
	    }
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
	}

	/**
	 * The service gets its repeat mode through setRepeatMode, while this playlist's field is set
	 * directly. The mode name is stored under REPEAT_MODE, and the toast rule is the same as for
	 * shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	if (audioService != null) {
			audioService.setRepeatMode(mode);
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

	private SharedPreferences getAudioPreferences() {
	    // Opened by this file name, so any screen opening the same name shares these mode values.
	    return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Empty messages are ignored, and a single Toast is created on first use and then reused.
	 */
	private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) return;
        if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (statusToast != null) {
            statusToast.setText(msg);
            statusToast.show();
        }
    }

    /**
     * Builds an empty playlist description with the fixed name, the saved shuffle mode and repeat
     * off, and parks it in the manager's static holder. It then asks the manager to expand it from
     * the resource arrays and save it afterwards. The result comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and until then the refresh action shows progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86600_PlaylistManager.class);
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.name = "Radio86600/radio_playlist_95";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getPlaylistMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.ownerClassName = getClass().getName();
    	// The playlist travels through this static holder, not through the intent, so it must be
    	// set before startService.
    	Radio86600_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86600_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86600_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86600_track_descriptions);
    	intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86600_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio86600_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		showRefreshButton();
    }

    /**
     * Binds the current playlist to the list and restores the saved scroll position. It then
     * performs any one-shot auto play. The adapter is created once, with this activity as both the
     * click and the context-menu listener; later calls only swap its playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, Radio86600.this, Radio86600.this, playlist, R.layout.audio_list_row_radio86600));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean inSync = playlist.isSameAs(audioService.getPlaylist());
                // Auto play starts a track only if the service is stopped, or paused on another
                // playlist, so it never interrupts this list's own playback. The request is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean inSync = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

	/**
	 * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
	 * progress.
	 */
	private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
        	startProgressWhenReady = true;
        }
	}

	/**
	 * Also drops any deferred request, so the progress does not come back with the next menu.
	 */
	private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
	}

	/**
	 * Order of precedence: the stored mode, then this playlist's mode, then the service's mode,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
    	String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    	// A stored name must match a ShuffleMode constant; Enum.valueOf throws
    	// IllegalArgumentException otherwise.
    	Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		}
    		else if (audioService != null) {
        		mode = audioService.getShuffleMode();
    		}
    		else {
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
		return mode;
	}

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
		    int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, for example on an
     * empty list. When a playlist exists, it also stores the playlist's playback state and current
     * index.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;

    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor != null) {
    		editor.putInt("listIndex", index);
            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
    		editor.commit();
    	}
    }

    /**
     * Requires a connected cache service and a non-empty name, and checks the file at the
     * service's path for that name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * player's state, off the main thread. It reads everything through activity, so that field
	 * must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio86600 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * After a change the whole list is redrawn on the main thread; a cancelled run redraws
         * nothing.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
		        if (changed && activity.recyclerView != null) {
		            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		            if (adapter != null) adapter.notifyDataSetChanged();
		        }
            }
        }

		@Override
        protected Boolean doInBackground(Void... params) {
    		Playlist playlist = activity.playlist;

    		boolean changed = false;
    		if (playlist != null && activity.audioCacheService != null) {
    			// online holds whether storage is readable and buffer whether the network is
    			// connected. A cached file only counts as present when storage is readable.
    			boolean online = NetworkState.isStorageReadable();
    			boolean buffer = NetworkState.isConnected();

    			if (activity.audioService != null) {
    				boolean match = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    				// When the service plays another playlist, the empty item stands in for the
    				// current one, and match gates every use of current below.
    				AudioItem item = match ? activity.audioService.getCurrentItem() : AudioItem.empty();

    	    		int count = activity.playlist.size();
    	    		for (int i = 0; i < count; i++) {
    	    			if (isCancelled()) break;

    	    			AudioItem pitem = activity.playlist.getItem(i);
                        if (pitem == null) continue;

                        String key = pitem.uri;

    	    			boolean current = pitem.isSameAs(item);

    	            	if (activity.audioCacheService.isDownloaded(key)) {
    	    				CacheItem citem = activity.audioCacheService.getCacheItem(key);

    	    				// A record flagged as downloaded whose file is gone is marked as not
    	    				// downloaded.
    	    				if (citem.downloaded) {
    	                        boolean found = online && activity.cachedFileExists(citem.fileName);
    	                        if (!found) {
    	                        	activity.audioCacheService.setDownloaded(key, false);
									changed = true;
    	                        }
    	    				}
    	    				else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
    	                        boolean found = online && activity.cachedFileExists(citem.fileName);
    	                    	if (found) {
    	                        	activity.audioCacheService.setDownloaded(key, true);
    	                    	}
    	                    	else {
    	                        	activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
    	                    	}
								changed = true;
    	    				}

    	    				CacheItem.CacheState state = citem.state;
    	    				// Queued entries start downloading only while connected, and never for
    	    				// live streams or items that are not downloadable.
    	    				if (buffer && state == CacheItem.CacheState.QUEUED) {
                    			if (pitem.isDownloadable() && !(pitem.type.isLiveStream())) {
        	    	    			activity.audioCacheService.downloadFile(pitem.uri);
                    			}
    	    				}
    	    				else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
    	    					// Any entry still marked as playing or streaming that is not the
    	    					// service's current item is set to STOPPED.
    	    					if (!match || !current) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
        							changed = true;
    	    					}
    	    				}
    	            	}

	    				// The current item is marked STREAMING or PLAYING while playing, or PAUSED
	    				// while paused. A stopped player leaves its state as it is.
	    				if (match && current) {
	    					CacheItem.CacheState status = null;
	    					if (activity.audioService.isPlaying()) {
	    						if (activity.audioService.isStreaming()) {
	    							status = CacheItem.CacheState.STREAMING;
	    						}
	    						else {
		    						status = CacheItem.CacheState.PLAYING;
	    						}
	    					}
	    					else if (activity.audioService.isPaused()) {
	    						status = CacheItem.CacheState.PAUSED;
	    					}

	    					if (status != null) {
	                			activity.audioCacheService.setStatus(key, status);
	        					changed = true;
	    					}
	    				}
                    }
    			}
    			else {
    	    		// Without the player service, only file presence is checked. Records that
    	    		// still have their file, and records in other states, are skipped without
    	    		// counting as a change.
    	    		int count = activity.playlist.size();
    	    		for (int i = 0; i < count; i++) {
    	    			if (isCancelled()) break;

    	    			AudioItem pitem = activity.playlist.getItem(i);
                        if (pitem == null) continue;

                        String key = pitem.uri;
    	            	if (activity.audioCacheService.isDownloaded(key)) {
    	    				CacheItem citem = activity.audioCacheService.getCacheItem(key);

    	    				if (citem.downloaded) {
    	                        boolean found = online && activity.cachedFileExists(citem.fileName);
    	                    	if (found) {
                        			continue;
    	                    	}
                            	activity.audioCacheService.setDownloaded(key, false);
    	    				}
    	    				else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
    	                        boolean found = online && activity.cachedFileExists(citem.fileName);
    	                    	if (found) {
	                            	activity.audioCacheService.setDownloaded(key, true);
    	                    	}
    	                    	else {
	                            	activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
    	                    	}
    	    				}
    	    				else {
    	    					continue;
    	    				}
    						changed = true;
    	            	}
                    }
    			}
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the return from the system write-settings screen started by
		// requestWriteSettingsPermission. If writing is now allowed and an item is pending, the
		// request resumes, and it may still ask for storage permission. Otherwise the request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
			}
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts it at the
     * current index. Pause and stop only send their actions. Previous and next act on the service
     * only while it holds this playlist. Shuffle toggles and repeat cycles, with both modes
     * stored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The play intent carries the current index, so the service starts at the
                // highlighted track, or at 0 without a playlist.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
				Analytics.trackEvent("Radio", "Play", "Radio86600");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                // When the service is busy with another playlist, previous only moves this
                // playlist's cursor and redraws the list, without touching playback.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Radio86600.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Radio86600.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
			// The toggle starts from the effective mode, so a mode stored in preferences decides
			// even before the playlist loads.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        }
        else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from
			// OFF when there is no playlist.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode) {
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

    /**
     * The menu item id is the playlist position, because onCreateTrackContextMenu adds each entry
     * with the position as its id. The group id selects the action. An id of -1 and unknown groups
     * go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
	            // Downloads the item and plays it afterwards. A pending play intent is built with
	            // the track index, player type 3, playlist id, manager prefix, title and a pending
	            // reload of the playlist file, so the service can find the track again when the
	            // download finishes.
	            case 11:
	            	if (playlist != null) {
	            		AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). PendingIntents that share a request code and an
                            // equal intent would otherwise be merged.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
            				Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
            				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
            				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            				if (playlist != null) {
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
            				}
            				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio86600_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio86600_PlaylistManager.createLoadIntent(this, "Radio86600_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            				PendingIntent resumeIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
            				// Without a connected cache service, the same download is requested by
            				// intent, with autoplay on and the pending play intent attached.
            				if (resumeIntent != null) {
		                        if (audioCacheService != null) {
		                        	audioCacheService.download(audioItem.uri, false, true, resumeIntent);
		                        }
		                        else {
		                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
		                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
		                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", resumeIntent);
		                            startService(downloadIntent);
		                        }
                                Analytics.trackEvent("Radio", "Play", "Radio86600");
            				}
            				else {
            					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            				}
                        }
	            	}
	            	break;
	            // Download only, without autoplay, either through the connected cache service or
	            // by intent.
	            case 12:
	            	if (playlist != null) {
	            		AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
	            	}
	            	break;
	            // Cancelling needs the connected cache service; without it nothing happens.
	            case 13:
	            	if (playlist != null && audioCacheService != null) {
	            		AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
	            	}
	            	break;
	            // Both groups play the track at this position.
	            case 14:
	            case 15:
	            	playTrack(id);
                    Analytics.trackEvent("Radio", "Play", "Radio86600");
	            	break;
	            // Resets the stored progress of the track to 0. If the track is the service's
	            // current one, playback is stopped first. The list is redrawn only when something
	            // was actually reset.
	            case 18:
	            	boolean removed = false;
	            	if (audioService != null && playlist != null) {
	            		boolean attach = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
	            		if (attach) {
	                        audioService.playerType = 3;
	                        audioService.setAutoStart(false);
	                        audioService.stopPlayback();
	                        if (audioCacheService != null) {
	                            audioCacheService.setProgress(playlist.getUri(id), 0);
	                        }
	                        removed = true;
	                    }
	                    else {
	                        if (audioCacheService != null) {
	                            audioCacheService.setProgress(playlist.getUri(id), 0);
	                            removed = true;
	                        }
	                    }
	            	}
	            	if (removed) {
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) adapter.notifyDataSetChanged();
	            	}
	            	break;
	            // Stop and, in the next group, pause act only when this track is the current one
	            // in the service's copy of this playlist.
	            case 17:
	            	if (audioService != null && playlist != null) {
            			boolean attach = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
	            		if (attach) {
	                        audioService.playerType = 3;
	                        audioService.setAutoStart(false);
	                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                        startService(serviceIntent);
	                    }
	            	}
	            	break;
	            case 16:
	            	if (audioService != null && playlist != null) {
            			boolean attach = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
	            		if (attach) {
	                        audioService.playerType = 3;
	                        audioService.setAutoStart(false);
	                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                        startService(serviceIntent);
	                    }
	            	}
	            	break;
	            // Deletes the cached file, either directly or by intent when the cache service is
	            // not connected.
	            case 19:
	            	if (playlist != null) {
	            		AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent delIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                startService(delIntent);
                            }
                            else {
                            	audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
	            	}
	            	break;
	            // Opens the progress dialog; onPrepareDialog starts the info query for
	            // trackInfoItem.
	            case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
	            // Sound groups 1 to 3 share one pattern: without write-settings access the user is
	            // sent to that screen first, otherwise the storage check in setSoundWithPermission
	            // runs.
	            case 1:
                    if (ringtoneAllowed) {
	                    if (canWriteSettings()) {
		                    setSoundWithPermission(1, id);
	                    }
	                    else {
                    		requestWriteSettingsPermission(1, id);
	                    }
                    }
                    break;
	            case 2:
                    if (notificationAllowed) {
	                    if (canWriteSettings()) {
	                        setSoundWithPermission(2, id);
	                    }
	                    else {
                    		requestWriteSettingsPermission(2, id);
	                    }
                    }
                    break;
	            case 3:
                    if (alarmAllowed) {
	                    if (canWriteSettings()) {
	                        setSoundWithPermission(3, id);
	                    }
	                    else {
                    		requestWriteSettingsPermission(3, id);
	                    }
                    }
                    break;
	            // Shares a text description of the item, falling back to "listening to" plus the
	            // app name when the item gives no text.
	            case 4:
	            	if (shareAllowed) {
                        Intent shareIntent = null;

                        String text = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
	            	}
	            	break;
	            default:
	            	return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Builds the screen and decides how the playlist arrives. It may come through a pending
     * manager job, through a load or expand request, or be built directly from resources. Saved
     * dialog and refresh state is restored before that decision, because the decision depends on
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86600_activity_title);

        {
	    	// The controls come from a ViewStub, so they must be inflated before the play, pause
	    	// and stop buttons can be found. NO_ID keeps the inflated root's own id.
	    	ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
	    	if (controls != null) {
	            controls.setLayoutResource(R.layout.radio_controls);
	            controls.setInflatedId(View.NO_ID);
	            View view = controls.inflate();
	            if (view == null) {
	            	controls.setVisibility(View.GONE);
	            }
	    	}
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) themeId = AppUtils.getThemeId(this);

        // Restores the info dialog texts, the status title and the refresh flags, so a rotation
        // keeps the dialog and the progress state.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
			// The auto-play index is taken only on a fresh start, so a recreation does not replay
			// the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

		autoPlayPending = false;

		// The manager is already working, so its broadcast will deliver the playlist.
		// Expandability is only computed on a fresh start, because a recreated instance restored
		// it above. Refresh progress is shown only while expanding.
		if (Radio86600_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio86600_track_types,
                    R.array.Radio86600_track_files);
                needRefreshAction = playlistExpandable;
            }
			if (Radio86600_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		else {
			// An expandable playlist is loaded from its saved file, accepting a copy up to a day
			// old.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86600_track_types, R.array.Radio86600_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A pending or visible track info dialog forces a fresh load
				loadPlaylist(showingTrackInfo || (trackInfoItem != null) ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
		        // A playlist that does not need expanding is built directly from the four resource
		        // arrays and shown at once.
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        builder.name = "Radio86600/radio_playlist_95";
				builder = builder.fromResources(
			    		this,
			    		R.array.Radio86600_track_files,
				    	R.array.Radio86600_track_titles,
				    	R.array.Radio86600_track_descriptions,
				    	R.array.Radio86600_track_types);
		        builder.source = Playlist.PlaylistSource.AUTOMATIC;
		        builder.shuffleMode = getPlaylistMode();
		        builder.repeatMode = Playlist.RepeatMode.OFF;
		        builder.ownerClassName = getClass().getName();
		        playlist = builder.build();
		        refreshPlaylistAdapter();
			}
		}


		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Until a swatch arrives, the controls use the toolbar theme's colour.
		applyThemeColor(-1);
	}

    /**
     * Only flags that a retained instance was requested, then defers to the superclass.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Dialog 2 shows the collected track info, and closing it either way clears showingTrackInfo
     * so it is not reopened after recreation. Dialog 3 is an indeterminate progress dialog shown
     * while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
		        dialog = progDialog;
		        progDialog.setMessage(getString(R.string.getting_track_info));
		        progDialog.setIndeterminate(true);
		        progDialog.setOnCancelListener(
		            new DialogInterface.OnCancelListener() {
                        @Override
		                public void onCancel(DialogInterface dialog) {
		                    // Cancelling the progress stops the query and discards the dialog.
		                    // With no task running, cancelling only dismisses it.
		                    if (trackInfoTask != null) {
		                      trackInfoTask.cancel(true);
		                      trackInfoTask = null;
		                      trackInfoItem = null;
		                      removeDialog(3);
		                    }
		                }
		            });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is shown on the toolbar or removed according to shareActionVisible. The
     * refresh action is kept only when needRefreshAction is set, and any deferred refresh progress
     * starts as soon as it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is re-fetched each time the menu is built, because the previous item
        // belongs to a menu that no longer exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info query so its callback does not open dialogs after destruction, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * Looks up the time view once, and silently does nothing if the layout lacks it.
	 */
	private void setCurrentTime(String time) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(time);
        }
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent intent;
		int id = item.getItemId();
		switch (id) {
            case R.id.goto_current_track:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            // The scroll position is saved before expanding, so refreshPlaylistAdapter can restore
            // it when the expanded playlist arrives.
            case R.id.refresh:
				saveScrollPosition();
                expandPlaylist();
				Analytics.trackEvent("Radio", "Refresh", "Radio86600");
				Analytics.trackEvent("Radio", "Refresh", null);
                return true;

            case R.id.stop:
	            if (audioService != null) {
	                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
                return true;

            // Shares what is playing. The service's now-playing text is used unless it is the
            // no_track placeholder, with the location appended for remote items. Otherwise the
            // playlist's current item is described, and the final fallback is the app name.
            case R.id.share:
            	{
                    String shareTitle = "";

                    String description = "";
                    if (audioService != null && audioService.hasTrack()) {
                        shareTitle = audioService.getNowPlayingText();
                        if (shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, shareTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (description.length() > 0) description += " ";
                            description += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    	description = describeTrack(playlist.getCurrentItem());
                    }
                    if (description.length() == 0) {
                        description = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                    }
                	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                	shareIntent.setType("text/plain");
                	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                	startActivity(shareIntent);
            	}
                return true;

        	// The shuffle choices set the mode silently and still pass the item on to the
        	// superclass.
        	case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

        	case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

        	// The repeat choices are consumed only when a playlist exists; otherwise the
        	// superclass sees them.
        	case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
        	case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
        	case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
        // The scroll position and playback index are persisted every time the screen leaves the
        // foreground.
        saveScrollPosition();
		retainingInstance = false;
	}

    /**
     * Dialog 2 is filled from the trackInfo texts, each section hidden when its text is empty.
     * Dialog 3 starts the query that matches the item's kind, and that query later replaces it
     * with dialog 2.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    TextView textView;
	    switch(id) {
		    case 2:
		        // Nothing is filled when the dialog is not meant to be showing or was never
		        // inflated.
		        if (!showingTrackInfo || trackInfoView == null) break;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The same rule applies to each section: heading, divider and text are shown
                    // together, or all set to GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    	if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                    } else {
                    	if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    	if (artistLine != null) artistLine.setVisibility(View.GONE);
                    	if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                }

                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    	if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    	if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    	if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                    } else {
                    	if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    	if (albumLine != null) albumLine.setVisibility(View.GONE);
                    	if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                }

                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    	if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    	if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    	if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                    } else {
                    	if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    	if (yearLine != null) yearLine.setVisibility(View.GONE);
                    	if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                }

                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    	if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    	if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                    } else {
                    	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    	if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    	if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                }

                {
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
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling earlier would hit a view with no height yet.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                    	}
                    } else {
                    	if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    	if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    	if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
		        break;

		    case 3:
	    		final AudioItem item = trackInfoItem;
		        if (item == null) {
                    // Without an item the progress dialog is removed, via a post so the removal
                    // happens after the show that is being prepared.
                    if (mainHandler != null) {
                    	mainHandler.post(new Runnable() {
							@Override
							public void run() {
	                            removeDialog(3);
							}
                    	});
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    break;
		        }

		    	// Live streams are queried for stream info unless their last query failed; a
		    	// failed location then opens the dialog with the item's own fields only.
		    	if (item.type.isLiveStream()) {
		        	if (isNewTrackHtml(item.uri)) {
		    			trackInfoItem = item;
		    			ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                // An empty answer records the location, so the next request skips
                                // the query.
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadTrackHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
		    			trackInfoTask = streamTask;
		    			streamTask.execute(new String[]{item.uri});
		    			break;
		        	}
		        	showTrackInfo(item, StreamInfo.empty());
		    		break;
		    	}

	    		trackInfoItem = item;
	    		// File and asset metadata fills title, artist, album and year. The item's own
	    		// title is used when the metadata has none, and null metadata blanks the other
	    		// fields.
	    		TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final StreamInfo metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
                                        trackInfoTitle = metadata.title;
                                    }
                                    else {
                                        trackInfoTitle = item.title;
                                    }
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
		        // Assets are opened as file descriptors from the app's assets. A missing asset
		        // removes the progress dialog and shows an error instead.
		        if (item.isAsset()) {
		        	AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
		        	trackInfoTask = assetTask;
		        	try {
		    	        String assetPath = item.uri;
				        // Asset paths are prefixed with the playlist folder, for example folder
				        // "music" and location "a.mp3" give "music/a.mp3". With no playlist yet
				        // (still loading) the location is used alone.
				        String folder = playlist != null ? playlist.folder : null;
				        if (folder != null && !"".equals(folder)) {
				        	assetPath = folder + "/" + assetPath;
				        }
				        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
		        	}
		            catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
		                            removeDialog(3);
		                            Toast.makeText(Radio86600.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
		                    });
						}
		            }
	    			break;
		        }

		        // Every other item is queried by its location.
		        StreamInfoTask fileTask = new StreamInfoTask(metadataListener);
		        trackInfoTask = fileTask;
		        fileTask.execute(new String[]{item.uri});
		    	break;

	        default:
	            break;
	    }
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onRequestPermissionsResult(int type, String[] permissions, int[] grantResults) {
        // The request code is the sound type stored by setSoundWithPermission, and
        // pendingPermissionType supplies the item index. Only the first grant result is checked.
        // The pending request is cleared whatever the answer.
        switch (type) {
            case 1:
                int permissionCheck = PackageManager.PERMISSION_GRANTED;
                if (grantResults.length > 0 && grantResults[0] == permissionCheck) {
                    setSoundFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                permissionCheck = PackageManager.PERMISSION_GRANTED;
                if (grantResults.length > 0 && grantResults[0] == permissionCheck) {
                    setSoundFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                permissionCheck = PackageManager.PERMISSION_GRANTED;
                if (grantResults.length > 0 && grantResults[0] == permissionCheck) {
                    setSoundFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(type, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
		// and a SAVED status reloads the saved file, accepting one up to a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio86600_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
	 			expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	outState.putString("LastBad7Html", lastBadTrackHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll position is captured only while the info dialog is visible; otherwise the
    	// last stored value is saved.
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
     * Binds to AudioService and registers the three local receivers. Each receiver is registered
     * only if it is null, matching onStop, which unregisters and clears them. The final UI update
     * does nothing until the service has connected.
     */
    @Override
    public void onStart() {
    	super.onStart();

    	sourceType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed. The START intent also carries player
		// type 3.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
        // On a first start audioService is still null here, so onServiceConnected performs the
        // real update.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, stops
     * background sync, unbinds, unregisters the receivers and freezes the controls in their
     * visible state.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
	        if (!Radio86600_PlaylistManager.isSavingOrExpanding(this)) {
	        	savePlaylist();
	        }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested bind is unbound even if it has not connected yet. Resetting bindRequested
        // lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshButton();
    }

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86600_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Parks this playlist in the manager's static holder before starting the save, since the
     * intent only carries the file name.
     */
    private void savePlaylist() {
    	Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.action.SAVE", null, this, Radio86600_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio86600_playlist.json");
		Radio86600_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
	public void onTrackClick(final int position) {
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position < 0) return;

        playTrack(position);
		Analytics.trackEvent("Radio", "Play", "Radio86600");
	}

    /**
     * Builds the context menu for a row. Every entry uses the position as its item id and its
     * action as its group id, which onContextItemSelected relies on.
     */
    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	if (playlist == null) return;
    	if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry additionally needs a phone radio.
        if (ringtoneAllowed) {
	        if (hasCellularNetwork()) {
	            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint () {
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's local broadcasts into UI changes. Broadcasts are ignored while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                // A track that is starting shows its title and the pause button, and its time and
                // seek bar are reset.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updateControlButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

        	        setCurrentTime("0:00");
                break;
                case Playing:
                    // updatePlaybackUi restarts the one-second time updates.
                    updatePlaybackUi();
                    updateControlButtons(true);
                    stopBlinking();
                break;
                // Pausing shows play and starts blinking the frozen time.
                case Paused:
                    updateControlButtons(false);
                    startBlinking();
                break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

		            setCurrentTime("0:00");
                    updateControlButtons(false);
                    stopBlinking();
                        // After a stop, a real track title is cleared but the no_track placeholder
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    break;
                    default:
                    break;
                }
                // Every state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
		            setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While stopped, a real title that
                // is still on screen is blanked instead of being replaced.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                // Error messages take the title's place; a broadcast without a message changes
                // nothing.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Stores the text before touching the view, so it is saved and restored even if the layout
     * lacks a title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Installs playlists announced by the playlist manager. It also turns a failed load into an
     * expansion and stops the refresh progress when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service receives the new playlist
                // when it has none or still holds the old one.
                boolean needsSave = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            	Playlist plist = Radio86600_PlaylistManager.getCurrentPlaylist();
            	if (plist != null) {
            		// A loaded playlist always starts with repeat off and the stored shuffle mode.
            		// It is synced with the service, shown, and saved back.
            		playlist = plist;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;

	        		setPlaylistForPlayer(playlist);
    	            refreshPlaylistAdapter();
                    savePlaylist();
	        		if (needsSave) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
                    }
	                updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
            	}
            }
            else if ("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// No usable saved playlist, so it is rebuilt by expanding.
    			expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsSave = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            	Playlist plist = Radio86600_PlaylistManager.getCurrentPlaylist();
            	if (plist != null) {
            		playlist = plist;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
	        		setPlaylistForPlayer(playlist);
    	            refreshPlaylistAdapter();
	        		if (needsSave) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
					}
            	}
    			// The refresh progress stops even when the holder was empty.
    			hideRefreshButton();
            }
            else if ("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.Radio86600.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                	// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                	// ends the refresh progress.
                	PlaylistStatus stat = PlaylistStatus.valueOf(status);
                	switch (stat) {
                        case ERROR_EXPANDING:
                			hideRefreshButton();
                        	break;
	                    default:
	                        break;
	                }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
     * that the item is not a live stream and, for ringtones, that a phone radio exists. Each
     * failure shows a toast and stops. Otherwise SetRingtoneService is given the item, the
     * playlist folder and the type.
     */
    private void setSoundFromItem(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

    	AudioItem item = null;
    	if (playlist.isValidIndex(index)) {
    		item = playlist.getItem(index);
    	}
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
    }

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package. The answer comes back through onActivityResult with code 50, and cancelling or
	 * declining clears the request.
	 */
	private void requestWriteSettingsPermission(int type, int id) {
    	pendingPermissionRequest = type;
    	pendingPermissionType = id;
    	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
		                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
		                startActivityForResult(intent, 50);
						return;
                }
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
			public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	/**
	 * The same listener serves both buttons and switches on which one was pressed. Back or a tap
	 * outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok, positiveListener)
	            .setNegativeButton(android.R.string.cancel, positiveListener)
	            .setOnCancelListener(cancelListener)
	            .create()
	            .show();
	}



	/**
	 * Starts the track at index in the service. The cursor moves first, so the list shows the
	 * selection even when nothing can play. The item is looked up through the adapter, and nothing
	 * is started without an adapter, an item or a service.
	 */
	private void playTrack(final int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the title view makes updatePlaybackUi fetch the new track's title from the
        // service.
        trackTitleView = null;

        // If the service has lost its binding, it is bound again with the play intent, and
        // onServiceConnected then updates the controls.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

}
