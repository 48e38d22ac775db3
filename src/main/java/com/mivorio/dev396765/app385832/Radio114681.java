/*
 * Runs a radio station list screen: it shows a playlist in a RecyclerView, drives playback through
 * a bound AudioService, and asks Radio114681_PlaylistManager to load, expand and save the list,
 * answering through local broadcasts. The playlist and audioService fields are the shared state
 * that almost every method reads; isPlayingThisPlaylist decides whether service events and button
 * presses apply to this screen. onStart binds the service and registers the receivers, and onStop
 * unbinds and unregisters them, so playback UI updates only run between those two calls.
 * Long-press menus lead to track info dialogs filled by background info tasks, to sharing, to
 * cache actions, and to a permission chain for setting an item as a system sound.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is passed three times to TrackListAdapter in setupAdapter: as context, as row click
 * listener and as context menu listener. View clicks from the inflated radio controls also come
 * back here through onClick.
 */
public class Radio114681 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
	
	public Radio114681() {
	    super();
	}
	
	private static boolean enabled = true;
	
	/**
	 * Static and shared by every instance. isParentReachable asks it with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * This file name is passed to the playlist manager for load, save, expand and the pending load
	 * intent, through PLAYLIST_FILENAME.
	 */
	private static final String DATA_FILENAME = "Radio114681_playlist.json";
	
	/**
	 * Set in onCreate from Playlist.isExpandable or restored from the saved state. When true,
	 * onStop saves the list and onRestart may reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * The list shown in the recycler. The playlist manager broadcasts replace it, and
	 * onServiceConnected swaps in the service's own instance when both describe the same list, so
	 * index and state follow what is playing.
	 */
	private Playlist playlist;
	/**
	 * Item whose info is being fetched for dialog 3. It is saved as a parcelable so a recreated
	 * activity still knows a fetch was under way, and showTrackInfo clears it when the result
	 * arrives.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item uri in isNewHtml: a live item whose uri equals this value skips the
	 * network fetch. It is restored from and saved to the instance state under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private static final String PLAYLIST_FILENAME = DATA_FILENAME;
	
	// Extras etc.
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Read from the start intent only when there is no saved state, so a rotation does not replay
	 * the track.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	
	/**
	 * File name for getPrefs, which holds the shuffle and repeat modes. The scroll position and
	 * player state go instead to the activity's own getPreferences file.
	 */
	static final String PREFS_LIST_KEY      = "com.mivorio.dev396765.app385832.AudioActivity";
    static final String KEY_PLAYER_STATE    = "playerState";
    static final String KEY_CURRENT_TRACK   = "currentTrack";
    static final String KEY_LIST_INDEX      = "listIndex";
    static final String KEY_SHUFFLE_MODE    = "PLAYLIST_MODE";              // Shuffled or sequential?
    static final String KEY_REPEAT_MODE     = "REPEAT_MODE";
    
    // Maximum age of the saved playlist file when loading it
    private static final long PREFER_RESOURCE_PLAYLIST_IF_NEWER_MILLISECS = 24 * 60 * 60 * 1000;
    
    /**
     * True while dialog 2 is meant to be on screen. Its OK and cancel handlers clear it, and it is
     * saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    private boolean retainedInstance;

    /**
     * Obtained once in onCreate; all three receivers below register and unregister through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Only set in onCreateOptionsMenu while refreshActionPending is true; null otherwise, which
     * makes showRefreshAction defer through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
	private boolean refreshActionPending;
	/**
	 * Set when the spinner is requested before the menu exists. onCreateOptionsMenu then calls
	 * showRefreshAction, which clears it once refreshMenuItem is there.
	 */
	private boolean startProgressWhenReady;
	
	private int toolbarColor;
    /**
     * -1 means not read yet; onCreate fills it from AppUtils. It is passed to AppUtils.getAppName
     * for the fallback share text.
     */
    int themeId = -1;
    /**
     * Both pending values use -1 for no request. They carry the chosen sound type and row across
     * the rationale dialog, the system settings screen and the permission result, and every
     * outcome resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. Almost every playback
	 * path checks it for null before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Only cleared when the cache service disconnects.
	 */
	private TrackInfoTask pendingInfoTask;
	/**
	 * Last text put in the title view by setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED
	 * handlers compare it with the no_track string, and it is saved across recreation.
	 */
	private String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Filled by showTrackInfo, drawn by onPrepareDialog for dialog 2 and saved in
     * onSaveInstanceState. Empty or null strings hide their section in the dialog.
     */
    String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, read in onSaveInstanceState and reapplied after layout in
	 * onPrepareDialog. showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private View trackInfoView;
	private Toast toast = null;
	
	private CacheSyncTask cacheSyncTask; 
	
	/**
	 * Both colors are replaced by applyToolbarColor as soon as onCreate runs.
	 */
	private int accentColor = 0xdfffffff;
	private int darkAccentColor = 0xdfffffff;

    /**
     * serviceBinding is set before bindService so a second onStart or a play tap cannot bind twice
     * before the connection arrives. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;		
    private boolean serviceBinding = false;     
    /**
     * onCreate sets it false. When true, the service connection or setupAdapter starts track 0,
     * and each clears it once acted on.
     */
    private boolean pendingAutoPlay;
    
    /**
     * Flags for the long-press menu entries. onCreateTrackContextMenu adds an entry only when its
     * flag is true, and onContextItemSelected checks the same flag again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Toggled on each blink tick; true means the next tick shows the time view.
     */
    private boolean blinkState = false;
    
    /**
     * Created when the activity is constructed, so posted runnables run on the activity's thread.
     * Task callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	
	/**
	 * Row to start on the first chance; -1 means none. Both onServiceConnected and setupAdapter
	 * may consume it, and whichever runs with the service present resets it.
	 */
	private int autoPlayTrack = -1;
    
    /**
     * Connection for AudioService. On connect it refreshes the playback UI, reconciles the
     * service's playlist with this screen's, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds the service through serviceRef; get() may return null, which is why
            // audioService is checked below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Returns early unless the service is playing this screen's playlist.
            syncPlaybackUi();
            
    	    // A paused track of this playlist resumes the elapsed time blink, as the Paused
    	    // broadcast would.
    	    if ((audioService != null) && isPlayingThisPlaylist()
    	            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTask != null) blinkTask.start();
    	    }
    	    
    	    if (playlist != null) {
    	        if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // An empty service gets this list without auto-start. A service holding the
                    // same list lends its instance to the screen and adapter instead, so the
                    // current index matches playback. A service holding a different list is left
                    // alone.
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    else {
                        if (playlist.isSameAs(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                            if (adapter != null) adapter.setPlaylist(serviceList);
                        }
                    }

    	            // autoPlayTrack wins over pendingAutoPlay. Both are cleared so a later
    	            // reconnect does not start the track again.
    	            if (autoPlayTrack >= 0) {
    	                playTrack(autoPlayTrack);
    	                autoPlayTrack = -1;
    	                pendingAutoPlay = false;
    	            } else if (pendingAutoPlay) {
        	            playTrack(0);
        	            pendingAutoPlay = false;
        	        }
    	        }
    	    }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared here.
            serviceBound = false;
        }
    };
    
    /**
     * On connect it points the cache service at "audio_cache.dat" and asks it to merge in and
     * delete "Radio114681_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio114681_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Any info task waiting on the cache service is dropped with it.
            pendingInfoTask = null;
        }
    };

    // Blinks the elapsed time while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible. The Paused state starts
            // the timer; Playing, Preparing, Stopped and onStop stop it, and most of them then
            // force the view visible so it is not left hidden.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
	
    /**
     * Builds share text from an item. Example: title "Song", artist "A", year "1999" gives "Song
     * (A, 1999)", followed by a space and the uri when hasUri is true. With no title only the uri
     * is used. With a null item the text is empty. A non-empty result is wrapped by the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = (artist != null) && (artist.length() > 0);
                boolean gotAlbum = (album != null) && (album.length() > 0);
                boolean gotYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // present. For example, title "Song" with album "B" and year "2001" but no artist
                // gives "Song (B, 2001)", and a title alone gives just "Song".
                if (gotArtist || gotAlbum || gotYear) {
                    trackText = item.title + " (";
                    if (gotArtist) {
                        trackText += artist;
                        if (gotAlbum) {
                            trackText += ", " + album;
                        }
                        if (gotYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (gotAlbum) {
                        trackText += album;
                        if (gotYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (gotYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                else {
                    trackText = item.title;
                }
                // Remote items get their uri after the text so a recipient can open the stream.
                if (item.isRemote()) {
                    if (trackText.length() > 0) trackText += " ";
                    trackText += item.uri;
                }
            }
            else {
                // With no title the uri alone is used; with neither title nor uri the text stays
                // empty and an empty string is returned.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }
	
	//
	// Toolbar color
	// 
    
    private void applyToolbarColor(int swatchColor) {
        // -1 means no swatch color: the accent comes from the toolbar theme's primary color. If
        // the attribute resolves to no theme, accentColor keeps its previous value.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(Radio114681.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(Radio114681.this, themeId);
                accentColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else {
            accentColor = swatchColor;
        }
        // Starts equal to the accent and is replaced by the theme's secondary color only when a
        // toolbar theme exists.
        darkAccentColor = accentColor; 

        int themeId = ThemeUtils.getThemeResId(Radio114681.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(Radio114681.this, themeId);
            int darkColor = ThemeUtils.getSecondaryColor(themedContext, accentColor);
            darkAccentColor = darkColor;
        }

        // The accent tints the play, pause and stop icons and colors the title and time text;
        // views missing from the layout are skipped.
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
    
	//
	// Player control
	// 
	
	private void playTrack(int atIndex) {
        // The index is set before the service gets the list, so the play intent and the list agree
        // on the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(atIndex);
        }

        // The item is looked up through the adapter; no adapter, or no item at that row, means
        // nothing is played.
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem selected = (adapter != null) ? (AudioItem) adapter.getItem(atIndex) : null;
        if (selected != null) {
            
            // Without a connected service the call only moves the current index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // The intent targets the service's own class with its play action and the row in
                // TRACK_INDEX; startService keeps the service running after the activity unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio114681.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", atIndex);

                startService(intent);
                // syncPlaybackUi only writes the title when this view is null, so clearing it
                // makes the next sync rewrite the title.
                trackTitleView = null;  // So it gets updated
                
                // Binds if not yet bound, so the connection callback syncs the UI; otherwise the
                // UI is synced at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    syncPlaybackUi();
                }
            }
        }
	}

    /**
     * Load the saved playlist, accepting a file up to the given age in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Loading is asynchronous: the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, handled in PlaylistManagerReceiver. onCreate passes an age of 0
        // when restoring track info.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.action.LOAD", null, this, Radio114681_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
	//
	// Track info
	// 

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Task and pending item are cleared first so the progress dialog's cancel handler and
        // onSaveInstanceState no longer see a fetch in progress.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler == null) return;
        
        // The UI work is posted so it runs on the handler's thread whatever thread the task
        // callback uses.
        handler.post(new Runnable() {
            @Override
            public void run() {
		        // removeDialog dismisses the progress dialog and drops it, so the next
		        // showDialog(3) builds it again and reruns onPrepareDialog.
		        removeDialog(3);

                // StreamInfo.empty() is compared by reference; the empty result shows only the
                // item's title and description.
                if ((info != null) && (info != StreamInfo.empty())) {
                	String newLine = java.lang.System.getProperty("line.separator");
                	String infoString;

                	// The song title follows the item title after two line separators, e.g. item
                	// "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune". An
                	// empty song title leaves the item title alone.
                	trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newLine + newLine + info.getSongTitle()) : item.title;

                    // A non-zero status shows the online text; the listener, peak, max and bitrate
                    // lines follow, one per line.
                    int statusId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    infoString = getString(statusId) + newLine;
    				infoString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                	infoString += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                	infoString += getString(R.string.metadata_max_listeners, info.maxListeners)  + newLine;
                	infoString += getString(R.string.metadata_bitrate, info.bitrate);
                    trackInfoShoutcast = infoString;
                }
                else {
                	trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are always cleared here, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                
                trackInfoScrollY = 0;   // Scroll back to top
			    showingTrackInfo = true;
		        // Dialog 2 is filled by onPrepareDialog from the fields set above.
		        showDialog(2);

		        Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri)? "Valid 7.html" : "Invalid 7.html");
            }
        });
	}
	
	private boolean isNewHtml(String uri) {
	    // A null uri counts as not new. While lastBadHtml is null, any non-null uri counts as new.
	    return (uri != null) && !uri.equals(lastBadHtml);
	}

	//
	// Settings
	// 
	
	private Playlist.ShuffleMode currentShuffleMode() {
        // The saved preference wins, then the playlist's mode, then the service's, then
        // SEQUENTIAL. valueOf throws if the stored name matches no ShuffleMode constant.
        String savedMode = getPrefs().getString(KEY_SHUFFLE_MODE, null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
	}
	
	private SharedPreferences getPrefs() {
	    return getSharedPreferences(PREFS_LIST_KEY, Context.MODE_PRIVATE);
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void createPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(message) 
        	.setPositiveButton(android.R.string.ok, clickListener)
        	.setNegativeButton(android.R.string.cancel, clickListener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}
	
	//
	// Permissions (Marshmallow etc.)
	// 
	
    @android.annotation.TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    
    /**
     * The pending values are stored before the dialog, because the answer arrives later in
     * onActivityResult with REQUEST_CODE_WRITE_SETTINGS. The positive button opens the system
     * write-settings screen for this package; negative or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int listItem) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = listItem;
        createPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }
	
    // Result of the storage permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the permission type given to requestPermissions, so each case maps
        // to its sound type; the row comes from pendingPermissionItem.
        switch (requestCode) {
        case PERMISSION_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the result, including codes handed to super.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
        // out.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Request codes for setting an item as a sound
	private static final int PERMISSION_RINGTONE            = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND  = 2;
	private static final int PERMISSION_ALARM_SOUND         = 3;
	
	// System request codes
	private static final int REQUEST_CODE_WRITE_SETTINGS    = 50;
	
    /**
     * Stores the request, then asks for external storage write access, with a rationale dialog
     * first when the system advises it. If access is already granted the sound is set at once and
     * the pending values are cleared.
     */
    private void checkStoragePermission(int permissionType, int listItem) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = listItem;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                createPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is used as the request code so
                                // onRequestPermissionsResult can dispatch on it.
                                ActivityCompat.requestPermissions(Radio114681.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
        else {
            switch (permissionType) {
            case PERMISSION_RINGTONE:
                setItemAsSound(listItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                setItemAsSound(listItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SOUND:
                setItemAsSound(listItem, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, a granted write-settings permission continues with
        // the storage check, which may request a second permission. A refusal drops the pending
        // request. Every result is also passed to super.
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
     * callers in this class only pass those three.
     */
    private String soundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
        case  RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case  RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case  RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(stringId);
    }
	/**
	 * trackIndex is a list index. The checks run in order: storage mounted, playlist present, index
	 * valid, item not live, and phone service present for ringtones. Each failure shows its own
	 * toast and stops. The work itself is done by SetRingtoneService.
	 */
	private void setItemAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
				    // Live streams are rejected before the phone check, so a live item on a device
				    // without phone service gets the live stream message.
				    if (audioItem.type.isLiveStream()) {
	                    Toast.makeText(Radio114681.this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				        return;
				    }
				    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
	                    Toast.makeText(Radio114681.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                    return;
	                }

				    // SetRingtoneService gets the item, the playlist folder and the type. Its
				    // result broadcasts reach SetRingtoneReceiver.
				    Intent serviceIntent = new Intent(Radio114681.this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				}
				else {
					Toast.makeText(Radio114681.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio114681.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
            Toast.makeText(Radio114681.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	//
	// UI
	// 
	
	private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause is shown only while the service plays this playlist. In every other case,
        // including another playlist playing, play is shown instead.
        boolean forThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null){
            if (forThis) 
                playButton.setVisibility(View.GONE);
            else 
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton= ((ImageButton) findViewById(R.id.pause));
        if (pauseButton!= null){
            if (forThis) 
                pauseButton.setVisibility(View.VISIBLE);
            else 
                pauseButton.setVisibility(View.GONE);
        }
	}
	
    /**
     * Reposts itself every 1000 ms only while the service is playing, so the chain ends on pause
     * or stop. A position of -1 shows "0:00". Without a seek bar the time view carries the repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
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
     * Reconciles the cache service's entries for each playlist item with the files and the
     * playback state, off the main thread. The activity field must be set before execute, because
     * doInBackground reads it without a check. The result is a Boolean that tells onPostExecute
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
    	Radio114681 activity;
    	
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			
			// With no playlist or no cache service nothing is checked and the result is false.
			if ((activity.playlist != null) && activity.audioCacheService != null) {

    			// Both flags are read once per run, so a change during the loop is not seen until
    			// the next run.
    			boolean wifi = NetworkState.isStorageReadable();
    			boolean network = NetworkState.isConnected();
    			
    			if (activity.audioService != null) {
    				// isPlaying here means the service holds this playlist; otherwise the
    				// placeholder from AudioItem.empty() is the current item.
    				boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    				AudioItem item = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
    				
    				final int size = activity.playlist.size();
    				for (int i = 0; i < size; ++i) {
    					// Cancellation is checked once per item, so a cancel stops the loop at the
    					// next item.
    					if (isCancelled()) break;
    					AudioItem listItem = activity.playlist.getItem(i);
    					if (listItem != null) {
    						String listUri = listItem.uri;
    						boolean isTrack = listItem.isSameAs(item);
    						if (activity.audioCacheService.isDownloaded(listUri)) {
    							CacheItem cacheItem = activity.audioCacheService.getCacheItem(listUri);
    							// A downloaded entry is kept only if the storage flag is set, it
    							// has a file name and the file exists; otherwise it is marked not
    							// downloaded and the list is refreshed.
    							if (cacheItem.downloaded) {
    								// File is locked against deletion, but may have been deleted by an external file manager, or may be on external media
    								if (!((wifi && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
    									activity.audioCacheService.setDownloaded(listUri, false);
    									needsRefresh = true;
    								}
    							}
    							else {
    								// An entry in DOWNLOADED state without the downloaded flag is
    								// confirmed against its file: a file that exists sets the
    								// flag, and a missing one resets the state to NONE.
    								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    									if ((wifi && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
        									activity.audioCacheService.setDownloaded(listUri, true);
    									}
    									else {
    	    								activity.audioCacheService.setStatus(listUri, CacheItem.CacheState.NONE);
    									}
        								needsRefresh = true;
    								}
    								
    							}
    							
    							CacheItem.CacheState cacheState = cacheItem.state;

    							// Resume interrupted downloads on network
    							if (network && (cacheState == CacheItem.CacheState.QUEUED)) {
    								if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
    									activity.audioCacheService.downloadFile(listItem.uri);
    								}
    							}
    							else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isPlaying || !isTrack)) {
    								activity.audioCacheService.setStatus(listUri, CacheItem.CacheState.STOPPED);
    								needsRefresh = true;
    							}
    						}
    						// For the current track the cache state follows the service: STREAMING
    						// or PLAYING while playing, PAUSED while paused.
    						if (isPlaying && isTrack) {
    							if (activity.audioService.isPlaying()) {
    								if (activity.audioService.isStreaming()) {
    								    activity.audioCacheService.setStatus(listUri, CacheItem.CacheState.STREAMING);
    								}
    								else {
    									activity.audioCacheService.setStatus(listUri, CacheItem.CacheState.PLAYING);
    								}
    								needsRefresh = true;
    							}
    							else if (activity.audioService.isPaused()) {
   									activity.audioCacheService.setStatus(listUri, CacheItem.CacheState.PAUSED);
   									needsRefresh = true;
    							}
    						}
    					}
    				}
    			}
    			else {
    				// Without the audio service only the file checks run; queued and playback
    				// states are left unchanged.
    				final int size = activity.playlist.size();
    				for (int i = 0; i < size; ++i) {
    					if (isCancelled()) break;
    					AudioItem item = activity.playlist.getItem(i);
    					if (item != null) {
    						String listUri = item.uri;
    						if (activity.audioCacheService.isDownloaded(listUri)) {
    							CacheItem cacheItem = activity.audioCacheService.getCacheItem(listUri);
    							if (cacheItem.downloaded) {
    								// File is locked against deletion, but may have been deleted by an external file manager, or may be on external media
    								if (!((wifi && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
    									activity.audioCacheService.setDownloaded(listUri, false);
    									needsRefresh = true;
    								}
    							}
    							else {
    								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    									if ((wifi && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
        									activity.audioCacheService.setDownloaded(listUri, true);
    									}
    									else {
    	    								activity.audioCacheService.setStatus(listUri, CacheItem.CacheState.NONE);
    									}
        								needsRefresh = true;
    								}
    							}
    						}
    					}
    				}
    			}
			}
			else if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
				}
			}
			
			return Boolean.valueOf(needsRefresh);
		}

		@Override
        protected final void onCancelled() {
		}
		
		@Override
        protected final void onPostExecute(Object result) {
			// The background result is always a Boolean, so the cast holds.
			boolean needsRefresh = ((Boolean) result).booleanValue();
			
			// A cancelled task does not touch the list even if it found changes.
			if (!isCancelled() && needsRefresh) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
    }

	//
	// Receiver for SetRingtoneService results
	// 
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    
    //
	// Receiver; used to watch for playlist changes etc.
	// 

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}
	    
		@Override
	    public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// needsUpdate is computed from the old playlist before it is replaced: the service is
			// updated only if it held no list or the one this screen was showing.
			if ("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needsUpdate = (audioService != null) &&  
                            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				
				// A loaded list always starts with repeat off and the shuffle mode from
				// currentShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio114681_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // The adapter is updated and the list saved back under PLAYLIST_FILENAME
                    // before the service is told.
                    setupAdapter();             // Update the UI
                    savePlaylist();             // Save it

                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    
                    // As in onServiceConnected, a paused track of this playlist restarts the
                    // blink.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }
            }
			else if ("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file the list is rebuilt from the resource arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED but without savePlaylist, because refreshPlaylist
                // already asks the manager to save after expanding.
                boolean needsUpdate = (audioService != null) &&  
                            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio114681_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();             // Update the UI

                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion finished, so the refresh spinner is collapsed.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is turned into a PlaylistStatus with valueOf; only
                // ERROR_EXPANDING has an effect, stopping the spinner.
                String errorString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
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

    // Hands the loaded playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers have already put loadedPlaylist in the playlist field, so the two are the same
        // object here.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service's list neither matches nor is the same as the loaded one, the
                // service keeps its list and the method returns.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Try to match up the current and previous tracks
                    int previousIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is kept if its item is still the service's current item.
                    // Otherwise the current item is looked up in the loaded list by item, then by
                    // uri. For example, a service on index 4 whose track sits at index 6 in the
                    // loaded list moves the loaded list to index 6.
                    if ((previousIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(previousIndex), audioService.getCurrentItem())) {
                        AudioItem audioTrack = audioService.getCurrentItem();
                        if (audioTrack != null) {
                            previousIndex = loadedPlaylist.indexOf(audioTrack);
                            if (previousIndex == -1) {
                                previousIndex = loadedPlaylist.indexOfUri(audioTrack.uri);
                            }
                        }
                        else {
                            previousIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the loaded list's current index
                    // as it was.
                    if (loadedPlaylist.isValidIndex(previousIndex)) {
                        loadedPlaylist.setCurrentIndex(previousIndex);
                    }
                }
                // The loaded list takes the service's playback state so its rows draw the right
                // play indicators.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }
    
	//
	// Receiver for AudioCacheService events 
	// 

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
		}
	}

	//
	// Receiver for AudioService events 
	// 

	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Events from the service are ignored unless it is playing this screen's playlist, so
			// another screen's playback never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
    			final String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
    			
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                case Playing:
                    syncPlaybackUi();
                    updatePlayPauseVisibility(true);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Preparing resets the progress to zero and shows the service's title while the
                // new track loads.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseVisibility(true);
                    if (blinkTask != null && currentTimeView != null) {
	                    blinkTask.stop();
	                    currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                case Paused:
                    updatePlayPauseVisibility(false);
                    if (blinkTask != null) blinkTask.start();
                    break;
                // Stopped resets time and progress, shows play, and blanks the title unless it
                // already shows the no_track text.
                case Stopped:
                	if (seekBar == null) {
                		seekBar = (SeekBar) findViewById(R.id.seekbar);
                	}
                	if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseVisibility(false);
                    if (blinkTask != null  && currentTimeView != null) {
	                    blinkTask.stop();
	                    currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
	
                // Update play buttons
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Refreshes every row so the per-row play indicators follow the new state.
                if (adapter != null) adapter.notifyDataSetChanged(); 
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0, shown as the formatted time.
					final int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					final int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title currently shows the no_track text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && 
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
	        }
	        else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
	        }
	        else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
	        	final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
	            if (errorMessage != null) {
	            	setTrackTitle(errorMessage);
	            }
	        }
		}
	}

    // Responses to list-item tapped or long-pressed
    @Override
    public final void onTrackClick(int row) {
        // Negative rows are ignored.
        if (row < 0) return;
        playTrack(row);
        
        // Report event
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114681"); 
    }
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu group id names the action and the item id carries the row, which
        // onContextItemSelected reads back. The info entry needs an item at that row; the ringtone
        // entry also needs phone service.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        boolean haveItem = (item != null);
        if (haveItem) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        
    }


	//
	// Buttons in the toolbar
	// 

	@Override
	public void onClick(View view) {
        // Play, pause and stop need a connected service. Previous and next go through the service
        // only when it plays this playlist; otherwise they just move the list's current index and
        // redraw the rows.
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio114681.this, audioService.getClass());
                // Play resumes the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

                startService(intent);
                // Report event
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114681"); 
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Radio114681.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Radio114681.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // isPlayingThisPlaylist is true only with a connected service, so audioService is
            // non-null in this branch.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Radio114681.this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
	                playlist.previous();
	                RecyclerView.Adapter adapter = recycler.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
                }
                else {
                    Toast.makeText(Radio114681.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Radio114681.this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
	                playlist.next(Playlist.AdvanceMode.MANUAL);
	                RecyclerView.Adapter adapter = recycler.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
                }
                else {
                    Toast.makeText(Radio114681.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, using the mode currentShuffleMode reports.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or a
            // null mode counts as OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            default:
                break;
            }
        }
	}

	//
	// Activity menu 
	// 
	
	private void showRefreshAction() {
	    // Expanding the action view shows the spinner. Without the menu item the request is kept
	    // in startProgressWhenReady for onCreateOptionsMenu.
	    if (refreshMenuItem != null) {
	    	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	    	startProgressWhenReady = false;
	    }
	    else {
	        // Delay until loaded
	        startProgressWhenReady = true;
	    }
	}
    
	private void hideRefreshAction() {
	    // The deferred request is dropped even when there is no menu item yet.
	    if (refreshMenuItem != null) {
	    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
	    startProgressWhenReady = false;
	}
	
    private void syncPlaybackUi() {
        // Does nothing unless the service plays this playlist, so another list's playback never
        // changes these controls.
        if (audioService == null || !isPlayingThisPlaylist()) return;
        
        if (audioService.hasTrack()) {
            // The title is written only when the view is not cached; playTrack and onStop clear
            // the cache to force a rewrite.
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            
            if (audioService.isPlaying() && currentTimeView != null) {
                // The old callback is removed before posting, so only one progress chain runs at a
                // time.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseVisibility(audioService.isPlaying());
    }
    
    private void refreshPlaylist() {
        // An empty playlist with this screen's name and modes is set as the manager's current list
        // before EXPAND. The manager fills it from the resource arrays and saves it after
        // expanding. The result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114681_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio114681/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio114681_PlaylistManager.setCurrentPlaylist(builder.build());
        
    	intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114681_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114681_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114681_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114681_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        // The manager saves its static current playlist, so that is set before the service starts.
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.action.SAVE", null, this, Radio114681_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio114681_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114681_activity_title);
    }
    private static String analyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    private void restoreScrollPosition() {
        // Uses the activity's own preferences file, where saveScrollPosition writes, not the file
        // from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);      
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    private void saveScrollPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible. With a playlist
            // it also saves the playback state name and current index. Without a layout manager
            // nothing is written.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private void setupAdapter() {
        if (recycler == null) return;
        // The adapter is created once; later calls only hand it the new playlist, keeping the
        // recycler's adapter instance.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114681));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a paused track of this list is not restarted. The request is cleared only when both
        // playlist and service exist, leaving it for onServiceConnected otherwise.
        if (autoPlayTrack >= 0) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
        }
        else if (pendingAutoPlay) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                
                pendingAutoPlay = false;
            }
        }
    }
    private boolean isPlayingThisPlaylist() {
        // Both sides must exist and isSameAs must match.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The mode is written to the screen's list, the service's list and the preferences.
     * currentShuffleMode reads the preference first, so the choice survives a restart.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) audioPlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
        	showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the screen's list directly,
     * then to the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
        	showToast(message);
        }
    }
    
    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio114681.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept so the title can be restored after recreation and compared by the
        // playback receivers.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }
    private void setTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to have set the content view by the time super returns,
        // because views are looked up right after.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio114681_activity_title);

        // The stub is filled with radio_controls. With NO_ID the inflated root keeps its own id
        // instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    	if (stopButton != null) stopButton.setOnClickListener(this);

        // The recycler must exist in the layout, since it is used without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        
        boolean restoredTrackInfo = false;
        
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the saved state shows the info dialog was open or a fetch was running.
            // loadPlaylist then gets an age limit of 0.
            restoredTrackInfo = showingTrackInfo || (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		Intent startIntent = getIntent();
		if (startIntent != null) {
            // The auto-play row comes from the start intent only on a fresh create.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
	        startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
	    }
	    pendingAutoPlay = false;

		// If the manager is not already loading, a non-expandable list is built straight from the
		// resource arrays and shown. An expandable one is loaded from the saved file. If the
		// manager is busy, its broadcast will deliver the list, and only the spinner state is set
		// here.
		if (!Radio114681_PlaylistManager.isLoading(this)) {
		    if (!(playlistExpandable = Playlist.isExpandable(this, R.array.Radio114681_track_types, R.array.Radio114681_track_files))) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio114681/radio_playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio114681_track_files, R.array.Radio114681_track_titles, R.array.Radio114681_track_descriptions, R.array.Radio114681_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
                
                // Can't expand this list
            }
		    else {
		        refreshActionPending = true; 
		        loadPlaylist(restoredTrackInfo ? 0 : PREFER_RESOURCE_PLAYLIST_IF_NEWER_MILLISECS);
		    }
		}
		else {
		    if (savedInstanceState == null) {
		        // A fresh start recomputes both flags; a recreated activity keeps the restored
		        // values.
		        refreshActionPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio114681_track_types, R.array.Radio114681_track_files);
		    }
		    if (Radio114681_PlaylistManager.isExpanding(this)) {
		        showRefreshAction();
		    }
		}
        
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        @SuppressWarnings("deprecation")
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation returns the display's Surface rotation constant.
            rotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        
        // Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            
            receiverFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev396765.app385832.Radio114681.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }
        
        // Refreshes controls right away when the service is already bound; otherwise
        // onServiceConnected does it.
        syncPlaybackUi();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status re-expands from resources, and SAVED
        // reloads the saved file.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio114681_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PREFER_RESOURCE_PLAYLIST_IF_NEWER_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is saved only while a fetch is under way, which onCreate uses to
        // detect it.
        if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save the current scroll position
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on each pause, so it is current when the list is reloaded.
        saveScrollPosition();
        retainedInstance = false;
    }
    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio114681_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        // Unbinds even while binding is still in progress, so a connection that was never
        // completed is released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The blink and the progress updates restart when the service connects again.
        if (blinkTask != null) blinkTask.stop();
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

        // Clearing the cached views makes later lookups find them again, and lets syncPlaybackUi
        // rewrite the title after restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner; the refresh request flags are left as they are.
        hideRefreshAction();
    }
    
    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not post to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
        
    	// The share entry is forced into the toolbar when sharing is enabled and removed
    	// otherwise.
    	if (shareMenuEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share); 
	        if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
    	}
    	else {
    	    menu.removeItem(R.id.share);
    	}

        // The refresh entry exists only for lists the manager can expand; a spinner requested
        // earlier starts now that the item exists.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // result false hands the item on to super as well, as the shuffle cases do even after
        // handling it.
        boolean result = true;
        final int action = item.getItemId();
        
        switch (action) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
            else result = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else result = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else result = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        // The share text comes from the service's now-playing text plus the uri for remote items,
        // else from the playlist's current item. If both are empty it names the app.
        case R.id.share: {
        		String trackText = "";
        		if ((audioService != null) && audioService.hasTrack()) {
        			String trackTitle = audioService.getNowPlayingText();
        			if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
        				trackText = getString(R.string.listening_to, trackTitle);
        			}
        			AudioItem trackItem = audioService.getCurrentItem();
        			if ((trackItem != null) && (trackItem.isRemote())) {
        				if (trackText.length() > 0) trackText += " ";
        				trackText += trackItem.uri;
        			}
        		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        			trackText = buildNowPlayingText(playlist.getCurrentItem());
        		}
    	    	
        		if (trackText.length() == 0) {
        			trackText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
            	}
            	
            	Intent intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	intent.putExtra(Intent.EXTRA_TEXT, trackText);
            	startActivity(intent);
            }
            break;
        case R.id.refresh:
            // The scroll position is saved first, so setupAdapter restores it after the expanded
            // list arrives.
            saveScrollPosition();
            refreshPlaylist();
            
            // Report refresh
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio114681"); 
            Analytics.trackEvent("Radio", "Refresh", null);
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Radio114681.this, audioService.getClass()));
            }
            break;
        default:
            result = false;
            break;
        }

        // super runs only when no case here handled the item.
        return result || super.onOptionsItemSelected(item);
    }

    // Context menu from the audio list
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The item id is the row index. An id of -1 goes to super without looking at the group.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId()) {
        // Group 6 stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
        // starts the info fetch.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                	pendingTrack = audioItem;
                	showDialog(3);
                }
            }
            
            break;
        case 14:
        case 15:
            playTrack(itemId);
            
            // Report event
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio114681"); 
            
            break;
        // Groups 1 to 3 first secure the write-settings permission, then the storage permission,
        // and only then set the sound.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(PERMISSION_RINGTONE, itemId);
                }
                else {
                    requestWriteSettingsPermission(PERMISSION_RINGTONE, itemId);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(PERMISSION_NOTIFICATION_SOUND, itemId);
                }
                else {
                    requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, itemId);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(PERMISSION_ALARM_SOUND, itemId);
                }
                else {
                    requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String trackText = buildNowPlayingText(audioItem); 
                        if (trackText.length() == 0) {
                            trackText = getString(R.string.listening_to, AppUtils.getAppName(Radio114681.this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    }
                    else {
                        Toast.makeText(Radio114681.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio114681.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                // Only downloadable, non-live items are downloaded, directly when the cache
                // service is bound and through a DOWNLOAD intent otherwise.
                if ((trackItem != null) && (trackItem.isDownloadable() && !trackItem.type.isLiveStream())) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(trackItem.uri);
                    }
                    else {
                        Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if ((trackItem != null) && (trackItem.isDownloadable() && !trackItem.type.isLiveStream())) {
                    // Request codes come from RequestCodes.next(), one for the play intent and one
                    // for the load intent, so the two PendingIntents stay distinct.
                    int rc = RequestCodes.next();

                    Playlist playlist = this.playlist;
                    String title = trackItem.title;
                    
                    Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, Radio114681.this, AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    
                    if (playlist != null) {
                        serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                    }
                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio114681_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);

                    Intent loadIntent = Radio114681_PlaylistManager.createLoadIntent(Radio114681.this, PLAYLIST_FILENAME);
                    // The load intent travels as a PendingIntent, so the service can reload this
                    // playlist when it plays the downloaded file.
                    PendingIntent playlistIntent = PendingIntent.getService(Radio114681.this, RequestCodes.next(), loadIntent, 0);
                    serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                    // The play intent is wrapped too, and the cache service fires it when the
                    // download completes; a null PendingIntent shows an error instead.
                    PendingIntent resultIntent = PendingIntent.getService(Radio114681.this, rc, serviceIntent, 0);
                    if (resultIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, resultIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", resultIntent);
                            startService(downloadIntent);
                        }

                        // Report event
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio114681"); 
                    }
                    else {
                        Toast.makeText(Radio114681.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 13:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
            }
            break;
        case 19:
        	if (playlist != null) {
	            AudioItem trackItem = playlist.getItem(itemId);
	            if (trackItem != null) {
	                if (audioCacheService != null) {
	                    audioCacheService.deleteFile(trackItem.uri);
	                }
	                else {
		                Intent serviceIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", trackItem.uri);
		                startService(serviceIntent);
	                }
	            }
        	}
            break;
        case 18: {
            boolean isTrackItem = false;
            if (audioService != null && playlist != null) {
                // For the current track of the playing list, playback is stopped before its saved
                // progress is reset to 0. Other rows only get the reset, which needs the cache
                // service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    isTrackItem = true;
                }
                else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        isTrackItem = true;
                    }
                }
            }
            if (isTrackItem) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            } break;
        case 16: {
            if ((audioService != null) && (playlist != null)) {
                // Pause and stop act only on the current track of the list the service is playing;
                // other rows are ignored but still reported as handled.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio114681.this, audioService.getClass()));
                }
            }
        } break;
        case 17: {
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio114681.this, audioService.getClass()));
                }
            }
        } break;
        default:
            return super.onContextItemSelected(item);
        }
        // Each case above counts as handled, even when its checks did nothing.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	@Override
	protected void onToolbarSwatchReady(int background, int titleText) {
		// -1 means no background color was found, so the controls keep theirs; the title color
		// still goes to applyToolbarColor, where -1 selects the theme color.
		if (background != -1) {
			toolbarColor = background;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleText);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown while
        // it is fetched.
        switch (id) {
        case 2:
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            break;
        case 3:
            dialog = new ProgressDialog(this);
            ProgressDialog pd = (ProgressDialog) dialog;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                    // the next request builds a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Each section's heading, divider and text are shown only when its text is non-empty
            // and hidden otherwise; only the title is always shown, with a fallback string.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View title = trackInfoView.findViewById(R.id.artist_heading);
                View titleLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.album_heading);
                titleLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                title = trackInfoView.findViewById(R.id.year_heading);
                titleLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                title = trackInfoView.findViewById(R.id.description_heading);
                titleLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (title != null) title.setVisibility(View.VISIBLE);
                    if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // contents.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (title != null) title.setVisibility(View.GONE);
                    if (titleLine != null) titleLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            
            break;
        // Picks how to fetch info for the pending item. A live item uses ShoutcastInfoTask, unless
        // its uri equals lastBadHtml, which shows the dialog with no stream info. An asset is read
        // from the APK by AssetInfoTask. Anything else uses StreamInfoTask.
        case 3:

            // This runs each time dialog 3 is shown, so every showDialog(3) starts a new fetch for
            // pendingTrack.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    else {
	                    pendingTrack = item;
	                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
	                        @Override
	                        public void onTrackInfo(StreamInfo info) {
	                            // An empty result still opens the dialog with the item's title and
	                            // description, plus an error toast.
	                            if ((info != null) && (info != StreamInfo.empty())) {
	                                showTrackInfo(item, info);
	                            }
	                            else {
                                    showTrackInfo(item, StreamInfo.empty());

	                                if (handler != null) handler.post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        Toast.makeText(Radio114681.this, R.string.error_loading_track_info, Toast.LENGTH_LONG).show();
	                                    }
	                                });
	                            }
	                        }
	                    };
	                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
	                    trackInfoTask = task;
	                    task.execute(new String[] {item.uri});
                    }
                }
                else {
                    pendingTrack = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset paths get the playlist folder prefix, e.g. folder "radio" and uri
                    // "a.mp3" open "radio/a.mp3". With a null or empty folder the uri is used
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        String filename;
                        try {
                            filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            filename = ((folder != null) && !"".equals(folder)) ? (folder + "/" + filename) : (filename);

                        	task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
	                        e.printStackTrace();
	                        trackInfoTask = null;
	                        pendingTrack = null;
	                        if (handler != null) handler.post(new Runnable() {
	                            @Override
	                            public void run() {
	                                Toast.makeText(Radio114681.this, R.string.error_loading_track_info, Toast.LENGTH_LONG).show();
	                            }
	                        });
						}
                    }
                    else {
	                    StreamInfoTask task = new StreamInfoTask(callback);
	                    trackInfoTask = task;
	                    task.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so only an error toast and an
                // analytics event result.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Radio114681.this, R.string.error_loading_track_info, Toast.LENGTH_LONG).show();
                    }
                });
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        default:
            break;
        }
    }
}
