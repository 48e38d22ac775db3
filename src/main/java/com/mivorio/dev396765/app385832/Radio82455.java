/*
 * An Android activity that lists a radio playlist in a RecyclerView and controls playback through
 * a bound AudioService, sending it play, pause, stop, next and previous actions as service intents
 * and updating the title, time and buttons from local broadcasts. onCreate builds the playlist in
 * one of two ways: from string-array resources, or by asking Radio82455_PlaylistManager to load or
 * expand a saved JSON playlist, whose result arrives through PlaylistManagerReceiver and replaces
 * the shared playlist field. onStart binds the service and registers the broadcast receivers, and
 * onStop unbinds and unregisters them, so service-driven UI updates happen only between those
 * calls. Track-info dialogs, ringtone requests with their permission round trips, and cache-state
 * syncing all work from the same playlist and service references.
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
 * Implements the click, track-click and context-menu listener interfaces so the activity can pass
 * itself to the control buttons and to TrackListAdapter in setupPlaylistAdapter.
 */
public class Radio82455 extends MivorioActivity implements
	View.OnClickListener,
	TrackListAdapter.TrackClickListener,
	TrackListAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes the current instance and a fixed key on each call.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and the share actions
	 * use it to look up the app name when they have no track text.
	 */
	int themeId = -1;
	
	/**
	 * The pair holds the ringtone request kind (1 ringtone, 2 notification, 3 alarm, matching the
	 * context-menu group ids) and the playlist index across the asynchronous dialog,
	 * settings-screen and permission round trips; -1 means nothing is pending, and the dialog,
	 * settings and permission callbacks reset both when they finish.
	 */
	private int pendingPermRequest = -1;
	private int pendingItemIndex = -1;
	
	private int toolbarColor;
	
	/**
	 * Reloaded from PodcastPreferences at every onStart.
	 */
	private PlayerType audioPreference = PlayerType.STREAM;
	
	/**
	 * A single toast is reused by showToast, so a new message replaces the text of the same toast
	 * instead of queuing another one.
	 */
	private Toast infoToast = null;
	
	/**
	 * Both colors start at the same ARGB value until applyToolbarTheme replaces them from the
	 * toolbar theme or a swatch color.
	 */
	private int currentColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;
	
	/**
	 * bindingPending is set as soon as bindService is called and serviceBound once
	 * onServiceConnected arrives; onStart checks both so it does not bind twice, and onStop
	 * unbinds if either is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	
	/**
	 * These flags gate both the context-menu entries added in onCreateTrackContextMenu and the
	 * matching handlers in onContextItemSelected, so an entry and its action are switched
	 * together.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
	 * false, the item is removed from the menu.
	 */
	private boolean shareInActionBar = true;
	
	/**
	 * Toggled on each tick of titleBlinker to decide whether the time view is shown or hidden
	 * next.
	 */
	private boolean titleVisible = false;
	
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
	
	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh start and is -1
	 * otherwise; whichever of onServiceConnected or setupPlaylistAdapter runs with both a playlist
	 * and a service consumes it and resets it to -1. autoPlayPending asks for track 0 instead.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private TrackInfoTask cacheStatusTask;
	
	private AudioService audioService;
	/**
	 * On connect, this takes the service from the binder, syncs the controls, and reconciles
	 * playlists: a service with no or an empty playlist is given this activity's playlist, a
	 * service holding the same playlist supplies its instance to the activity and adapter, and any
	 * other playlist in the service is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// syncPlaybackUi runs before the reconciliation below; it does nothing unless the
			// service is already playing this activity's playlist.
			syncPlaybackUi();
			
			if (audioService != null) {
				// After a rebind while the service is paused on this playlist, the blinker is
				// restarted so the time keeps flashing as it did before the activity stopped.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			
			// Check to see if the current playlist is in the service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like a missing one, so the activity's list
				// is handed over without autostart.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Hand the current playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// The service's playlist and the current playlist are the same
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending specific track wins over the generic request for track 0, and both
				// requests are cleared once used so a later rebind does not replay them.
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
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect, the cache service is pointed at its working file and asked to merge in
			// and remove this activity's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio82455_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The status task reference is dropped together with the binding.
			cacheStatusTask = null;
		}
	};
	
	private String statusText;
	
	/**
	 * Each tick flips currentTimeView between visible and invisible; the Paused state starts it,
	 * and every place that stops it also forces the view visible so the time cannot stay hidden.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {	
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	
	/**
	 * Polls the service position and reschedules itself every 1000 ms only while the service
	 * reports playing, so the loop ends on its own after pause or stop. A position of -1 is shown
	 * as 0:00; posting on the seek bar or the time view just uses that view's message queue.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}		
					if (audioService.isPlaying()) {
						// Update every second while playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						setCurrentTime("0:00");
					}		
					if (audioService.isPlaying()) {
						// Update every second while playing
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which clears it.
	 */
	private boolean retainingConfig;

	/**
	 * The trackInfo fields are filled by setTrackInfo and saved in onSaveInstanceState, so the
	 * track-info dialog can be rebuilt after recreation; onPrepareDialog hides any section whose
	 * string is null or empty.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	boolean showingTrackInfo;
	
	/**
	 * needRefresh decides in onCreateOptionsMenu whether the refresh item is kept;
	 * progressWhenReady remembers a request for refresh progress made before that menu item
	 * existed, and the request is replayed when the menu is created.
	 */
	private boolean playlistExpandable;
    private boolean progressWhenReady;
	private boolean needRefresh;
	private MenuItem refreshMenuItem;

	/**
	 * Shared with the list adapter and, after reconciliation, possibly with the service, so
	 * changes to its index or modes can show up in both.
	 */
	private Playlist playlist;
	
	/**
	 * trackInfoTask is the running info fetch, cancelled from the progress dialog or in onDestroy.
	 * lastBadHtml is compared by isNewTrackInfo. pendingTrack is the item whose info is being
	 * fetched; it is saved as GettingTrackInfo across recreation and cleared when info arrives or
	 * the fetch is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	
	AudioItem pendingTrack;

	/**
	 * Walks the playlist off the UI thread and corrects each cached item's record against the
	 * files on disk and against storage and network availability, then records the live play state
	 * of the service's current item. It returns whether any record changed, so onPostExecute can
	 * redraw the list. owner must be set before execute, because doInBackground dereferences it
	 * immediately.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio82455 owner;
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Both availability checks are read once before the loop, so every item in one
				// pass is judged against the same storage and network state.
				boolean downloadEnabled 	= NetworkState.isStorageReadable();
				boolean streamingEnabled 	= NetworkState.isConnected();
				boolean playingCurrent 		= false;
				AudioItem currentItem 		= null;
				
				if (owner.audioService != null) {
					// Audio service is active

					// Is the current service's playlist same as our current playlist?
					playingCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());

					// When the service plays another playlist, a placeholder item is compared
					// instead of null; playingCurrent being false also keeps the live-state block
					// below from running for any item.
					if (playingCurrent) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
										
					int count = owner.playlist.size();
					// The loop checks isCancelled on every item, so the cancel in onStop ends a
					// pass early and leaves the remaining items untouched.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri 	= item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							
							// Does the item still exist in the cache?
							if (owner.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								
								// A downloaded item stays marked only while storage is readable
								// and its file exists; otherwise it is demoted and the list is
								// flagged for redraw.
								if (cacheItem.downloaded) {
				        			// Downloaded file
				        			if (! (downloadEnabled && owner.cacheFileExists(cacheItem.fileName))) {
				        				// Download not enabled or file missing
				        				owner.audioCacheService.setDownloaded(uri, false);
				        				changed = true;
				        			}
				        			
				        		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				        			// Cache file
				        			if (downloadEnabled && owner.cacheFileExists(cacheItem.fileName)) {
				        				owner.audioCacheService.setDownloaded(uri, true);		
				        			} else {
				        				owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
				        			}
				        			changed = true;
				        		}

								CacheItem.CacheState state = cacheItem.state;
								
								// A queued item only starts downloading when the network is
								// connected and the item is a downloadable file rather than a live
								// stream.
								if (streamingEnabled && (state == CacheItem.CacheState.QUEUED)) {
				        			// Queued for streaming
				        			if (item.isDownloadable() && (! item.type.isLiveStream())) {
										owner.audioCacheService.downloadFile(item.uri);
				        			}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING record is kept only for the track the
									// service is actually playing; any other item showing either
									// state is moved to STOPPED.
									if (playingCurrent && isCurrent) {
										// State is handled below
									} else {
										// State should be set to stopped
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
					        			changed = true;
									}
				        			
				        		}
							}
							
							// The current item's state follows the service. Playing and streaming
							// gives STREAMING, playing from a file gives PLAYING, paused gives
							// PAUSED, and any other state skips the item through continue without
							// touching changed.
							if (playingCurrent && isCurrent) {
								CacheItem.CacheState newState;
								AudioCacheService cache;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										cache = owner.audioCacheService;										
										newState = CacheItem.CacheState.STREAMING;
									} else {
										cache = owner.audioCacheService;										
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (owner.audioService.isPaused()) {
									cache = owner.audioCacheService;										
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								cache.setStatus(uri, newState);
										
								changed = true;
							}
						}
					}
				} else {
					// Audio service is not active
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							
							// Does the item still exist in the cache?
							if (owner.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								
								if (cacheItem.downloaded) {
				        			// Downloaded file
				        			if (! (downloadEnabled && owner.cacheFileExists(cacheItem.fileName))) {
				        				// Download not enabled or file missing
				        				owner.audioCacheService.setDownloaded(uri, false);
					        			changed = true;
				        			}
				        			
				        		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				        			// Cache file
				        			if (downloadEnabled && owner.cacheFileExists(cacheItem.fileName)) {
				        				owner.audioCacheService.setDownloaded(uri, true);		
				        			} else {
				        				owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
				        			}
				        			changed = true;
				        		}				        		
							}
						}
					}
				}
				
			} else if (owner.playlist != null) {
				AudioCacheService cache = owner.audioCacheService;
			}
			
			return changed;
		}

		@Override
		protected void onCancelled() {
			// Do nothing
		}

		/**
		 * Runs on the UI thread; a cancelled task or an unchanged result leaves the list as it is.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if (result) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
	}
	
	private CacheSyncTask cacheTask;

	/**
	 * OK and Cancel share one click listener and are told apart by the which argument; back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String aMessage,
			DialogInterface.OnClickListener aClickListener,
			DialogInterface.OnCancelListener aCancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(aMessage)
		.setPositiveButton(android.R.string.ok, aClickListener)
		.setNegativeButton(android.R.string.cancel, aClickListener)
		.setOnCancelListener(aCancelListener)
		.create()
		.show();
	}

	/**
	 * Storing the request first lets the later callbacks find it. Without the
	 * write-external-storage permission, the system request is sent (after a rationale dialog if
	 * the system asks for one) with aPermRequest as its code, so onRequestPermissionsResult can
	 * map 1, 2 or 3 back to a sound type. With the permission already held, the sound is set at
	 * once. For example, group 2 on row 5 with permission held calls setRingtoneFor(5,
	 * TYPE_NOTIFICATION) and then clears both pending fields.
	 */
	private void requestCreateFile(int aPermRequest, int aItemIndex) {
		pendingPermRequest = aPermRequest;
		pendingItemIndex = aItemIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Show an explanation; the permission is requested from the dialog
		    	showPermissionDialog(getString(R.string.file_save_permission_request),
		    		new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			switch (which) {
		    			case DialogInterface.BUTTON_POSITIVE:
		    				// Now ask for the permission
		    				ActivityCompat.requestPermissions(Radio82455.this,
		    						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
		    						pendingPermRequest);
		    				break;
		    			case DialogInterface.BUTTON_NEGATIVE:
		    				// Cancel
		    				pendingPermRequest = -1;
		    				pendingItemIndex = -1;
		    				break;
		    			default:
		    				pendingPermRequest = -1;
		    				pendingItemIndex = -1;
		    				break;
		    			}
		    		}		    		
		    	}, new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
		    			pendingPermRequest = -1;
		    			pendingItemIndex = -1;
		    		}
		    	});
		        
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
		                aPermRequest);
		    }
		} else {
			// The cases match context-menu groups 1 to 3; any other value sets nothing but still
			// clears the pending fields.
			switch (aPermRequest) {
			case 1:
				setRingtoneFor(aItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFor(aItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFor(aItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermRequest = -1;
			pendingItemIndex = -1;
		}
		
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult then checks canWriteSettings again and, if it passes, continues with
	 * requestCreateFile using the stored request and index. Cancel and back discard the pending
	 * request.
	 */
	private void requestWriteSettings(int aPermRequest, int aItemIndex) {
		pendingPermRequest = aPermRequest;
		pendingItemIndex = aItemIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Tell the user how to enable
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel
					pendingPermRequest = -1;
					pendingItemIndex = -1;
					break;
				default:
					pendingPermRequest = -1;
					pendingItemIndex = -1;
					break;
				}
			}		    		
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}
		
	/**
	 * Null or empty text is ignored, so callers can pass optional messages straight through.
	 */
	private void showToast(String aTxt) {
		if (aTxt != null) {
			if (aTxt.length() > 0) {
				if (infoToast == null) {
					infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (infoToast != null) {
					infoToast.setText(aTxt);
					infoToast.show();
				}
			}
		}
		
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	/**
	 * True only when a service is connected, a playlist exists, and the service's playlist counts
	 * as the same one; this gates the receiver and the transport buttons.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return 
			(audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Pause is shown only while playing this activity's playlist, and play is shown in every other
	 * case. For example, if the service is playing a different playlist, interactive is false, so
	 * play is visible and pause is gone.
	 */
	private void updateControls(boolean isPlaying) {
		boolean interactive = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (interactive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (interactive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * True for any non-null string that differs from lastBadHtml; null counts as not new.
	 */
	private boolean isNewTrackInfo(String html) {
		boolean result = 
			(html != null) &&
			(! html.equals(lastBadHtml));
		return result;
	}
	
	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the file
	 * is looked up at the path the cache service builds for that name.
	 */
	private boolean cacheFileExists(String aFileName) {
		return (audioCacheService != null) &&
			(aFileName != null) &&
			(aFileName.length() > 0) &&
			new File(audioCacheService.getFilePath(aFileName)).exists();
	}
	
	/**
	 * Clears the task and the pending track at once, so a state save from now on does not restart
	 * the fetch. The dialog swap is posted to the handler so it runs on that thread whatever
	 * thread the listener called from; the scroll offset is reset so the new text opens at the
	 * top.
	 */
	private void showTrackInfo(final AudioItem aItem, final StreamInfo aInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(aItem, aInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.trackEvent("Radio", "Show Track Info",
							isNewTrackInfo(aItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * With real stream info, the song title is appended to the item title after a blank line, and
	 * the status, listener, peak, maximum and bitrate lines are joined into the Shoutcast section.
	 * For example, item "X" with song "Y" becomes X, separator, separator, Y. Empty or missing
	 * info keeps just the item title and an empty Shoutcast section, so that section is hidden.
	 * Artist, album and year are cleared every time, which hides their sections.
	 */
	private void setTrackInfo(AudioItem aItem, StreamInfo aInfo) {
		String shoutcast;
		if (aInfo != null && aInfo != StreamInfo.empty()) {
			String property = System.getProperty("line.separator");
			trackInfoTitle = aInfo.getSongTitle().length() > 0 ?
					aItem.title + property + property + aInfo.getSongTitle() : aItem.title;
			shoutcast = getString(aInfo.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline)
					+ property
					+ getString(R.string.metadata_current_listeners, aInfo.currentListeners, aInfo.uniqueListeners)
					+ property
					+ getString(R.string.metadata_peak_listeners, aInfo.peakListeners)
					+ property
					+ getString(R.string.metadata_max_listeners, aInfo.maxListeners)
					+ property
					+ getString(R.string.metadata_bitrate, aInfo.bitrate);
		} else {
			trackInfoTitle = aItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = aItem.description;
	}

	/**
	 * -1 means derive the color from the toolbar theme's primary color; if the theme attribute is
	 * missing, currentColor keeps its previous value. The chosen color tints the play, pause and
	 * stop icons with SRC_IN and colors the title and time text.
	 */
	private void applyToolbarTheme(int aColor) {
		// Decide on a color to use
		if (aColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				aColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				currentColor = aColor;
			}
		} else {
			currentColor = aColor;
		}
		
		// Adjust color for buttons
    	toolbarTint = currentColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), currentColor);
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(currentColor);
		}
		
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(currentColor);
		}
		
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, index valid with a non-null item,
	 * item not a live stream, and for ringtones a telephony-capable device. Each failure shows a
	 * long toast; if all pass, SetRingtoneService is started with the item, the playlist folder
	 * and the type.
	 */
	private void setRingtoneFor(int aItemIndex, int aType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(aItemIndex)) {
					item = playlist.getItem(aItemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(aType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						if (! hasTelephony() && (aType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", aType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(aType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String ringtoneTypeName(int aType) {
		int resId;
		switch (aType) {
		case RingtoneManager.TYPE_ALARM: 
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION: 
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE: 
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + aType);
		}
		return getString(resId);
	}
	
	/**
	 * Lower-cases the prefix, so the result is "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Wires the inflated controls and the list, restores saved dialog and refresh state, reads the
	 * autoplay request, then picks the playlist source. If the manager is already expanding, this
	 * waits for it; an expandable list is loaded through the manager; otherwise a static list is
	 * built from resources right away. The toolbar theme is applied last, after the controls
	 * exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Used to build the playlist name; expandPlaylist builds the same name from its own copy
		// of this value.
		float playlistVersion = 88;

		setToolbarTitle(R.string.Radio82455_activity_title);
		
		// The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id
		// instead of replacing it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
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
    	
        // True when track info was showing or being fetched
        boolean wantsTrackInfo;
	        
        // wantsTrackInfo becomes true if the info dialog was showing or a fetch was in progress,
        // and that choice changes the playlist load age below.
        if (savedInstanceState != null) {
        	wantsTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = wantsTrackInfo;
        	
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrack != null) {
        		wantsTrackInfo = true;
        	}
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// A saved status text is written back into the title view at once, so the title
        	// survives rotation before the service reconnects.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}

        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        	
        } else {
        	wantsTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
        	// Read only when there is no saved state, so recreating the activity does not start
        	// the track again.
        	this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // While the manager is already expanding, a fresh start only works out whether a refresh
        // item is needed and shows progress; the expansion result arrives through
        // PlaylistManagerReceiver.
        boolean playlistBusy = Radio82455_PlaylistManager.isExpanding(this);
        if (playlistBusy) {
            if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Radio82455_track_types, R.array.Radio82455_track_files);
            	needRefresh = playlistExpandable;
            }    	
            
            if (Radio82455_PlaylistManager.isExpanding(this)) {
            	showRefreshProgress();
            }
            
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio82455_track_types, R.array.Radio82455_track_files);
            if (playlistExpandable) {
            	// Expand playlist
            	needRefresh = true;

        		// The age sent as MAX_AGE_MILLISECS is 24*60*60*1000 = 86,400,000 ms normally, and
        		// 0 when track info was showing or being fetched.
        		long maxAgeMs = 0;
        		if (! (showingTrackInfo || wantsTrackInfo)) {
        			maxAgeMs = 24*60*60*1000;
        		}
            	loadPlaylist(maxAgeMs);
            	
            } else {
                // Using static list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                
                builder.name = "Radio82455/radio_playlist_" + ((int) playlistVersion);
                builder = builder
                .fromResources(this,
                    R.array.Radio82455_track_files,
                    R.array.Radio82455_track_titles,
                    R.array.Radio82455_track_descriptions,
                    R.array.Radio82455_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                setupPlaylistAdapter();
            }        	
        }
    	
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

        // Remember the display rotation
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	// The rotation is recorded only when the default display is available.
    	Display dpy = wm.getDefaultDisplay();
    	if (dpy != null) {
    		displayRotation = dpy.getRotation();
    	}

		applyToolbarTheme(-1);
		
	}
		
	/**
	 * Builds "title (artist, album, year)" from whichever tags are non-empty and appends the URI
	 * for remote items. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". With no title the URI alone is used. An empty result returns an empty string instead
	 * of the listening_to wrapper, so callers can fall back to the app name.
	 */
	private String buildNowPlayingText(AudioItem aItem) {
		String result = "";
		
		if (aItem != null) {
			String title = aItem.title;
			
			if ((title != null) && (title.length() > 0)) {
				String artist = aItem.artist;
				String album = aItem.album;
				String year = aItem.year;

				boolean includeArtist = (artist != null) && (artist.length() > 0);
				boolean includeAlbum = (album != null) && (album.length() > 0);
				boolean includeYear = (year != null) && (year.length() > 0);
				
				if (includeArtist || includeAlbum || includeYear) {
					String formattedTag = title + " (";
					
					if (includeArtist) {
						formattedTag += artist;
						if (includeAlbum) {
							formattedTag += ", " + album;
						}
						if (includeYear) {
							formattedTag += ", " + year;
						}
					} else if (includeAlbum) {
						formattedTag += album;
						if (includeYear) {
							formattedTag += ", " + year;
						}
					} else if (includeYear) {
						formattedTag += year;
					}

					formattedTag += ")";
					title = formattedTag;
				}
				
				if (aItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += aItem.uri;
				}
				result = title;
				
			} else {
				String uri = aItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					result = aItem.uri;
				}				
			}
		}
		return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio82455_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);		
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Only the share item is changed here; the refresh item is handled next.
		if (shareInActionBar) {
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
		
        // Initialize refresh menu item on custom menu if necessary
        if (needRefresh) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
            	showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
			    
		// Passes the inflater and menu on to the superclass variant, which produces the final
		// return value.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Dialog ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO 			= 2;
	static final int DIALOG_GETTING_TRACK_INFO 	= 3;

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset; closing it by OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog cancels the running fetch and removes the
	 * dialog, so a late result has no task to report through.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
	    default:
	        return super.onCreateDialog(id);
	        
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;
			
	        dlg.setMessage(getString(R.string.getting_track_info));
	        dlg.setIndeterminate(true);
	        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
	  					removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
	    	});
			
			return dialog;
    	}

	}	
	
	
    private View trackInfoView;
	
	/**
	 * Called each time a managed dialog is shown. For the info dialog it fills each section and
	 * hides the empty ones; for the progress dialog it starts the fetch that later replaces it
	 * with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		TextView txtView;
		View headingView;
		View lineView;
		ScrollView scrollView;
		
		switch (id) {
	    default:
	        return;
	        
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && (trackInfoView != null)) {
				txtView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (txtView != null) {
					// An empty title falls back to the no-title string rather than hiding the
					// title line.
					txtView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? 									
							trackInfoTitle : 
								getString(R.string.track_has_no_title));
				}
				
				// Artist
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (txtView != null) {
						txtView.setText(trackInfoArtist);
						txtView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}				
				}
				
				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (txtView != null) {
						txtView.setText(trackInfoAlbum);
						txtView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}				
				}
				
				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (txtView != null) {
						txtView.setText(trackInfoYear);
						txtView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}				
				}
				
				// Shoutcast status
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (txtView != null) {
						txtView.setText(trackInfoShoutcast);
						txtView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}				
				}
				
				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}					
					if (txtView != null) {
						txtView.setText(trackInfoDescription);
						txtView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the dialog has laid out its text;
						// scrolling before layout would have no content height to move through.
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView fScrollView = scrollView;
							fScrollView.post(new Runnable() {
								@Override
								public void run() {
									fScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}					
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}				
				}
			}
	        break;
	        
		// Chooses the fetcher. A live stream with a new URI gets ShoutcastInfoTask, and a repeated
		// bad one gets empty info at once. An asset gets AssetInfoTask on its opened file
		// descriptor, and anything else gets StreamInfoTask on the URI. Each result comes back
		// through showTrackInfo.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// Live stream: read Shoutcast metadata
					if (isNewTrackInfo(track.uri)) {
						pendingTrack = track;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(track, info);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { track.uri });
						return;
					}
					showTrackInfo(track, StreamInfo.empty());
					return;
				}
				pendingTrack = track;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamInfo info) {
						showTrackInfo(track, info);
					}
				};
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist folder when one is set. For example,
						// folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty
						// folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { track.uri });
				return;
			}
			// With no pending track there is nothing to fetch, so the progress dialog is removed
			// again and the case is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
	        break;
	        
		}
	}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu items that set handled consume the event; the rest, including the shuffle entries, also
	 * go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		
		int id = aItem.getItemId();
		
		boolean handled = false;
		
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.share:
			
			String text = "";		
			String trackName;
			
			// Share text comes first from the service's now-playing text plus the URI of a remote
			// current item, then from the playlist's current item, and finally from the app name
			// if both give nothing.
			if (audioService != null && audioService.hasTrack()) {
				trackName = audioService.getNowPlayingText();

				// The no_track placeholder is treated as no title, so it is never shared as a song
				// name.
				if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackName);
				}

				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (item.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				
				text = buildNowPlayingText(item);
			}
			
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
			}
				
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			
			startActivity(intent);
			handled = true;
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
			
		case R.id.stop:
			if (audioService != null) {
				Intent aIntent = 
						new Intent(
								audioService.getStopAction(), 
								null, 
								this, 
								audioService.getClass());

				startService(aIntent);
			}
			handled = true;
			break;
		// The scroll position is saved before the playlist is replaced, so restoreScroll can put
		// the list back where it was after expansion.
		case R.id.refresh:
			// Replace the playlist with one that is expandable
            saveScrollState();
            expandPlaylist();
            
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio82455");
            Analytics.trackEvent("Radio", "Refresh", null);
			
			handled = true;
			break;

		}
		
		return handled || super.onOptionsItemSelected(aItem);
	}
	
	/**
	 * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE; this file is
	 * separate from the activity-private preferences used for the scroll state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
	}	

	private boolean canWriteSettings() {
    	boolean result;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		result = Settings.System.canWrite(this);
    	} else {
    		// Below API level 23 there is no per-app write-settings permission to check.
    		result = true;	// Always true for API Levels < 23
    	}
    	return result;
    }
    
    private boolean hasTelephony() {
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  
    	// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
    	// reports none.
    	return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
	
	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		boolean isExternalMounted = 
			Environment.MEDIA_MOUNTED.equals(storageState);
		return isExternalMounted;
	}
	
	/**
	 * The saved preference wins, then the activity's playlist, then the service's mode, then
	 * SEQUENTIAL. A saved name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}
	
	/**
	 * The result arrives by broadcast: PLAYLIST_LOADED adopts the loaded list, and
	 * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long aMaxAge) {
		Intent aIntent = new Intent( 
				"com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Radio82455_PlaylistManager.class);
		
		aIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio82455_playlist.json");
		aIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAge);
		
		startService(aIntent);
	}
	
	/**
	 * Hands the manager a playlist with the same name and modes as the static one, but built
	 * without fromResources, together with the resource ids of the track arrays, and asks it to
	 * save after expanding. Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.action.EXPAND", 
				null,
				getApplicationContext(), 
				Radio82455_PlaylistManager.class);
		
		float playlistVersion = 88;

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio82455/radio_playlist_" + ((int) playlistVersion);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist list = builder.build();
        
        Radio82455_PlaylistManager.setCurrentPlaylist(list);
		
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio82455_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio82455_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio82455_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio82455_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio82455_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        showRefreshProgress();
	}
	
    /**
     * Reads the index written by saveScrollState; with nothing saved, the list goes to position 0.
     */
    private void restoreScroll() {
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
    		}
    	}
    }

    /**
     * If the refresh action view does not exist yet, the request is kept in progressWhenReady and
     * carried out by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
    	boolean doLater;
    	
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		doLater = false;
    	} else {
    		doLater = true;
    	}
    	
    	progressWhenReady = doLater;
    }

    private void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	
    	progressWhenReady = false;
    }

	/**
	 * The playlist is passed through the manager's static setter rather than in the intent, so it
	 * must be set before the service handles SAVE.
	 */
	private void savePlaylist() {
	
		Intent aIntent = new Intent( 
				"com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.action.SAVE",
				null, 
				this, 
				Radio82455_PlaylistManager.class);
		
		aIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio82455_playlist.json");

		Radio82455_PlaylistManager.setCurrentPlaylist(playlist);
		startService(aIntent);		
	}
	
	/**
	 * Does nothing unless the service is playing this playlist. The title is written only while
	 * trackTitleView is not yet looked up, which is why playTrack clears that field first.
	 * Removing pending updater callbacks before posting keeps a second once-per-second loop from
	 * starting.
	 */
	private void syncPlaybackUi() {
		// Sync up with current audio service status
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setCurrentTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null)) {
					// Update every second while playing
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updateControls(audioService.isPlaying());
		}

	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Request code 50 is the return from the write-settings screen opened in requestWriteSettings;
	 * with the permission granted, the stored ringtone request continues into the
	 * storage-permission step, and otherwise it is dropped.
	 */
	@Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
    	switch (aRequestCode) {
    	case 50:	// Returned from the write settings screen
    		if (canWriteSettings()) {
            	if ((pendingPermRequest != -1) && (pendingItemIndex != -1)) {
            		requestCreateFile(pendingPermRequest, pendingItemIndex);
            	}
    		} else {
        		pendingPermRequest = -1;
        		pendingItemIndex = -1;
    		}
    		break;
    	}
    	super.onActivityResult(aRequestCode, aResultCode, aIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * Handle UI click events
	 */
	@Override
	public void onClick(View aView) {
		if (aView != null) {
			int playpos;
			Intent intent;

			int id = aView.getId();
			
			switch (id) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					intent = new Intent(
							audioService.getPlayAction(), 
							null,
							this, 
							audioService.getClass());

				    // With no playlist, index 0 is requested.
				    playpos = playlist != null ? playlist.getCurrentIndex() : 0;
				    
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playpos);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					
					startService(intent);
					
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio82455");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this, 
							audioService.getClass());

					startService(intent);
					
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(
							audioService.getStopAction(), 
							null, 
							this, 
							audioService.getClass());

					startService(intent);
					
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(
							audioService.getPreviousAction(), 
							null, 
							this,
							audioService.getClass());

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
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(
							audioService.getNextAction(), 
							null,
							this, 
							audioService.getClass());
					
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
				
				break;
				
			// Indicator clicks ...
				
			case R.id.indicator_shuffle:
				// Clicking the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows
				// the new state in a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
				
			case R.id.indicator_repeat:
				// Each click moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, ALL_TRACKS back to OFF.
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
				break;

			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		audioPreference = PodcastPreferences.getPlayerType(this);
	
		// BIND_AUTO_CREATE creates the service if needed, and the intent's action and player-type
		// extra reach its onBind. The connection callback later replaces bindingPending with
		// serviceBound.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent aIntent = new Intent( 
					"com.mivorio.dev396765.app385832.audio.action.START", 
					null, 
					this, 
					AudioService.class);
			
			aIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			
			bindService(aIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if its field is null, and onStop clears the fields, so
		// a start after a stop registers fresh receivers without doubling them.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");	// Play/pause/stop completed
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");	// Position within current song
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");		// New song started
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.PLAYLIST_SAVED");		
			filter.addAction("com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");		
			filter.addAction("com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.ERROR");		
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Brings the controls in line with the service right away if it was already connected.
		syncPlaybackUi();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * When coming back from stopped, an expandable playlist is refreshed according to the
	 * manager's stored status: EXPANDED expands again, and SAVED reloads with an age of 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio82455_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L*60*60*1000);	// 24 hours
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
	    if (pendingTrack != null) {
	    	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
	    }
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);
    	
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog view only while it is showing, so the
    	// restored dialog reopens at the same place.
    	if (showingTrackInfo && (trackInfoView != null)) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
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
	public void onPause() {
		super.onPause();
		
		// Saves the scroll state on every pause, so restoreScroll has a current index even if the
		// process is killed later.
		saveScrollState();
		
		retainingConfig = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is saved when the activity stops unless the manager is still
		// saving or expanding.
		if (playlistExpandable && ! Radio82455_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding when only bindingPending is set releases a connection whose callback has not
		// arrived yet.
		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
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

		// Cached title and seek views are dropped so they are looked up again on the next start;
		// the blinker and updater are stopped and the time view is left visible.
		trackTitleView = null;
		seekBar = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
        hideRefreshProgress();
	}
	
	@Override
	public void onDestroy() {
		
        // Cancels any info fetch so its callback does not try to show a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
		}
        
    	pendingTrack = null;
		
    	audioService = null;
	    
		super.onDestroy();
	}

	/**
	 * A swatch color of -1 leaves the controls background unchanged, but the toolbar theme is
	 * still applied with aColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int aSwatchColor, int aColor) {
		if (aSwatchColor != -1) {
			toolbarColor = aSwatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(aColor);		
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Codes 1 to 3 are the ringtone kinds sent by requestCreateFile; a denial or an empty result
	 * does nothing. The pending fields are cleared in every case, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		int itemIndex;
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {    
				itemIndex = pendingItemIndex;
                setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
		case 2:
			if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {    
				itemIndex = pendingItemIndex;
                setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
		case 3:
			if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {    
				itemIndex = pendingItemIndex;
                setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermRequest = -1;
		pendingItemIndex = -1;
    }	
	
	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist. State names
	 * are parsed with valueOf, and after any state change the list is redrawn so rows can show the
	 * new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String title;
			
			String action = intent.getAction();
			
			if (! isPlayingCurrentPlaylist()) return;
			
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
				switch (stateEnum) {
				// Preparing writes the new title, shows pause, stops any blinking and resets the
				// position to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					} 
					updateControls(true);

					if (titleBlinker != null) {
						if (currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					syncPlaybackUi();
					
					updateControls(true);
					
					if (titleBlinker != null) {
						if (currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					
					break;
				case Paused: 
					updateControls(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				case Stopped: 
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updateControls(false);
					if (titleBlinker != null) {
						if (currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					
					// After a stop, the title is cleared unless it already shows the no_track
					// placeholder.
					if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					
					break;
				default: 
					break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
				
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text shows the no_track placeholder. While stopped, a real
				// title is blanked instead, so a stopped player does not show a new track name.
				title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							// Do not copy another track title in after the player is stopped
							if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}					
				}
				setTrackTitle(title);
				
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
			
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState can keep it and
	 * onCreate can restore it.
	 */
	private void setTrackTitle(String aTitle) {
		statusText = aTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(aTitle);
		}
	}
	
	private void setCurrentTime(String aTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(aTime);
		}
	}
	
	/*
	 * Carry the service's current track position over to a newly loaded playlist
	 */
	private void updatePlaylistPosition(Playlist aPlaylist) {
		if (audioService != null && aPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (! servicePlaylist.matches(playlist)) {
					if (! servicePlaylist.isSameAs(aPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item is the one actually
					// playing; otherwise the track is searched for by item and then by URI.
					if ((newIndex == -1) || (! AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							// Locate the current track using item data
							newIndex = aPlaylist.indexOf(currentAudioItem);
							if (newIndex == -1) {
								newIndex = aPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (aPlaylist.isValidIndex(newIndex)) {
						aPlaylist.setCurrentIndex(newIndex);
					}
				}
				aPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(aPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with repeat reset to OFF and
	 * the saved shuffle mode; LOADED also saves it and resyncs the controls. NOT_LOADED falls back
	 * to expanding, and ERROR with ERROR_EXPANDING only hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			

			if ("com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode currentRepeatMode;
				Playlist.ShuffleMode currentShuffleMode;

				// Computed before the playlist field is replaced, so it compares the service
				// against the old list; a service with no playlist also counts as the same.
				boolean isPlayingSamePlaylist =
						(audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
						
				currentRepeatMode = Playlist.RepeatMode.OFF;
	   			currentShuffleMode = getPlaylistMode();

	    		Playlist loadedPlaylist = Radio82455_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null) {
					// New active playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					updatePlaylistPosition(playlist);
		    		setupPlaylistAdapter();
		            // The loaded list is saved back at once through the manager.
		            savePlaylist();
		            if (isPlayingSamePlaylist) {
		            	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
		            }

		            syncPlaybackUi();
		            if (audioService != null) {
			            if (isPlayingCurrentPlaylist()) {
			            	if (audioService.getState() == AudioService.PlaybackState.Paused) {
			            		if (titleBlinker != null) {
			            			titleBlinker.start();
			            		}
			            	}
						}
					}

				}
				
    		} else if ("com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			expandPlaylist();
    			
    		} else if ("com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode currentRepeatMode;
				Playlist.ShuffleMode currentShuffleMode;

				boolean isPlayingSamePlaylist =
						(audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				
				// Repeat is reset to OFF here, as in the LOADED case above.
				currentRepeatMode = Playlist.RepeatMode.OFF;
	   			currentShuffleMode = getPlaylistMode();

	    		Playlist loadedPlaylist = Radio82455_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null) {
					// New active playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					updatePlaylistPosition(playlist);
		    		setupPlaylistAdapter();
		            
		            if (isPlayingSamePlaylist) {
		            	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
		            }

				}
				
	    		// Progress is hidden even when the manager returned no playlist.
	    		hideRefreshProgress();
    			
    		} else if ("com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		
    		} else if ("com.mivorio.dev396765.app385832.Radio82455.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
    			if (statusName != null) {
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {			
		}
		
	}
	
	/*
	 * Start playing the given track of the current playlist
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem currentTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (currentTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(
					audioService.getPlayAction(), 
					null,
					this, 
					audioService.getClass());
			
			serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
			
			startService(serviceIntent);
			
			trackTitleView = null;
			if (! serviceBound) {
				bindingPending = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);				
			} else {
				syncPlaybackUi();
			}
			
		}
	}
		
	/**
	 * The adapter is created once and later only given the new playlist. Autoplay then starts only
	 * when the service is stopped, or paused on another list. For example, with autoPlayTrack 3
	 * and the service paused on this list, nothing plays, but autoPlayTrack is still reset to -1.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null) return;
		
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(
    			new TrackListAdapter(
    				this, this, this, playlist, R.layout.audio_list_row_radio82455));
    	} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
	    }    	

	    restoreScroll();

	    if (playlist != null && audioService != null) {
	    	if (autoPlayTrack >= 0) {
	    		boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && ! isSameList)) {
		    		playTrack(autoPlayTrack);
	    		}
	    		autoPlayTrack = -1;

	    	} else {
	    		// Without a pending request the method ends here and leaves autoPlayPending as it
	    		// is.
	    		if (! autoPlayPending) {
	    			return;
	    		}
	    		boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

	    		if (audioService.isStopped() || (audioService.isPaused() && ! isSameList)) {
	    			playTrack(0);
	    		}
	    	}
	    	autoPlayPending = false;
	    }
	}

	/**
	 * Saves the first fully visible row, with -1 for none becoming 0, together with the playlist's
	 * play state and current index; commit writes synchronously before onPause returns.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			// Saves the index in the list of the top visible item
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", listIndex);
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
	 * The repeat mode is applied to the service and to the local playlist, saved by name, and
	 * shown only when a non-empty message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String aMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(aRepeatMode);
			
		}
		if (playlist != null) {
			playlist.repeatMode = aRepeatMode;
		}
		
		// Save mode across sessions
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", aRepeatMode.name());
				editor.commit();			
			}
		}

		if (aMessage != null) {
        	if (aMessage.length() > 0) {
        		showToast(aMessage);
        	}
        }
	}

	/**
	 * The shuffle mode is set on both the local playlist and the service's playlist, which may be
	 * the same object, and saved by name so getPlaylistMode returns it later.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode aShuffleMode, String aMessage) {
		if (playlist != null) {
			playlist.shuffleMode = aShuffleMode;
		}
		Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (aPlaylist != null) {
			aPlaylist.shuffleMode = aShuffleMode;
		}
		
		// Save mode across sessions
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", aShuffleMode.name());
				editor.commit();			
			}
		}

		if (aMessage != null) {
        	if (aMessage.length() > 0) {
        		showToast(aMessage);
        	}
        }
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) return;

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio82455");
		
	}

	/**
	 * The menu group id encodes the action and the item id carries the row position;
	 * onContextItemSelected reads both back. The info entry is offered only when the row has an
	 * item, and the other entries only when their flags allow it.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
				if (item != null) {

					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					// Position doesn't correspond to an item
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
		}			
	}

	/**
	 * Dispatches on the group id. Groups 1 to 3 need write-settings access and then storage
	 * permission before a sound is set. 4 shares, 6 fetches info, 11 to 13 and 19 use the cache
	 * service or start it with an intent, 14 and 15 play, and 16 and 17 pause or stop only the
	 * track the service is currently playing. 18 resets progress, and any other group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem) {
		Intent intent;
		int itemIndex = aMenuItem.getItemId();
		if (itemIndex != -1) {
			AudioItem item;
			int groupId = aMenuItem.getGroupId();
			switch (groupId) {
			case 1:	// Set as ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestCreateFile(1, itemIndex);
					} else {
						requestWriteSettings(1, itemIndex);
					}
				}
				break;

			case 2:	// Set as notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestCreateFile(2, itemIndex);
					} else {
						requestWriteSettings(2, itemIndex);
					}
				}
				break;

			case 3:	// Set as alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestCreateFile(3, itemIndex);					
					} else {
						requestWriteSettings(3, itemIndex);
					}
				}
				break;
			
			case 4:	// Share
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						item = playlist.getItem(itemIndex);
						if (item != null) {
							String text = buildNowPlayingText(item);
							if (text.length()  == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}							

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
	
							intent.putExtra(Intent.EXTRA_TEXT, text);					
							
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
	
			case 6:	// Show track info
				if (playlist != null) {
					item = playlist.getItem(itemIndex);
					if (item != null) {
						pendingTrack = item;
						// Setting pendingTrack before showDialog matters, because onPrepareDialog
						// reads it to choose and start the fetch.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11:	// Play online
				if (playlist != null) {
					item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code, so distinct play and load
						// intents are not merged into one existing PendingIntent.
						int requestCode = RequestCodes.next();
						
						// Play intent
						Playlist currentPlaylist = playlist;
						String title = item.title;
						
						Intent playIntent = new Intent( 
								"com.mivorio.dev396765.app385832.audio.action.PLAY",
								null, 
								this,
								AudioService.class);	
						
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio82455_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
						}

						Intent loadIntent = Radio82455_PlaylistManager.createLoadIntent(this, "Radio82455_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// A bound cache service downloads with the play intent attached;
							// otherwise the cache service is started with the URI and the autoplay
							// intent in extras.
							if (audioCacheService != null) {
								// Download the item
								audioCacheService.download(item.uri, false, true, pendingPlay);
							} else {
								// Let the cache service start and download the item
								intent = new Intent( 
										"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(intent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio82455");
							
						} else {
							Toast.makeText(
									this, 
									R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
						}
					}
				}				
				break;

			case 12:	// Resume download
				if (playlist != null) {
					item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);		
							
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							
							startService(intent);
						} else {
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
				break;
				
			case 13:	// Cancel download
				if ((playlist != null) && (audioCacheService != null)) {
					item = playlist.getItem(itemIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
				
			case 14:
			case 15:	// Play
				playTrack(itemIndex);

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio82455");
				break;
				
			case 16:	// Pause
			case 17:	// Stop
				if ((audioService != null) && (playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist()) && 
					playlist.isCurrentIndex(itemIndex)) {
					
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					if (groupId == 16) {
						intent = new Intent(
								audioService.getPauseAction(), 
								null, 
								this, 
								audioService.getClass());
					} else {
						intent = new Intent(
								audioService.getStopAction(), 
								null, 
								this, 
								audioService.getClass());
					}

					startService(intent);
				}				
				break;
			
			case 18:	// Reset progress
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					// Resetting the track the service is playing stops playback first; any other
					// track only has its stored progress set to zero, and only when the cache
					// service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						changed = true;
					}
					
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:	// Delete download
				if (playlist != null) {
					item = playlist.getItem(itemIndex);
					if (item != null) {
						if (audioCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev396765.app385832.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", item.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFile(item.uri);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(aMenuItem);
			}
		} else {
			return super.onContextItemSelected(aMenuItem);
		}
		
		// Every matched group reports the event as handled, even when its flag or null checks made
		// it do nothing.
		return true;
	}
}
