/*
 * Shows a fixed list of radio tracks, lets the user play them through a bound AudioService, and
 * keeps the on-screen controls in step with that service. Playback state, position, now-playing
 * text and errors reach the activity as local broadcasts, and AudioServiceReceiver acts on them
 * only while the service holds this screen's playlist. The list either comes straight from
 * string-array resources or, when the resources call for expansion, goes through
 * Radio71308_PlaylistManager. That manager is asked to load, expand and save a JSON copy, and it
 * answers through PlaylistManagerReceiver. Per-track context-menu actions cover track info
 * dialogs, setting a track as ringtone, notification or alarm sound after permission checks,
 * sharing, and download or cache requests.
 */
package com.mivorio.dev396765.app385832;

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
 * Acts as its own click listener for the control buttons and as the row-click and context-menu
 * listener that TrackListAdapter calls back into, which is why setupList passes this three times.
 */
public class Radio71308 extends MivorioActivity implements 
	View.OnClickListener,
	TrackListAdapter.TrackClickListener,
	TrackListAdapter.ContextMenuListener
{
	/**
	 * Returned by isToolbarEnabled, so this screen reports the toolbar as enabled.
	 */
	private static final boolean defaultFlag = true;

	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than -1, and then painted onto
	 * the music_controls container.
	 */
	private int toolbarSwatchColor;
	/**
	 * Tint for the play, pause and stop icons and the title and time text; applyThemeColor
	 * overwrites it with the passed text color or the toolbar theme's primary color.
	 */
	private int themeColor = -536870913;
	/**
	 * Derived from themeColor in applyThemeColor, replaced by the toolbar theme's secondary color
	 * when a toolbar theme exists.
	 */
	private int themeAccentColor = -536870913;
	/**
	 * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing.
	 * The Stopped and now-playing handlers compare it with the no_track string, and it survives
	 * rotation through the saved state.
	 */
	private String statusText;
	/**
	 * Obtained once in onCreate; all three receivers register and unregister through this
	 * instance, so they only get broadcasts sent locally inside the app.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop; a null value means
	 * not registered, which stops onStart from registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * True from onServiceConnected until unbinding or disconnection. Together with bindPending it
	 * makes onStart bind at most once and makes onStop unbind only when a bind was requested.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection callback arrives, so a second
	 * onStart or playTrack in that window does not bind again.
	 */
	private boolean bindPending = false;
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Filled by cacheConnection when its service connects; every cache action checks it for null
	 * and falls back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Pending "set as sound" request: 1 ringtone, 2 notification, 3 alarm, matching the
	 * context-menu groups and the permission request codes; -1 means nothing pending. It is kept
	 * across the write-settings screen and the storage-permission prompt so the request can resume
	 * afterwards.
	 */
	private int pendingRequestType = -1;
	/**
	 * Track index for the pending sound request; it is cleared to -1 together with
	 * pendingRequestType on every cancel, refusal or completion.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Track to start automatically, read from the launching intent's "AutoPlayTrack" extra only on
	 * a fresh create. The service connection or setupList consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	/**
	 * Overwritten in onStart with the stored preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Asks for track 0 to be played once both the list and the service are available; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track whose info is being looked up by dialog 3. onPrepareDialog reads it to start the
	 * lookup, and it is put into the saved state so a rotation during the lookup shows the dialog
	 * again.
	 */
	AudioItem pendingTrackItem;
	private TrackInfoTask serviceTask;
	/**
	 * Background lookup behind the "getting track info" dialog; it is cancelled when that dialog
	 * is cancelled or the activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	private boolean configRetained;
	private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can expand the action view once it does.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists and is
     * saved across rotation.
     */
    private boolean refreshPending;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getThemeId; it is used for the app name
	 * in share text.
	 */
	int themeId = -1;
	
	
	private static ParentChecker themeHelper = new ParentChecker();
	private Toast toast = null;
	/**
	 * Root of the inflated track info dialog layout. onPrepareDialog fills its fields, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
	 * onCreate uses it to force a fresh playlist load after rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * Strings shown by the track info dialog. showTrackInfo fills them, and they survive rotation
	 * through saved state so the reopened dialog shows the same data.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog; it is captured on save, restored through a posted
	 * scrollTo, and reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;

	/**
	 * These flags gate the context-menu entries and the matching actions; ringtone, notification
	 * and alarm start disabled and sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Visibility the next blink tick will apply to the time view; each tick flips it, so the view
	 * alternates between shown and hidden.
	 */
	private boolean titleVisible = false;
	/**
	 * Created along with the activity instance, so posted runnables run on the thread that built
	 * it; used to defer dialog changes out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last stream URL whose info lookup returned nothing. isNewHtml skips re-querying that URL,
	 * and the value survives rotation.
	 */
	volatile String lastBadHtml;
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	protected RecyclerView recyclerView;
	/**
	 * Whether the resource list must be loaded or expanded through the playlist manager rather
	 * than built directly. It decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;



	/**
	 * Each tick flips the current-time view between visible and invisible, which makes the time
	 * blink while paused. Every place that stops it also forces the view VISIBLE, because a stop
	 * can land on the hidden phase.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	   
	/**
	 * Records the pending sound request and asks the user to allow writing system settings. OK
	 * opens the system screen with request code 50, which onActivityResult picks up to resume the
	 * request. Cancel, back or any other button clears both pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI points the system settings screen at this app's own
							// entry.
							settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
							startActivityForResult(settingsIntent, 50);
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
				);
	}
	
	/**
	 * Before Android 6.0 (API 23) writing settings is granted at install, so only newer releases
	 * need the runtime check.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		
		return true;
	} 

	/**
	 * Treats a missing telephony service as supported; only a device reporting PHONE_TYPE_NONE
	 * returns false, which hides the ringtone menu entry and refuses to set a ringtone.
	 */
	private boolean isPhoneSupported() {
		TelephonyManager tapi = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);    
		return (tapi == null) || (tapi.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
    
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71308_activity_title);
	}
	
	/**
	 * Lower-cases the joined string, giving "radio_event".
	 */
	private static String getEventName() {
		return ("Radio" + "_event").toLowerCase();
	}
	
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return defaultFlag;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * A swatch of -1 means none was found, so the controls keep their background; textColor is
	 * passed on unchanged, and -1 there triggers the theme fallback in applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if(swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentStrings= getResources().getStringArray(R.array.activity_000_classes);
		return parentStrings;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

  /**
   * Shows the share item as an action icon when room allows, or removes it when shareInMenu is
   * false. The refresh item is kept only while refreshPending is true; its reference is stored so
   * showRefreshProgress can spin it. Any progress requested before the menu existed is started
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
   	  inflater.inflate(R.menu.radio_list_options_menu, menu);
   	  
   	  // Add 'share' icon if available
	  if(shareInMenu) {
		  MenuItem shareItem = menu.findItem(R.id.share);
		  if(shareItem != null) {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if(shareItem != null) {
			        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			        shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
		  }
	  }
	  else {
		  menu.removeItem(R.id.share);
	  }
   	  // For a non-expandable list, refreshMenuItem is nulled along with removing the item, so show
   	  // and hide calls later fall into their no-item branches.
   	  if(refreshPending) {
	      refreshMenuItem = menu.findItem(R.id.refresh);
	      if(progressWhenReady) {
	    	  showRefreshProgress();
	      }
   	  }
   	  else {
	      refreshMenuItem = null;
   		  menu.removeItem(R.id.refresh);
   	  }
   	  
   	  return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  /**
   * Expands the refresh item's action view as a progress indicator. When the menu is not built yet
   * it only sets progressWhenReady, and onCreateOptionsMenu calls back here once the item exists.
   */
  private void showRefreshProgress() {
	  if(refreshMenuItem != null) {
	    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	    progressWhenReady = false;
	  }
	  else {
		  progressWhenReady = true;
	  }
  }

  /**
   * Collapses the indicator if the item exists and always clears progressWhenReady, so a later
   * menu rebuild does not start a spinner for a refresh that has finished.
   */
  private void hideRefreshProgress() {
	  if(refreshMenuItem != null) {
		  android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	  }
	  progressWhenReady = false;
  }
  
  /**
   * Handled items set returnValue to true; the shuffle cases leave it false, so after changing the
   * mode the item also goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	  boolean returnValue = false;
      switch (item.getItemId()) {
	      case R.id.goto_current_track:
	    	  returnValue = true;
	          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	          break;
	          
	      case R.id.refresh:
    		  // Saves the visible row first, so the setupList call after PLAYLIST_EXPANDED
    		  // restores the same scroll position.
    		  saveScrollPosition();
    		  refreshPlaylist();
    		  getEventName();
			  getActivityTitleForAnalytics();
    		  Analytics.trackEvent("Radio", "Refresh", "Radio71308");
              Analytics.trackEvent("Radio", "Refresh", null);
	          returnValue = true;
	          break;
	          
	      case R.id.shuffle_mode_on:
	    	  returnValue = false;
	    	  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	          break;
	          
	      case R.id.shuffle_mode_off:
	    	  returnValue = false;
	    	  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	          break;
	          
	      // The repeat items do nothing without a playlist, and then fall through to the
	      // superclass.
	      case R.id.repeat_mode_off:
	    	  returnValue = false;
	    	  if(playlist != null) {
		    	  setRepeatMode(Playlist.RepeatMode.OFF, null);
		    	  returnValue = true;
	    	  }
	          break;
	          
	      case R.id.repeat_mode_single:
	    	  returnValue = false;
	    	  if(playlist != null) {
	    		  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		  returnValue = true;
	    	  }
	          break;
	          
	      case R.id.repeat_mode_all:
	    	  returnValue = false;
	    	  if(playlist != null) {
	    		  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		  returnValue = true;
	    	  }
	          break;

	      // Stopping goes through startService with the service's own stop action rather than a
	      // direct method call, like the stop button.
	      case R.id.stop:
	    	  if(audioService != null) {
	    		  Intent intent = new Intent(audioService.getStopAction(), null,
	    				  this, audioService.getClass());
	    		  startService(intent);
	    	  }
	    	  returnValue = true;
	    	  break;
	          
	      // Share text is picked in order. First comes the service's now-playing text, unless it
	      // equals no_track, followed by the current item's uri when that item is remote.
	      // Otherwise the list's current item goes through formatNowPlayingText. If neither gives
	      // text, "listening to" plus the app name is used.
	      case R.id.share:
	    	  returnValue = true;
	    	  String shareText = "";
	    	  
	    	  // Prefer service text to list text
	    	  if(audioService != null && audioService.hasTrack()) {
	    		  String title = audioService.getNowPlayingText();
	    		  if(title != null && title.length() > 0) {
	    			  if(!title.equals(getString(R.string.no_track))) {
	    				  shareText = getString(R.string.listening_to, title);
	    			  }
	    		  }

	    		  // If the track has a web address, add that as well
	    		  AudioItem trackItem = audioService.getCurrentItem();
	    		  if(trackItem != null && trackItem.isRemote()) {
	    			  // A space is added only when there is already text, so a remote item with no
	    			  // usable title shares just its uri.
	    			  if(shareText.length() > 0) shareText += " ";
	    			  shareText += trackItem.uri;
	    		  }
	    	  }
	    	  else if(playlist != null && playlist.getCurrentIndex() != -1) {
		    		 AudioItem trackItem = playlist.getCurrentItem();
		    		 shareText = formatNowPlayingText(trackItem);
	    	  }
	    	  
	    	  if(shareText.length() == 0) {
	    		  shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
	    	  }
              Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              startActivity(shareIntent);
	          break;
      }
      
      return returnValue || super.onOptionsItemSelected(item);
  }

  /**
   * Builds an empty list shell with the same name as the one built in onCreate, using the saved
   * shuffle mode and repeat off. It hands the shell to the manager through setCurrentPlaylist and
   * asks it to EXPAND the resource arrays and save the result as JSON. The outcome comes back as
   * PLAYLIST_EXPANDED or an ERROR broadcast, and both hide the progress indicator.
   */
  private void refreshPlaylist() {
	    Intent managerIntent = new Intent(
	    		"com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.action.EXPAND", 
	    		null, 
	    		getApplicationContext(), 
	    		Radio71308_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71308/radio_playlist_55";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
   	   	builder.ownerClassName = getClass().getName();
   	   	// The shell must be stored before startService, because the expand request carries only
   	   	// resource ids and the file name, not the list itself.
   	   	Radio71308_PlaylistManager.setCurrentPlaylist(builder.build());
	    managerIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71308_track_files);
	    managerIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71308_track_titles);
	    managerIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71308_track_descriptions);
	    managerIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71308_track_types);
	    managerIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71308_playlist.json");
	    managerIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
	
	    showRefreshProgress();
  }
  
  /**
   * Asks the manager to LOAD the saved JSON list, passing the allowed age. It answers with
   * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver fall back to
   * refreshPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
	    Intent managerIntent = new Intent(
	    		"com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.action.LOAD", 
	    		null, 
	    		this, 
	    		Radio71308_PlaylistManager.class);
	    managerIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71308_playlist.json");
	    managerIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(managerIntent);
  }
  
  /**
   * Reconciles this screen's list with the service once bound. An empty or missing service list
   * receives ours without auto-start. A service list that isSameAs ours replaces ours, so the
   * screen and the service share one instance and the adapter is switched to it. A different
   * service list is left alone. Any pending auto-play is then carried out.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is assumed to be a ServiceBinder whose serviceRef holds the AudioService;
            // the later null check on audioService covers an empty reference.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            
            // If our list is loaded in a paused service, the time starts blinking at once,
            // matching what a Paused broadcast would do.
            if(audioService != null && isPlaylistPlaying()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                	if(titleBlinker != null) {
		        		titleBlinker.start();
                	}
                }
            }
            
			// If the service has a current list that is not empty, 
			// check to see if it is the one we currently have.
			// If it is, use the service list as the primary list.
            if(playlist != null && audioService != null) {
            	Playlist serviceList = audioService.getPlaylist();
            	if(serviceList == null || serviceList.size() == 0) {
            		// If the service list is null or empty, send it our list.
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;
    				audioService.setAutoStart(false);
            	}
            	else {
                	if(playlist.isSameAs(serviceList)) {
    	                // If the lists are the same, use the service list
	    	        	playlist = serviceList;
	    	        	
	    				audioService.playerType = 3;
	    				audioService.setAutoStart(false);
	    	        	
	    				// Swap out the adapter's list
    	        	    TrackListAdapter adapter = (TrackListAdapter)
    	        	    		recyclerView.getAdapter();
    	        	    if(adapter != null) {
    	        	    	adapter.setPlaylist(serviceList);
    	        	    }
                	}
            	}
            	
           	    // Runs only when a playlist exists; when the list arrives after the connection,
           	    // setupList performs the same auto-play instead. An explicit track wins over the
           	    // plain play-first request.
           	    if(autoPlayTrack >= 0) {
	        		playTrack(autoPlayTrack);
	        		autoPlayTrack = -1;
	        		autoPlayPending = false;
	        	}
	        	else if(autoPlayPending) {
	        		playTrack(0);
	        		autoPlayPending = false;
	        	}
           	}
            
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

	/**
	 * When connected, points the cache service at "audio_cache.dat" and calls
	 * requestMergeAndDelete with this screen's own cache file name; disconnection clears
	 * cacheBound and serviceTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio71308_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceTask = null;
		}
	};
							        		
    /**
     * Reacts to AudioService broadcasts, but returns at once unless the service holds a list that
     * isSameAs this screen's, so playback started from another list does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
       @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlaylistPlaying()) {
            	return;
            }
            
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState name,
                // so the service must always send a valid state.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                
                // Playing, Stopped and Preparing stop the blink and force the time visible; only
                // Paused starts it. Stopped and Preparing also reset the seek bar and time to
                // 0:00.
                switch(playerState){
	                case Playing:
	                	updateNowPlaying();
                		updatePlayPauseButtons(true);
	                	if(titleBlinker != null && currentTimeView != null) {
	                		titleBlinker.stop();
	                		currentTimeView.setVisibility(View.VISIBLE);
	                	}
	                    break;
	                case Paused:
	                	updatePlayPauseButtons(false);
                		if(titleBlinker != null) {
	                		titleBlinker.start();
                		}
	                    break;
	                // The seek bar is looked up lazily because onStop drops the cached reference.
	                case Stopped:
	                	if(seekBar == null) {
	                		seekBar = (SeekBar) findViewById(R.id.seekbar);
	                	}
	                	if(seekBar != null) {
		                	seekBar.setProgress(0);
	                	}
                		setCurrentTimeText("0:00");
	                	updatePlayPauseButtons(false);
	                	if(titleBlinker != null && currentTimeView != null) {
	                		titleBlinker.stop();
	                		currentTimeView.setVisibility(View.VISIBLE);
	                	}
	                	// After a stop, the title is blanked unless it already shows no_track, so
	                	// the "no track" message stays visible.
	                	if(statusText != null && 
	                		!statusText.equals(getString(R.string.no_track))) {
	               			setTrackTitle("");
	                	}
	                	break;
	                case Preparing:
	                	// Reset UI
	                	if(audioService != null) {
	                		setTrackTitle(audioService.getNowPlayingText());
	                	}
	                	
	                	// Update buttons
	                	updatePlayPauseButtons(true);
	                	
	                	// Always show title
	                	if(titleBlinker != null && currentTimeView != null) {
	                		titleBlinker.stop();
	                		currentTimeView.setVisibility(View.VISIBLE);
	                	}
	                	
	                	// Reset time
	                	if(seekBar != null) {
	                		seekBar.setProgress(0);
	                	}
                		setCurrentTimeText("0:00");
	                	break;
	                default:
	                	break;
	            }        

                // Update the track list to reflect the state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				if(title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
	                if(audioService != null) {
                		// If the service state changed before getting this 
                		// update, it may have been updated to 'no track'
                		// so don't update the text in that case.
                		AudioService.PlaybackState playerState = audioService.getState();
                		if(playerState == AudioService.PlaybackState.Stopped) {
                			if(statusText != null && 
                				!statusText.equals(getString(R.string.no_track))) {
                				title = "";
                			}
	                	}
	                }
				}
                setTrackTitle(title);
            } else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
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
     * Takes the manager's answers. Loaded and expanded lists replace this screen's list, with
     * repeat forced off and the saved shuffle mode applied, and the track view is rebuilt.
     * NOT_LOADED starts an expansion, and an expansion error only hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
       @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode mode = getPlaybackMode();
            boolean updatePlaylist;
            if("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service's list with
				// the old list. The service gets the new list when it had none or was playing the
				// old one.
				updatePlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
							audioService.getPlaylist().isSameAs(playlist));
            	Playlist newPlaylist = Radio71308_PlaylistManager.getCurrentPlaylist();
            	if(newPlaylist != null) {
            		playlist = newPlaylist;
		    		playlist.repeatMode = newMode;
		    		playlist.shuffleMode = mode;
		    		// syncServicePlaylist may already hand the list to the service; the
		    		// updatePlaylist branch below covers the cases where it returned early.
		    		syncServicePlaylist(playlist);
                	setupList();
					// A freshly loaded list is written back to the JSON file; an expanded list is
					// not saved here, because the expand request already asked the manager to save
					// after expanding.
					savePlaylist();
					if(updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
                    if(audioService != null && isPlaylistPlaying()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
    	                    if(titleBlinker != null) {
    	                    	titleBlinker.start();
    	                    }
                        }
                    }
            	}
            }
            else if("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	refreshPlaylist();
            }
            else if("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				updatePlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
							audioService.getPlaylist().isSameAs(playlist));
            	Playlist newPlaylist = Radio71308_PlaylistManager.getCurrentPlaylist();
            	if(newPlaylist != null) {
            		playlist = newPlaylist;
		    		playlist.repeatMode = newMode;
		    		playlist.shuffleMode = mode;
		    		syncServicePlaylist(playlist);
                	setupList();
					if(updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
            	}
            	
            	hideRefreshProgress();
            }
            else if("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if(statusName != null) {
	            	// valueOf throws on a STATUS name that is not a PlaylistStatus constant; among
	            	// the statuses, only ERROR_EXPANDING gets handling.
	            	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	            	switch (status) {
		                case ERROR_EXPANDING:
		                	hideRefreshProgress();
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

             if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	 
             } else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            	 
             }
         }
     }

    // If the list we were sent is not equal to the service list, but might
    // be the same 'version', make sure the list we advance through points
    // at the item being played, then hand it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. When the service's list neither matches
		// nor isSameAs the new one, the method returns without handing anything over. When the
		// service has no list, the new list is handed over as is. Otherwise the new list takes
		// over the service's playback state before it is given to the service.
		if(audioService != null && newPlaylist != null) { 
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				Playlist.prepare();
				if(!serviceList.matches(playlist)) {
					if(!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// Get the current index in the service list
					int currentIndex = serviceList.getCurrentIndex();
					// For example, a service index of 2 whose item is not the service's current
					// item is distrusted. The current item is then searched in the new list, first
					// by identity with indexOf and then by uri; without a current item the index
					// becomes -1.
					if(currentIndex == -1 || 
						!AudioItem.areSame(
							serviceList.getItem(currentIndex), 
							audioService.getCurrentItem())) {
						// The current index is not set 
						// correctly, so try to find it 
						// another way.
						AudioItem currentItem = 
								audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = newPlaylist.indexOf(
								currentItem);
							if(currentIndex == -1) {
								// If that doesn't work, 
								// get the index via the path.
								currentIndex = newPlaylist.indexOfUri(
									currentItem.uri);
							}
						}
						else {
							// Set current index to none
							currentIndex = -1;
						}
					}
					
					// An index that is still -1 or out of range leaves the new list's own current
					// index unchanged.
					if(newPlaylist.isValidIndex(currentIndex)) {
						// Set the current item in the copy
						// we were sent.
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
    }

    /**
     * Looks the time view up lazily and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
	}
    
    /**
     * statusText is updated before the view check, so the saved state keeps the title even when
     * the view is missing.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
		if(trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
		}
    	
		if(trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
	}
    
    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this screen's list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent = playing && isPlaylistPlaying();
        if(playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
    		playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
        }
        
        if(pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
    		pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        }
	}
	

    /**
     * Only compares lists; it does not mean audio is playing, since a paused or stopped service
     * with our list also counts.
     */
    private boolean isPlaylistPlaying() {
    	return audioService != null && 
    		playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * False for a null or empty path or without a bound cache service; otherwise the path is
     * resolved by the cache service and checked on disk.
     */
    private boolean isCachedFilePresent(String path) {
    	return audioCacheService != null && path != null && path.length() > 0 &&
    			new File(audioCacheService.getFilePath(path)).exists();
    }
	
    /**
     * Inflates the radio controls into the stub before wiring the buttons, restores dialog, title
     * and refresh state after rotation, and takes AutoPlayTrack only on a fresh launch. If the
     * manager is idle, an expandable list is loaded from JSON and any other list is built from
     * resources and shown at once. If the manager is busy, as after a rotation mid-expansion, only
     * the progress indicator is restored.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio71308_activity_title);
		
   		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
   		if(stub != null) {
   			stub.setLayoutResource(R.layout.radio_controls);
   			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
   			// from the stub.
   			stub.setInflatedId(android.view.View.NO_ID);
   			if(stub.inflate() == null) {
   				stub.setVisibility(View.GONE);
   			}
   		}
        
		if(playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
    		playButton.setOnClickListener(this);
    	}
		
		if(pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
		
		if(stopButton == null) {
    		stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
    		stopButton.setOnClickListener(this);
    	}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, so it can skip relayout of itself on adapter
		// updates.
		recyclerView.setHasFixedSize(true);
		
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
	    
        if(themeId == -1) {
        	themeId = AppUtils.getThemeId(this);
        }
        
        boolean gettingTrackInfo;
        if(savedInstanceState != null) {
        	gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = gettingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	// A saved pending track means the info lookup was running at rotation;
        	// gettingTrackInfo then forces a fresh playlist load below.
        	pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if(pendingTrackItem != null) {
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
	    	if(statusText != null) {
	    		setTrackTitle(statusText);
	    	}
            progressWhenReady = 
            	savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.
            		getBoolean("PlaylistIsExpandable");
        }
        else {
        	gettingTrackInfo = false;
        }
        
	    	Intent intent = getIntent();
	    	if(intent != null) {
		    	// A restored activity gets -1 here, so a rotation does not start the auto-play
		    	// track again.
		    	autoPlayTrack = savedInstanceState == null ?
		    			intent.getIntExtra("AutoPlayTrack", -1) : -1;
				intent.getBooleanExtra("fromNotification", false);
	    	}

	    	autoPlayPending = false;
	    	
	    	if(!Radio71308_PlaylistManager.isLoadingOrExpanding(this)) {
	    		// If the current 'project' has been built with the option to 
	    		// create expandable lists, load and expand the list as needed.
	    		playlistExpandable = Playlist.isExpandable(
	    				this, 
	    				R.array.Radio71308_track_types, 
	    				R.array.Radio71308_track_files);
	    		if(playlistExpandable) {
	    			// A saved list up to one day old (86,400,000 ms) is accepted; when the info
	    			// dialog is showing or pending, 0 is passed as the age instead.
	    			long freshAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
	    			if(showingTrackInfo || gettingTrackInfo) {
	    				freshAgeMilliseconds = 0L;
	    			}
	    			// Set before loading so the refresh item appears in the menu built afterwards.
	    			refreshPending = true;
	    			loadPlaylist(freshAgeMilliseconds);
	    		}
	    		else {
					Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
					builder.name = "Radio71308/radio_playlist_55";
			   	   	Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
			   	   			this, 
			   	   			R.array.Radio71308_track_files, 
			   	   			R.array.Radio71308_track_titles, 
			   	   			R.array.Radio71308_track_descriptions, 
			   	   			R.array.Radio71308_track_types);
			   	   	trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
			   	   	trackBuilder.shuffleMode = getPlaybackMode();
		    		trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
			   	   	trackBuilder.ownerClassName = getClass().getName();
					playlist = trackBuilder.build();
			        setupList();
	    		}
	    	}
	    	else {
	    		// If an expansion process was running when the screen rotated, 
	    		// put up a progress indicator again.
	    		if(savedInstanceState == null) {
		    		// On a fresh create while the manager is busy, both refreshPending and
		    		// playlistExpandable are set from the resources; after rotation the saved
		    		// values are kept instead.
		    		refreshPending = playlistExpandable = 
		    				Playlist.isExpandable(
		    					this,
		    					R.array.Radio71308_track_types, 
		    					R.array.Radio71308_track_files);
	    		}
	    		if(Radio71308_PlaylistManager.isExpanding(this)) {
	    			showRefreshProgress();
	    		}
	    	}
	    	
	    	// Hardware volume keys then control the music stream while this screen is in front.
	    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    	// Initialize ads
			AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
			
		// Record the current rotation
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null, in which case displayRotation stays -1.
		if(display != null) {
			displayRotation = display.getRotation();
		}
			
		// Make sure the widgets are themed with something, if it exists
		applyThemeColor(-1);
  }

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll row. If the service is bound, any pending auto-play runs only when the service is
	 * stopped, or paused on a different list, so playback already in progress is not interrupted.
	 */
	private void setupList() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
	    	recyclerView.setAdapter(new TrackListAdapter(
	    			this, 
	    			this, 
	    			this, 
	    			playlist,
	    			R.layout.audio_list_row_radio71308));
		}
		else {
	        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		    if(adapter != null) {
		    	adapter.setPlaylist(playlist);
		    }
		}
		
		restoreScrollPosition();
		
	   	if(playlist != null && audioService != null) {
	      	if(autoPlayTrack >= 0) {
	      		boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
	      		if(audioService.isStopped() ||
	      				(audioService.isPaused() && !isCurrentList)) {
		      		playTrack(autoPlayTrack);
		    	}
	      		// The requested track is dropped even when it was not played, so it cannot fire
	      		// later.
	      		autoPlayTrack = -1;
	      	}
		   	else if(autoPlayPending) {
		   		boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
	      		if(audioService.isStopped() ||
	      				(audioService.isPaused() && !isCurrentList)) {
		   			playTrack(0);
		   		}
		   	}
	   		else {
	   			// With nothing pending the method returns early and leaves autoPlayPending
	   			// untouched.
	   			return;
		   	}
	      	autoPlayPending = false;
	   	}
	}
	
    /**
     * Skips all work unless the service holds this screen's list. The title is refreshed from the
     * service only while trackTitleView is null, which playTrack and onStop force. A position of
     * -1 shows 0:00, and while playing, one progressUpdater run is scheduled a second later.
     */
    private void updateNowPlaying() {
    	// Don't update unless the correct playlist is playing
    	if(audioService == null || !isPlaylistPlaying()) {
    		return;
    	}
    	
		if(audioService.hasTrack()) {
	    	if(trackTitleView == null) {
		        setTrackTitle(audioService.getNowPlayingText());
	    	}
	
	    	int durationMilliseconds = audioService.getPosition();
			if(durationMilliseconds != -1) {
				String formattedTime = TimeFormatter.format(durationMilliseconds);
				setCurrentTimeText(formattedTime);
			}
			else {
				setCurrentTimeText("0:00");
			}
	    	
	    	// If playing, update the position once a second
	    	if(audioService.isPlaying()) {
	    		if(currentTimeView != null) {
					// Removing the pending runnable first keeps repeated calls from stacking
					// several once-a-second loops.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
	    		}
			}
		}
		else {
			setCurrentTimeText("0:00");
		}
    	
    	// Make sure the playback buttons are properly set for current state
    	updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Reposts itself every 1000 ms for as long as the service reports playing; the first
     * non-playing run ends the loop. It posts through the seek bar when there is one and otherwise
     * through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
	 	@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
			    	int durationMilliseconds = audioService.getPosition();
					if(durationMilliseconds != -1) {
				    	seekBar.setProgress(durationMilliseconds);
						String formattedTime = TimeFormatter.format(durationMilliseconds);
						setCurrentTimeText(formattedTime);
					}
					else {
				    	// A position of -1 is passed to the seek bar as is; ProgressBar clamps it
				    	// to its minimum, so the bar shows empty.
				    	seekBar.setProgress(durationMilliseconds);
						setCurrentTimeText("0:00");
					}
			    	
			    	// If playing, update the position once a second
			    	if(audioService.isPlaying()) {
			    		seekBar.postDelayed(this, 1000);
					}
				}
				else {
			    	int durationMilliseconds = audioService.getPosition();
					if(durationMilliseconds != -1) {
						String formattedTime = TimeFormatter.format(durationMilliseconds);
						setCurrentTimeText(formattedTime);
					}
					else {
						setCurrentTimeText("0:00");
					}
			    	
			    	// If playing, update the position once a second
			    	if(audioService.isPlaying()) {
			    		currentTimeView.postDelayed(this, 1000);
					}
				}
			}
        }
	};

	/**
	 * Dialog ids: 2 is the track info dialog and 3 the indeterminate "getting track info" progress
	 * dialog. Both OK and cancel on dialog 2 clear showingTrackInfo. Other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case 2: // Track info
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
		        	      @Override
		        	      public void onClick(DialogInterface dialog, int whichButton) {
		  	    		    showingTrackInfo = false;
						}
					}
		        )
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
			  	    		showingTrackInfo = false;
						}
					}
		    	)
		    	.create();
				break;
			
			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and calls
				// removeDialog(3), so the next showDialog(3) builds a new dialog and
				// onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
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
	 
    /**
     * Runs each time a dialog is shown. For 2 it copies the stored info into the view, hiding each
     * artist, album, year, station or description section whose value is empty. For 3 it starts
     * the lookup that matches pendingTrackItem: station metadata for live streams, asset file info
     * for bundled assets, and stream info for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: // Track info
				// Skips filling when the dialog is not meant to be showing or the view has not
				// been inflated.
				if(!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null) { 
					textView.setText(
							(trackInfoTitle == null || trackInfoTitle.length() <= 0) ? 
									getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) { 
					if(heading != null) { 
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) { 
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) { 
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) { 
						heading.setVisibility(View.GONE);
					}
					if(line != null) { 
						line.setVisibility(View.GONE);
					}
					if(textView != null) { 
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) { 
					if(heading != null) { 
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) { 
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) { 
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) { 
						heading.setVisibility(View.GONE);
					}
					if(line != null) { 
						line.setVisibility(View.GONE);
					}
					if(textView != null) { 
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) { 
					if(heading != null) { 
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) { 
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) { 
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) { 
						heading.setVisibility(View.GONE);
					}
					if(line != null) { 
						line.setVisibility(View.GONE);
					}
					if(textView != null) { 
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) { 
					if(heading != null) { 
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) { 
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) { 
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) { 
						heading.setVisibility(View.GONE);
					}
					if(line != null) { 
						line.setVisibility(View.GONE);
					}
					if(textView != null) { 
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) { 
					if(heading != null) { 
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) { 
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) { 
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
			
					    // Scroll the ScrollView into position after the dialog is done
					    // being constructed so that its scroll-child is laid out, too.
				    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				    	if(scrollView != null) {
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
					if(heading != null) { 
						heading.setVisibility(View.GONE);
					}
					if(line != null) { 
						line.setVisibility(View.GONE);
					}
					if(textView != null) { 
						textView.setVisibility(View.GONE);
					}
				}
				break;
				
			case 3: // Getting track info
				if(pendingTrackItem != null) {
					final AudioItem trackItem = pendingTrackItem;
					if(trackItem.type.isLiveStream()) {
						// Get metadata and station info 
						if(isNewHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
					    	TrackInfoTask.Listener listener = 
					    			new TrackInfoTask.Listener() {
										@Override
										public void onTrackInfo(StreamInfo info) {
											// An empty or null result stores the URL in
											// lastBadHtml, so later requests for it in this
											// instance skip the lookup.
											if(info == null || info == StreamInfo.empty()) {
												// No metadata for this URL, so 
												// don't ask again in this app instance.
												lastBadHtml = trackItem.uri;
											}
											showTrackInfo(trackItem, info);
										}
									};
				    	ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
				    	trackInfoTask = task; 
					    task.execute(new String[] {trackItem.uri});
						}
						else {
							// Don't try again for the same URL, which we 
							// think returns no metadata.
							showTrackInfo(trackItem, StreamInfo.empty());
						}
					}
					else {
						// Get media duration and bitrate
						pendingTrackItem = trackItem;
				    	final TrackInfoTask.Listener listener = 
				    			new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(StreamInfo info) {
										showTrackInfo(trackItem, info);
									}
								};
							if(trackItem.isAsset()) {
								// Setup asset info task
								AssetInfoTask task = new AssetInfoTask(listener);
								trackInfoTask = task;
								try {
                                    String folderPath = playlist != null ? playlist.folder : null;
                                    String trackPath = trackItem.uri;
                                    // With folder "radio" and uri "a.mp3" the asset path becomes
                                    // "radio/a.mp3"; a null or empty folder leaves the uri as is.
                                    if(folderPath != null && !"".equals(folderPath)) {
                                            trackPath = folderPath + "/" + trackItem.uri;
                                    }
									task.execute(new AssetFileDescriptor[] {getAssets().openFd(trackPath)});
								}
								catch (IOException e) {
									e.printStackTrace();
									trackInfoTask = null;
									pendingTrackItem = null;
									if(handler != null) {
			    	    		    	handler.post(new Runnable() {

											@Override
											public void run() {
												showTrackInfo(trackItem, StreamInfo.empty());
											}
			    	    		    		
			    	    		    	});
									}
								}
							}
							else {
								// Setup stream info task
						    	StreamInfoTask task = new StreamInfoTask(listener);
						    	trackInfoTask = task;
								task.execute(new String[] {trackItem.uri});
							}
					}
				}
				else {
					if(handler != null) {
			    	    handler.post(new Runnable() {
	
							@Override
							public void run() {
						  	    removeDialog(3);
							}
			    	    	
			    	    });
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;

			default:
				break;
		}
	}	 
	 
    /**
     * Clears the task fields at once, then on the handler's thread removes the progress dialog,
     * stores the fields the info dialog shows, and opens it. Empty info gives only the item's
     * title and description. Otherwise the song title follows the item title after a blank line,
     * for example "Station" and "Song" become "Station\n\nSong", and the station block lists
     * status, listeners and bitrate.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo info) {
		// Clear the task
		trackInfoTask = null;
		pendingTrackItem = null;
    	
		if(handler != null) {
	    	handler.post(new Runnable() {

				@Override
				public void run() {
			  	    removeDialog(3);

			  	    // Get and record the info for display in dialog
			        if(info == null || info == StreamInfo.empty()) {
    		    		trackInfoTitle = trackItem.title;
		    		    trackInfoShoutcast = "";
		    		    trackInfoArtist = "";
		    		    trackInfoAlbum = "";
		    		    trackInfoYear = "";
			        }
			        else {
			            String lineSeparator = System.getProperty("line.separator");
			            if(info.getSongTitle().length() > 0) {
			            	trackInfoTitle = 
			            			trackItem.title + lineSeparator + lineSeparator + info.getSongTitle();
			            }
			            else {
			            	trackInfoTitle = trackItem.title;
			            }
		            	// Any nonzero status shows the online string; 0 shows offline.
		            	String status = info.status != 0 ? 
		            			getString(R.string.metadata_status_online) :
		            			getString(R.string.metadata_status_offline);
		            	trackInfoShoutcast = 
		            			status + 
		            			lineSeparator + 
		    	            	getString(
		    	            			R.string.metadata_current_listeners, 
		    	            			info.currentListeners, 
		    	            			info.uniqueListeners) + 
		    	            			lineSeparator + 
		    	            	getString(
		    	            			R.string.metadata_peak_listeners, 
		    	            			info.peakListeners) + 
		    	            			lineSeparator + 
		    	            	getString(
		    	            			R.string.metadata_max_listeners, 
		    	            			info.maxListeners) + 
		    	            			lineSeparator + 
		    	            	getString(
		    	            			R.string.metadata_bitrate, 
		    	            			info.bitrate);
			            trackInfoArtist = "";
		    		    trackInfoAlbum = "";
		    		    trackInfoYear = "";
			        }
	        		trackInfoDescription = trackItem.description;
	        		trackInfoScrollY = 0;
	        		
	        		showingTrackInfo = true;
			  	    showDialog(2);
			  	    
		    	    final boolean invalidHtml = 
		    	    		isNewHtml(trackItem.uri);
		    	    Analytics.trackEvent("Radio", "Show Track Info", 
		    	    		invalidHtml ? "Valid 7.html" : "Invalid 7.html");
				}
    	    });
		}
    }
    
    /**
     * False for a null URL and for the URL stored in lastBadHtml; any other URL still needs a
     * lookup.
     */
    private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the list's
	 * playback state name and current index, in this activity's private preferences; commit writes
	 * synchronously.
	 */
	private void saveScrollPosition() {
        if(layoutManager != null) {
        	int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if(firstItem == -1) {
        		firstItem = 0;
        	}
			SharedPreferences preferences = 
					getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
   	    			editor.putInt("listIndex", firstItem);
   	    			if(playlist != null) {
	   	    			editor.putString("playerState", playlist.playbackState.name());
	   	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
   	    			}
   	    			
   	    			editor.commit();
				}
			}
        }
	}

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved; requires layoutManager, which
     * onCreate creates before any setupList call.
     */
    private void restoreScrollPosition() {
		SharedPreferences preferences = 
				getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
  			int listIndex = preferences.getInt("listIndex", 0);
  			if(layoutManager != null) {
  				layoutManager.scrollToPosition(listIndex);
  	  		}
		}
	}
	
	/**
	 * Shared file for shuffle and repeat modes, separate from the per-activity preferences used
	 * for scroll position.
	 */
	private SharedPreferences getAudioPreferences() {
    	return getSharedPreferences(
    			"com.mivorio.dev396765.app385832.AudioActivity", 
    			MODE_PRIVATE);
	}
	
	/**
	 * Resolves the shuffle mode in order: saved preference, this list's mode, the service's mode,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}
	

    /**
     * Hands the current list to the manager through setCurrentPlaylist and then starts its SAVE
     * action, so the list must be stored before the intent is sent; the result arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
	    Intent managerIntent = new Intent(
	    		"com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.action.SAVE", 
	    		null, 
	    		this, 
	    		Radio71308_PlaylistManager.class);
	    managerIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71308_playlist.json");
    	Radio71308_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

    /**
     * Applies the mode to both the screen's and the service's list, since they can be different
     * instances, then stores it for getPlaybackMode. A null or empty message, as passed by the
     * options menu, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
   		if(playlist != null) {
			playlist.shuffleMode = mode;
    	}
   		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
   		if(serviceList != null) {
   			serviceList.shuffleMode = mode;
   		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
   			SharedPreferences.Editor editor = 
   					preferences.edit();
   			if(editor != null) {
   	    		editor.putString(
   	    				"PLAYLIST_MODE", 
   	    				mode.name());
   	    		editor.commit();
   			}
		}
    	
		if(message != null && message.length() > 0) {
			showToast(message);
		}
    }

    /**
     * Sets the repeat mode on the service and the list and stores it under REPEAT_MODE. A null or
     * empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
   			SharedPreferences.Editor editor = 
   					preferences.edit();
   			if(editor != null) {
   	    		editor.putString(
   	    				"REPEAT_MODE", 
   	    				mode.name());
   	    		editor.commit();
   			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones that the device has telephony, showing a toast
     * and returning at the first failure. It then hands the item, the playlist folder and the
     * sound type to SetRingtoneService.
     */
    private void setTrackAsSound(int trackNumber, int ringtoneType) {
        if(isExternalStorageMounted()) {
  		    if(playlist != null) {
		    	AudioItem trackItem = playlist.isValidIndex(trackNumber) ? 
		    			playlist.getItem(trackNumber) : null;
	        	if(trackItem != null) {
    	    		// DON'T try to set a LIVE STREAM
    	    		if(trackItem.type.isLiveStream()) {
		    			Toast.makeText(this, 
		    				getString(R.string.unable_to_set_live_stream,
		    					getSoundTypeName(ringtoneType)), 
		    					Toast.LENGTH_LONG).show();
    	    			return;
    	    		}
	    	    	if(!isPhoneSupported() && 
	    	    			ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		    			Toast.makeText(this, 
		    				R.string.unable_to_set_ringtone_on_wifi, 
		    					Toast.LENGTH_LONG).show();
	    	    		return;
	    	    	}
	        	    Intent setRingtoneIntent = new Intent(
	        	    		this, 
	        	    		SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", trackItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        	    setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	        	    startService(setRingtoneIntent);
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
	    	Toast.makeText(this, 
	    			getString(R.string.unable_to_set_no_external_storage,
	    					getSoundTypeName(ringtoneType)), 
	    					Toast.LENGTH_LONG).show();
	    }
    }

	/**
	 * Only the three RingtoneManager types used by this screen have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int typeID;
		switch(soundType) {
    		case RingtoneManager.TYPE_RINGTONE:
    			typeID = R.string.ringtone;
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			typeID = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			typeID = R.string.alarm_sound;
    			break;
    		default:
    			throw new IllegalArgumentException(
    					"Invalid type: " + soundType);
    	}
    	
    	return getString(typeID);
	}
	
	/**
	 * Play gives the whole list to the service and starts at the list's current index (0 without a
	 * list). Previous and next go through the service only when it holds this list; otherwise they
	 * just move the list's own cursor and redraw the rows. Shuffle toggles the mode, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			switch(view.getId()) {
				case R.id.play:
		    	    if(audioService != null) {
	       				audioService.setPlaylist(playlist);
	    				audioService.playerType = 3;
		    	    	
		        	    Intent intent = new Intent(audioService.getPlayAction(), null,
		        	    		this, audioService.getClass());
		        	    intent.putExtra(
		        	    		"com.mivorio.dev396765.app385832.extra.TRACK_INDEX", 
		        	    		(playlist != null ? playlist.getCurrentIndex() : 0));
		        	    intent.putExtra(
		        	    		"com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 
		        	    		3);
		        	    startService(intent);
		    	    	getEventName();
			  			getActivityTitleForAnalytics();
		    	    	Analytics.trackEvent("Radio", "Play", "Radio71308");
		    	    }
					break;
					
				case R.id.pause:
		    		if(audioService != null) {
		        	    Intent intent = new Intent(audioService.getPauseAction(), null,
		        	    		this, audioService.getClass());
		    	        startService(intent);
		    	    }
					break;

				case R.id.stop:
		    		if(audioService != null) {
		        	    Intent intent = new Intent(audioService.getStopAction(), null,
		        	    		this, audioService.getClass());
		    	        startService(intent);
		    	    }
					break;

				case R.id.prev:
		    		if(audioService != null && isPlaylistPlaying()) {
		        	    Intent intent = new Intent(audioService.getPreviousAction(), null,
		        	    		this, audioService.getClass());
		    	        startService(intent);
		    	    }
		    		else {
		    	        if(playlist != null) {
		    	        	playlist.previous();
		    	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	    		if(adapter != null) {
		    	    			adapter.notifyDataSetChanged();
		    	    		}
		    	        }
		    	        else {
			    	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	        }
		    	    }
					break;

				case R.id.next:
		    		if(audioService != null && isPlaylistPlaying()) {
		        	    Intent intent = new Intent(audioService.getNextAction(), null,
		        	    		this, audioService.getClass());
		    	        startService(intent);
		    	    }
		    		else {
		    	        if(playlist != null) {
		    	        	playlist.next(Playlist.AdvanceMode.MANUAL);
		    	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	    		if(adapter != null) {
		    	    			adapter.notifyDataSetChanged();
		    	    		}
		    	        }
		    	        else {
			    	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	        }
		    	    }
					break;

				case R.id.indicator_shuffle:
					Playlist.ShuffleMode mode = getPlaybackMode();
					if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
				    	setPlaylistMode(
			   				Playlist.ShuffleMode.SHUFFLE,
			   				getString(R.string.audio_shuffle_is_on));
					}
					else {
				    	setPlaylistMode(
		   					Playlist.ShuffleMode.SEQUENTIAL,
		   					getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch(repeatMode) {
						case ONE_TRACK:
					    	setRepeatMode(
				   				Playlist.RepeatMode.ALL_TRACKS,
				   				getString(R.string.repeating_all_songs));
							break;
							
						case ALL_TRACKS:
					    	setRepeatMode(
				   				Playlist.RepeatMode.OFF,
				   				getString(R.string.repeat_is_off));
							break;
							
						case OFF:
					    	setRepeatMode(
				   				Playlist.RepeatMode.ONE_TRACK,
				   				getString(R.string.repeating_current_song));
							break;

						default:
							break;
					}
		    	    break;
			}
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private void showToast(String message) {
    	if(message != null && message.length() > 0) {
        	if(toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if(toast != null) {
        		toast.setText(message);
        		toast.show();
        	}
    	}
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The dialog's scroll offset is read only while it is showing; otherwise the last stored
	 * trackInfoScrollY is not written and restores as 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
   }
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Reads the player type preference, binds to AudioService with its START action (the
     * connection arrives later in playerConnection), and registers the three local receivers
     * unless already registered. The final updateNowPlaying does anything only if a binding is
     * already live.
     */
    @Override
    public void onStart() {
    	super.onStart(); 
    	
    	// Set the player type based on preferences
    	playerType = PodcastPreferences.getPlayerType(this);

    	// Bind to the service using the 'start' command.
    	if(!serviceBound && !bindPending) {
    		bindPending = true;
            Intent intent = new Intent(
            		"com.mivorio.dev396765.app385832.audio.action.START", 
            		null, 
            		this, 
            		AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 
                    3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}

    	// Register broadcast objects
    	if(audioServiceReceiver == null) {
	    	IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
	    	audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
	    	audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
	    	audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
	        audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
	        }
    	}
		if(setRingtoneReceiver == null) {
	        IntentFilter setRingtoneServiceFilter = 
	        		new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
	    	setRingtoneServiceFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
	        setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
	        }
    	}
    	
		if(playlistManagerReceiver == null) {
	        IntentFilter playlistManagerFilter = 
	        		new IntentFilter("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistManagerFilter.addAction("com.mivorio.dev396765.app385832.Radio71308.PlaylistManager.broadcast.ERROR");
	        playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
	        }
    	}
		
        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, and unbinds. It stops the blink and the progress loop, and drops the cached
     * title view and seek bar so they are looked up again. Finally it unregisters all three
     * receivers, so nothing updates the screen while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop(); 
      	if(playlistExpandable && 
      			!Radio71308_PlaylistManager.isSavingOrExpanding(this)) {
      		savePlaylist();
      	}
      	if(cacheSyncTask != null) {
      		cacheSyncTask.cancel(true);
      		cacheSyncTask = null;
      	}
    	// Unbinding is tied to a bind having been requested, even if the connection has not
    	// arrived yet.
    	if(serviceBound || bindPending) {
        	unbindService(playerConnection);
        	serviceBound = false;
        	bindPending = false;
    	}

    	if(titleBlinker != null && currentTimeView != null) {
    		titleBlinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    	if(currentTimeView != null) {
    		currentTimeView.removeCallbacks(progressUpdater);
    	}

    	trackTitleView = null;
    	seekBar = null;
    	hideRefreshProgress();
    	
    	// Stop receiving broadcasts
    	if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
    	}
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
    	}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
    	}
    }

	@Override
	protected void onUserLeaveHint() {
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    /**
     * configRetained marks whether the instance is passed on for a configuration change: onPause
     * clears it and onRetainCustomNonConfigurationInstance, which follows it when recreating, sets
     * it.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	saveScrollPosition();
	    configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	configRetained = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * A textColor of -1 means "use the toolbar theme's primary color". Without a toolbar theme,
	 * themeColor keeps its previous value. The accent starts as themeColor and becomes the theme's
	 * secondary color when a theme exists. The play, pause and stop icons and the title and time
	 * text are then tinted with themeColor.
	 */
	private void applyThemeColor(int textColor) {
		if(textColor == -1) {
			// Fall back to the toolbar theme's text color, if there is one
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = textColor;
			}
		}
		else {
			themeColor = textColor;
		}

		// Set the accent based on the custom theme color
    	themeAccentColor = themeColor;
    	
    	int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if(theme != 0) {
       		themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), themeColor);
    	}
    	
        ImageView startButton = (ImageView) findViewById(R.id.play);
        if(startButton != null) {
        	startButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
        	pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if(nowPlaying != null) {
           	nowPlaying.setTextColor(themeColor);
       }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
        	currentTime.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if(stopView != null) {
        	stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Cancels any running info lookup before the superclass tears down, so its listener does not
	 * try to show a dialog later.
	 */
	@Override
    public void onDestroy() {
        if(trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        
        super.onDestroy();
    }

	/**
	 * Reloads the content ad into the same container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Only expandable lists are checked. A recent EXPANDED status runs the expansion again, and
     * SAVED reloads the JSON with the one-day limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	if(playlistExpandable) {
    		AdManager.refresh();
    		
    		// Check for expansion in process or recent
    		PlaylistStatus playlistStatus = 
    				Radio71308_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
            	refreshPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
            	loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
    	}
    }

    /**
     * Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the track index as the item id, which onContextItemSelected decodes. The info
     * entry is added only when the track has an item, and ringtone also needs telephony.
     */
    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int currentTrackIndex) {
    	if(playlist != null && playlist.isValidIndex(currentTrackIndex)) {
	    	AudioItem trackItem = playlist.getItem(currentTrackIndex);
	    	
	    	int id;
	    	if(trackItem != null) {
    	    	menu.setHeaderTitle(trackItem.title);

	    		id = R.string.audio_context_menu_track_info;
	    		menu.add(6, currentTrackIndex, 0, id);
	        }
	        else {
    	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	    	
		   	if(ringtoneAllowed) {
	   			if(isPhoneSupported()) { 
			   		id = R.string.audio_context_menu_ringtone;
			   		menu.add(1, currentTrackIndex, 0, id);
			   	}
		   	}
			if(notificationAllowed) {
				id = R.string.audio_context_menu_notification_sound;
				menu.add(2, currentTrackIndex, 0, id);
			}
			if(alarmAllowed) {
				id = R.string.audio_context_menu_alarm_sound;
				menu.add(3, currentTrackIndex, 0, id);
			}
		    if(shareAllowed) {
			   	id = R.string.audio_context_menu_share;
			   	menu.add(4, currentTrackIndex, 0, id);
		    }
	    }
    }
    
    /**
     * Negative positions are ignored.
     */
    @Override
	public void onTrackClick(int trackNumber) {
    	if(trackNumber < 0) {
    		return;
    	}
    	
    	playTrack(trackNumber);
    	getEventName();
		getActivityTitleForAnalytics();
    	Analytics.trackEvent("Radio", "Play", "Radio71308");
    }

	/**
	 * Sets the list's current index, then starts playback only if the adapter returns an item at
	 * that index and the service is bound. Nulling trackTitleView makes updateNowPlaying take the
	 * title from the service again. When not yet bound it binds with the play intent, and the
	 * connection callback refreshes the screen.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
		
		// Update with service if it is running
	    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
	    AudioItem trackItem = null;
	    if(adapter != null) {
	    	trackItem = (AudioItem)adapter.getItem(index);
	    }
		if(trackItem != null) {
			if(audioService != null) {
    			audioService.setPlaylist(playlist);

				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
	    	    		this, audioService.getClass());
	    	    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
				startService(intent);
				
				trackTitleView = null;
	    		if(!serviceBound) {
	    			bindPending = true;
	                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    		} else {
	    			updateNowPlaying();
	    		}
			}
		}
	}
	
    /**
     * An item id of -1 goes to the superclass; any other id is a track index and the group id
     * picks the action. Unknown groups also fall to the superclass, and every other case reports
     * the item as handled.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	boolean returnValue = true;

		switch (item.getItemId()) {
        	case -1:
    			returnValue = super.onContextItemSelected(item);
    			break;
    			
        	default:
    			Intent intent = null;
        		int trackNumber = item.getItemId();
        		switch(item.getGroupId()) {
        			// Storing the item and showing dialog 3 makes onPrepareDialog start the lookup
        			// for it.
        			case 6:
        				// Track info
        				if(playlist != null) {
        					AudioItem trackItem = playlist.getItem(trackNumber);
        					if(trackItem != null) {
			    				pendingTrackItem = trackItem;
			    				showDialog(3);
        					}
        				}
        				break;
        				
		       		// Sound entries first need write-settings access, which goes through the
		       		// system settings screen, and then storage permission through
		       		// requestSetAsSound.
		       		case 1:
		    			// Ringtone
		    		   	if(ringtoneAllowed) {
			    	    	if(canWriteSettings()) {
			    				requestSetAsSound(1, trackNumber);
							}
							else {
								requestWriteSettingsPermission(1, trackNumber);
							}
						}
						break;
        				
		       		case 2:
		    			// Notification sound
		    		   	if(notificationAllowed) {
							if(canWriteSettings()) {
				    			requestSetAsSound(2, trackNumber);
							}
				    		else {
		    					requestWriteSettingsPermission(2, trackNumber);
				    		}
						}
						break;
        				
		       		case 3:
		    			// Alarm sound
				    	if(alarmAllowed) {
				    		if(canWriteSettings()) {
					    		requestSetAsSound(3, trackNumber);
				    		}
				    		else {
								requestWriteSettingsPermission(3, trackNumber);
				    		}
						}
						break;
        				
		       		case 4:
                    	// Share
				    	if(shareAllowed) {
				    		String shareText;
				    	    if(playlist != null) {
				    			AudioItem trackItem = playlist.getItem(trackNumber);
				    			
				    			// It might be 'null' if the list was updated
				    	    	if(trackItem != null) {
				       		    	shareText = formatNowPlayingText(trackItem);
				    	            if(shareText.length() == 0) {
				    			    	shareText = getString(R.string.listening_to,
				    			    			AppUtils.getAppName(this, themeId));
				    	            }
				    	            
			 	                    intent = new Intent(android.content.Intent.ACTION_SEND);
			 	                    intent.setType("text/plain");
				 	 	    		intent.putExtra(Intent.EXTRA_TEXT, shareText);
				    	    	}
				    	    	else {
	        			    		Toast.makeText(this, 
	        			    				R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    	    	}
				    	    }
				    	    else {
                       		    Toast.makeText(this, 
                       		    		R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    	    }

				    	    if(intent != null) {
				    	    	startActivity(intent);
				    	    }
	        			}
						break;

	        		// Builds an AudioService PLAY intent for the track, wrapped in a PendingIntent
	        		// that the cache service fires once the download is ready. The intent carries
	        		// a second PendingIntent that reloads the saved JSON list after playing. Each
	        		// PendingIntent gets its own RequestCodes.next() code, so the two do not match
	        		// each other.
	        		case 11:
		    			// Queue track for download and play it when ready
	        			if(playlist != null) {
	        				AudioItem trackItem = 
	        						playlist.getItem(trackNumber);
	        				if(trackItem != null && 
								trackItem.isDownloadable() && 
	        					!trackItem.type.isLiveStream()) {
	        					int playRequestCode = RequestCodes.next();
	        					Playlist currentPlaylist = playlist;
        		    	    	String tag = trackItem.title;
		        			    	
         	    	            Intent downloadIntent = new Intent(
         	    	            		"com.mivorio.dev396765.app385832.audio.action.PLAY", 
         	    	            		null, 
         	    	            		this, 
        	    	            		AudioService.class);
         	    	            downloadIntent.putExtra(
         	    	            		"com.mivorio.dev396765.app385832.extra.TRACK_INDEX", 
         	    	            		trackNumber);
         	    	            downloadIntent.putExtra(
         	    	            		"com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 
         	    	            		3);
         	    	    		if(currentPlaylist != null) {
         	    	    			downloadIntent.putExtra(
         	    	    					"com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", 
         	    	    					currentPlaylist.id);
         	    	    		}
        	    	            downloadIntent.putExtra(
        	    	            		"com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", 
        	    	            		Radio71308_PlaylistManager.getActionPrefix());
        	    	    	    if (tag != null && !tag.isEmpty()) {
        	    	    	    	downloadIntent.putExtra(
        	    	    	    			"com.mivorio.dev396765.app385832.extra.TITLE", 
        	    	    	    			tag);
        				    }

	        			    // Reload the playlist once the item is played
	        	     	    Intent loadIntent = Radio71308_PlaylistManager.
	        	     	    		createLoadIntent(
	        	     	    				this, 
	        	     	    				"Radio71308_playlist.json");
        	    	            downloadIntent.putExtra(
        	    	            		"com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", 
        	    	            		PendingIntent.getService(
        	    	            				this, 
        	    	            				RequestCodes.next(), 
        	    	            				loadIntent, 
        	    	            				0));
        			    	    
        	    	            PendingIntent playIntent = PendingIntent.getService(
        		    	    			this, 
        		    	    			playRequestCode, 
        		    	    			downloadIntent, 
        		    	    			0);
							    if(playIntent != null) {
							    	// When the cache service is not bound, the same autoplay
							    	// download is requested through an AudioCacheService intent
							    	// instead of a direct call.
							    	if(audioCacheService != null) {
							    		audioCacheService.download(trackItem.uri, false, true, playIntent);
							    	}
							    	else {
			        			    	intent = new Intent(
			       			        	    "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", 
			       			        	    null, 
			       			        	    getApplicationContext(), 
			       			        	    AudioCacheService.class);
			        	    			intent.putExtra(
			        	    				"com.mivorio.dev396765.app385832.extra.FROM_URI", 
			        	    				trackItem.uri);
			        			    	intent.putExtra(
			        			    		"com.mivorio.dev396765.app385832.extra.AUTOPLAY", 
			        			    		true);
			        			    	intent.putExtra(
			        			    		"com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", 
			        			    		playIntent);
			        	    	    	startService(intent);
							    	}
		     	    			getEventName();
			    	    		getActivityTitleForAnalytics();
			    		    	Analytics.trackEvent("Radio", "Play", "Radio71308");
							    }
							    else {
									Toast.makeText(this, 
											R.string.error_unable_to_start_audio_service, 
											Toast.LENGTH_LONG).show();
							    }
							}
						}
		    			break;

	        		// Plain download without autoplay, for downloadable items that are not live
	        		// streams.
	        		case 12:
	        			// Download track
	        			if(playlist != null) {
	        				AudioItem trackItem = 
	        						playlist.getItem(trackNumber);
	        				if(trackItem != null && 
	        					trackItem.isDownloadable() && 
	        					!trackItem.type.isLiveStream()) {
				    			if(audioCacheService == null) {
				    				intent = new Intent(
							        	    "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", 
							        	    null, 
							        	    getApplicationContext(), 
							        	    AudioCacheService.class);
				    				intent.putExtra(
				    						"com.mivorio.dev396765.app385832.extra.FROM_URI", 
				    						trackItem.uri);
				    				intent.putExtra(
				    						"com.mivorio.dev396765.app385832.extra.AUTOPLAY", 
				    						false);
			        	    	    startService(intent);
				    			}
				    			else {
				    				audioCacheService.downloadFile(trackItem.uri);
				    			}
	        				}
	        			}
		    			break;

	        		case 13:
	        			// Cancel download
	        			if(playlist != null && audioCacheService != null) {
	        				AudioItem trackItem = playlist.getItem(trackNumber);
	        				if(trackItem != null) {
	        					audioCacheService.cancelDownload(trackItem.uri);
	        				}
	        			}
	        			break;

		        	// Both play groups do the same thing as a row click.
		        	case 14:
		        	case 15:
                    	// 'Play' menu item was selected
	                   	playTrack(trackNumber);
     	    			getEventName();
	    	    		getActivityTitleForAnalytics();
	    		    	Analytics.trackEvent("Radio", "Play", "Radio71308");
	    	    		break;

        			// Pause and stop act only when the service holds this list and the chosen
        			// track is its current one, so a menu opened on another row does nothing.
        			case 16:
        				// Pause
        				if(audioService != null && playlist != null && 
        						playlist.isSameAs(audioService.getPlaylist()) && 
        						playlist.isCurrentIndex(trackNumber)) {
    	    				audioService.playerType = 3;
    	    				audioService.setAutoStart(false);
    	    	    	    Intent pauseIntent = new Intent(audioService.getPauseAction(), 
    	    	    	    		null, this, 
    	    	    	    		audioService.getClass());
    	    	    		startService(pauseIntent);
        				}
		    			break;

        			case 17:
        				// Stop
        				if(audioService != null && playlist != null && 
        						playlist.isSameAs(audioService.getPlaylist()) && 
        						playlist.isCurrentIndex(trackNumber)) {
    	    				audioService.playerType = 3;
    	    				audioService.setAutoStart(false);
    	    	    	    Intent stopIntent = new Intent(audioService.getStopAction(), 
    	    	    	    		null, this, 
    	    	    	    		audioService.getClass());
    	    	    		startService(stopIntent);
        				}
		    			break;

        			// For the current track playback stops before the saved progress is set to 0;
        			// for other tracks only the progress is reset. Both need the cache service,
        			// and the rows are redrawn only when something changed.
        			case 18:
        				// Remove progress, stopping the track first if it is current
        				if(audioService != null && playlist != null) {
        					boolean progressRemoved = false;
        					if(playlist.isSameAs(audioService.getPlaylist()) && 
        							playlist.isCurrentIndex(trackNumber)) {
	    	    				audioService.playerType = 3;
        	    				audioService.setAutoStart(false);
	        					audioService.stopPlayback();
	        		    		if(audioCacheService != null) {
            						audioCacheService.setProgress(
	        							playlist.getUri(trackNumber), 0);
	        		    		}
	        		    		progressRemoved = true;
        					}
        					else if(audioCacheService != null) {
        						audioCacheService.setProgress(
        								playlist.getUri(trackNumber), 0);
        						progressRemoved = true;
        					}
	        		    		
	    	    			// Update the list
        					if(progressRemoved) {
		        	    	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    	        	    	if(adapter != null) {
	    	        	    		adapter.notifyDataSetChanged();
	    	        	    	}
        					}
        				}
		    			break;

	        		// Deletes the cached file through the bound cache service, or through a DELETE
	        		// intent when it is not bound.
	        		case 19:
	        			// Delete downloaded track
	        			if(playlist != null) {
	        	    		AudioItem trackItem = playlist.getItem(trackNumber);
	        	    		if(trackItem != null) {
					    		if(audioCacheService == null) {
			        				intent = new Intent(
			    	        	    		"com.mivorio.dev396765.app385832.AudioCache.action.DELETE", 
			    	        	    		null, 
			    	        	    		getApplicationContext(), 
			    	        	    		AudioCacheService.class);
		        	    			intent.putExtra(
		        	    					"com.mivorio.dev396765.app385832.extra.FROM_URI", 
		        	    					trackItem.uri);
			        	    		startService(intent);
			        	    	}
			        			else {
					    			audioCacheService.deleteFile(trackItem.uri);
				    			}
	        	    		}
	        			}
	        			break;

        			default:
                		returnValue = super.onContextItemSelected(item);
        		}
    			break;
    	}
	        
    	return returnValue;
    }

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
	 * allowed, the pending sound request resumes with its storage check. Otherwise the request is
	 * dropped, and the result still goes to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					// If pending set ringtone/notification/alarm 
					// behavior, do that.
					if(pendingRequestType != -1 && 
						pendingTrackIndex != -1) {
						requestSetAsSound(pendingRequestType, pendingTrackIndex);
					}
				}
				else {
					// Cancel set ringtone/notification/alarm behavior
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types used by requestSetAsSound. An empty grant array, as
	 * on a cancelled prompt, or a refusal does nothing. The pending request is cleared after every
	 * result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if(grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if(grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Clear pending request type
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the pending request and checks storage write permission. If it is missing, a
	 * rationale dialog or a direct permission prompt follows, using the request type as request
	 * code, and onRequestPermissionsResult continues. If it is granted, the sound is set right
	 * away, mapping 1, 2 and 3 to ringtone, notification and alarm, and the pending fields are
	 * cleared.
	 */
	private void requestSetAsSound(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

    	if(ContextCompat.checkSelfPermission(this, 
        		android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        				PackageManager.PERMISSION_GRANTED) {	
		    if(ActivityCompat.
		    		shouldShowRequestPermissionRationale(
		    				this, 
		    				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; the 
				// permission is requested again if the user agrees.
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						rationale, 
						new DialogInterface.OnClickListener() {
	            
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	  	          switch(which){
		  	            case DialogInterface.BUTTON_POSITIVE:
				    		// The stored pendingRequestType, not the argument, is sent as the
				    		// request code, so it must still hold the type when the user taps OK.
				    		ActivityCompat.requestPermissions(
				    				Radio71308.this,
				    				new String [] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		 	            			pendingRequestType);
	    				  break;

	    			  case DialogInterface.BUTTON_NEGATIVE:
	    					pendingRequestType = -1;
	    					pendingTrackIndex = -1;
		      			  break;
				          
	    			  default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
	    		  	}
	    		  }
	    		},
	    		new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
	    			}
	    		}
			  );
			} else {
		        // No explanation needed, we can request the permission.
		    	ActivityCompat.requestPermissions(
		    			this,
		    			new String [] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    	requestType);
			}
        }
        else {
        	switch(requestType) {
				case 1:
			       	setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
   		        	break;
   		        	
				case 2:
			       	setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
   		        	break;
   		        	
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
		        	break;
        	}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
        }
	}

	/**
	 * For example, title "T", album "A", artist "B" and year "Y" give "T (A, B, Y)"; title and
	 * year alone give "T (Y)". A web address is appended after a space. Without a title, the uri
	 * alone is used. A non-empty result is passed through the listening_to string; with neither
	 * title nor uri the result is empty.
	 */
	private String formatNowPlayingText(AudioItem trackItem) {
   		String nowPlaying = "";
   		
   		if(trackItem != null) {
	   		if(trackItem.title != null && trackItem.title.length() > 0) {
	   			nowPlaying = trackItem.title;
	   			String album = trackItem.album;
	   			String artist = trackItem.artist;
	   			String year = trackItem.year;
	   			boolean hasAlbum = 
	   					album != null && album.length() > 0;
	   			boolean hasArtist = 
	   					artist != null && artist.length() > 0;
	   			boolean hasYear = 
	   					year != null && year.length() > 0;
	   			if(hasAlbum || hasArtist || hasYear) {
		   			nowPlaying += " (";
	   				if(hasAlbum) {
	   	   				nowPlaying += album;
		   				if(hasArtist) {
			   				nowPlaying += ", " + artist;
		   				}
		   				if(hasYear) {
		   	   				nowPlaying += ", " + year;
		   				}
	   				}
	   				else if(hasArtist) {
		   				nowPlaying += artist;
		   				if(hasYear) {
		   	   				nowPlaying += ", " + year;
		   				}
	   				}
	   				else if(hasYear) {
	   	   				nowPlaying += year;
	   				}
	   	   			nowPlaying += ")";
	   			}
	   			
	   			if(trackItem.isRemote()) {
	   				if(nowPlaying.length() > 0) {
	   					nowPlaying += " ";
	   				}
		   			nowPlaying += trackItem.uri;
	   			}
	   		}
	   		else if(trackItem.uri != null && trackItem.uri.length() > 0) {
	   			nowPlaying = trackItem.uri;
	   		}
   		}
   		
    	return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
	
	/**
	 * True only when external storage is mounted read-write.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button constant, while
	 * back or outside taps go to cancelListener.
	 */
	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(rationale)
        	.setPositiveButton(android.R.string.ok, okListener)
        	.setNegativeButton(android.R.string.cancel, okListener)
        	.setOnCancelListener(cancelListener)
        	.create()
        	.show();
	}

	/**
	 * Off the UI thread, walks the list and brings each cached track's status in line with the
	 * files on disk and with the service's playback. It returns true when any status changed, so
	 * onPostExecute redraws the rows. The activity field must be set before execute, because
	 * doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio71308 activity;
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean foundStatusDifference = false;
			
			if(playlist != null && activity.audioCacheService != null) {
				// When storage is not readable every cached file counts as deleted, and queued
				// downloads start only while connected.
				boolean mediaRequested = NetworkState.isStorageReadable();
				boolean mediaQueued = NetworkState.isConnected();
				if(activity.audioService != null) {
	    		    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	    		    // When the service is playing another list, its current item is replaced by an
	    		    // empty item, so no track here counts as current.
	    		    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
	    			int itemCount = activity.playlist.size();
	    			for(int i = 0; i < itemCount && !this.isCancelled(); i++) {
	    				AudioItem currentTrack = activity.playlist.getItem(i);
	    				if(currentTrack != null) {
	    					String trackPath = currentTrack.uri;
		    				boolean isCurrentTrack = currentTrack.isSameAs(currentItem);
	    					if(activity.audioCacheService.isDownloaded(trackPath)) {
	    						CacheItem cacheItem = 
	    								activity.audioCacheService.getCacheItem(trackPath);
	    						// Permanently downloaded items whose file is gone lose the flag;
	    						// temporary DOWNLOADED items are reset to NONE if the file is
	    						// gone, or promoted to downloaded if it is still there.
	    						if(cacheItem.downloaded) {
	    							boolean fileWasDeleted = !mediaRequested ||
	    									!activity.isCachedFilePresent(cacheItem.fileName);
		    						if(fileWasDeleted) {
		    							// Mark as no longer downloaded
		    							activity.audioCacheService.setDownloaded(
		    									trackPath, false);
		    							foundStatusDifference = true;
		    						}
	    						}
	    						else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    							// If it's a non-permanent item, check the file
	    							boolean fileWasDeleted = !mediaRequested ||
	    									!activity.isCachedFilePresent(cacheItem.fileName);
		    						if(fileWasDeleted) {
		    							activity.audioCacheService.setStatus(
		    									trackPath, CacheItem.CacheState.NONE);
		    						}
		    						else {
			    						activity.audioCacheService.setDownloaded(
			    								trackPath, true);
		    						}
		    						foundStatusDifference = true;
	    						}
	    						// The state read before the updates above decides here. QUEUED
	    						// tracks are downloaded, and PLAYING or STREAMING tracks that are
	    						// not the service's current one become STOPPED.
	    						CacheItem.CacheState cacheStatus = cacheItem.state;
		    					if(mediaQueued && cacheStatus == CacheItem.CacheState.QUEUED) {
		    						if(currentTrack.isDownloadable() && 
		    								!currentTrack.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(currentTrack.uri);
									}
		    					}
		    				    else if((cacheStatus == CacheItem.CacheState.PLAYING || 
		    				    		cacheStatus == CacheItem.CacheState.STREAMING) &&
		    				    		(!isCurrent || !isCurrentTrack)) {
		    				    	// If the track is not current, it is 
		    				    	// not playing or streaming.
		    				    	activity.audioCacheService.setStatus(
		    				    			trackPath, 
		    				    			CacheItem.CacheState.STOPPED);
		    						foundStatusDifference = true;
		    				    }
	    				    }

	    					// The current track's status follows the service: STREAMING or PLAYING
	    					// while playing, PAUSED while paused. In any other state the loop
	    					// moves on without counting a change.
	    					if(isCurrent && isCurrentTrack) {
	    						if(activity.audioService.isPlaying()) {
	        		    			if(activity.audioService.isStreaming()) {
	        		    				activity.audioCacheService.setStatus(
	        		    						trackPath, 
	        		    						CacheItem.CacheState.STREAMING);
									}
	        		    			else {
	        		    				activity.audioCacheService.setStatus(
	        		    						trackPath, 
	        		    						CacheItem.CacheState.PLAYING);
									}
								}
	        		    		else if(activity.audioService.isPaused()) {
	    	        		    	activity.audioCacheService.setStatus(
	    	        		    			trackPath, 
	    	        		    			CacheItem.CacheState.PAUSED);
	    	        		    }
							    else {
							    	continue;
							    }
	    						foundStatusDifference = true;
	    					}
	    				}
	    			}
				}
				else {
	    			// Without a bound player only the file checks run; tracks whose status already
	    			// matches the disk are skipped without counting a change.
	    			int itemCount = activity.playlist.size();
	    			for(int i = 0; i < itemCount && !this.isCancelled(); i++) {
	    				AudioItem currentTrack = activity.playlist.getItem(i);
	    				if(currentTrack != null) {
	    					String trackPath = currentTrack.uri;
	    					if(activity.audioCacheService.isDownloaded(trackPath)) {
	    						CacheItem cacheItem = 
	    								activity.audioCacheService.getCacheItem(trackPath);
	    						if(cacheItem.downloaded) {
	    							boolean fileWasDeleted = !mediaRequested ||
	    									!activity.isCachedFilePresent(cacheItem.fileName);
		    						if(fileWasDeleted) {
		    							// Mark as no longer downloaded
		    							activity.audioCacheService.setDownloaded(
		    									trackPath, false);
		    						}
		    						else {
		    							// Nothing to do
		    							continue;
		    						}
	    						}
	    						else {
		    						if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    							// If it's a non-permanent item, check the file
		    							boolean fileWasDeleted = !mediaRequested ||
		    									!activity.isCachedFilePresent(cacheItem.fileName);
			    						if(fileWasDeleted) {
			    							activity.audioCacheService.setStatus(
			    									trackPath, CacheItem.CacheState.NONE);
			    						}
			    						else {
						    				activity.audioCacheService.setDownloaded(
						    						trackPath, true);
			    						}
		    						}
		    						else {
		    							// Nothing to do
		    							continue;
		    						}
	    						}
	    						foundStatusDifference = true;
	    	    			}
	    				}
	    			}
				}
			}
			else if(activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return foundStatusDifference;
		}
		
	    /**
	     * Redraws the list only when the task finished uncancelled with a change and the list view
	     * still exists.
	     */
	    @Override
	    protected void onPostExecute(Boolean result) {
			if(!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    	}
	    }
	}

}
