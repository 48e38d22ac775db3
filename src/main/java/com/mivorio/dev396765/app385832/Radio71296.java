/*
 * Activity that lists a radio playlist, drives playback through a bound audio service, and offers
 * per-track context actions such as track info, sharing, setting a ringtone, notification or alarm
 * sound, and cache downloads. The playlist is built directly from resource arrays, or, when those
 * arrays are expandable, is loaded or expanded by the Radio71296_PlaylistManager service, which
 * answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio
 * service and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Playback commands go out as start-service intents built from the service's
 * action getters, while the UI follows the service's broadcasts plus a once-a-second progress
 * runnable. Track info uses managed dialogs: showing the progress dialog starts a background
 * lookup in onPrepareDialog, and its listener fills the trackInfo fields and shows the info
 * dialog.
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
import android.content.res.Resources;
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

import com.mivorio.dev396765.app385832.AudioService.PlaybackState;
import com.mivorio.dev396765.app385832.CacheItem.CacheState;
import com.mivorio.dev396765.app385832.Playlist.AdvanceMode;
import com.mivorio.dev396765.app385832.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app385832.Playlist.PlaylistSource;
import com.mivorio.dev396765.app385832.Playlist.RepeatMode;
import com.mivorio.dev396765.app385832.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through View.OnClickListener, and row taps and
 * context-menu creation from the TrackListAdapter it builds in updateTrackList, passing itself as
 * both listeners.
 */
public class Radio71296 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeId, and it is passed to
     * AppUtils.getAppName when fallback share text is built.
     */
    int themeId = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * True when the track resource arrays hold entries that Playlist.isExpandable reports as
	 * expandable; it decides whether the playlist goes through the manager service, whether onStop
	 * saves it and whether onRestart reloads it, and it is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Request type of a storage or write-settings permission flow that is still waiting for the
	 * user; -1 means none.
	 */
	private int pendingRequest = -1;
	/**
	 * List position that the pending permission flow applies to, read back by
	 * onRequestPermissionsResult and onActivityResult; -1 means none.
	 */
	private int pendingIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private int backgroundColor;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The playlist shown in the list; onServiceConnected can swap it for the service's own
	 * instance so both sides share one object.
	 */
	private Playlist currentPlaylist;
	private AudioCache trackInfoTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
    private int toolbarColor = -536870913;
    private int toolbarColorAlt = -536870913;

	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared with
	 * R.string.no_track to decide whether a stopped state blanks the title.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastMgr;
	
	/**
	 * Set only in onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;	
	/**
	 * Set when bindService is called so onStart does not bind a second time before the connection
	 * callback arrives; onStop unbinds when either flag is set.
	 */
	private boolean bindPending = false;

	private View trackInfoView;
	/**
	 * True while the track info dialog should be filled; onPrepareDialog fills views only when it
	 * is set, and both dialog buttons clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog, and saved and
	 * restored in instance state so the dialog content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * These flags are checked both when the context menu is built and again when an item is
	 * chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * The running track info lookup; kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; non-null means a lookup is in progress, and it is saved as
	 * "GettingTrackInfo".
	 */
	AudioItem infoItem;
	/**
	 * URI of the last live stream whose status page lookup returned StreamInfo.empty(); volatile
	 * because it is written from the lookup listener and read when the next lookup starts.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Current phase of the paused-time blink; each timer tick shows or hides the time and flips
	 * it.
	 */
	private boolean blinkOn = false;

	/**
	 * Created on the thread that builds the activity, so the runnables posted through it run on
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;

	private int lastRotation = -1;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
	 * once, either in onServiceConnected or in updateTrackList, whichever first has both the
	 * service and a playlist.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When true, track 0 is auto-played by the same paths as autoPlayTrack; onCreate sets it
	 * false.
	 */
	private boolean autoPlayFirst;

	/**
	 * Set true when a configuration change retains state and back to false in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the audio service's playback state; doInBackground returns true when any record changed, and
	 * onPostExecute then refreshes the list. parent must be set before execute, since every step
	 * dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio71296 parent;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
            Playlist currPlaylist = parent.currentPlaylist;
			boolean changed = false;
			
			if (currPlaylist != null && parent.cacheService != null) {
				// networkAvailable holds NetworkState.isStorageReadable(); when it is false every
				// cached record is treated as missing its file. cacheAutomatically holds
				// isConnected() and gates the start of queued downloads.
				boolean networkAvailable = NetworkState.isStorageReadable();
				boolean cacheAutomatically = NetworkState.isConnected();
				
				if (parent.audioService != null) {
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), and the current-track updates further down are also gated
					// on isCurrentPlaylist.
					boolean isCurrentPlaylist = parent.currentPlaylist.isSameAs(parent.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? parent.audioService
							.getCurrentItem() : AudioItem.empty();
					
					int count = parent.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count; i++) {
						// Checked per item so cancel(true) from onStop ends the loop early; a
						// cancelled task gets onCancelled instead of onPostExecute, so the partial
						// result is dropped.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = parent.currentPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String audioUrl = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentItem);
						
						// A record with downloaded set is dropped back to not downloaded when its
						// file is gone or storage is unreadable; a record still in DOWNLOADED
						// state is promoted to downloaded when its file exists, and reset to NONE
						// otherwise.
						if (parent.cacheService.isDownloaded(audioUrl)) {
							CacheItem cacheItem = parent.cacheService.getCacheItem(audioUrl);
							if (cacheItem.downloaded) {
								// streamed file
								
								if (!networkAvailable
										|| !parent.cachedFileExists(cacheItem.fileName)) {
									parent.cacheService.setDownloaded(audioUrl, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheState.DOWNLOADED) {
									// downloaded file
									
									if (networkAvailable
											&& parent.cachedFileExists(cacheItem.fileName)) {
										parent.cacheService.setDownloaded(audioUrl, true);
									} else {
										parent.cacheService.setStatus(audioUrl, CacheState.NONE);
									}
									changed = true;
								}
							}
							
							CacheState state = cacheItem.state;
							// Queued items start downloading only while connected, and only if the
							// item is downloadable and not a live stream.
							if (cacheAutomatically && state == CacheState.QUEUED) {
								// Automatic download
								
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									// Not streaming
								
									parent.cacheService.downloadFile(audioItem.uri);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack)) {
								parent.cacheService.setStatus(audioUrl, CacheState.STOPPED);
								changed = true;
							}
						}
						
						// Runs after the checks above, so for the service's current track the live
						// state wins: STREAMING or PLAYING depending on isStreaming(), or PAUSED.
						// changed is set even when the status was already the same, so the list
						// refreshes on each pass while this track plays or is paused.
						if (isCurrentPlaylist && isCurrentTrack) {
							// This playlist

							if (parent.audioService.isPlaying()) {
								// Audio service is playing
								
								if (parent.audioService.isStreaming()) {
									parent.cacheService.setStatus(audioUrl, CacheState.STREAMING);
								} else {
									parent.cacheService.setStatus(audioUrl, CacheState.PLAYING);
								}
								changed = true;
							} else if (parent.audioService.isPaused()) {
								// Audio service is paused
								
								parent.cacheService.setStatus(audioUrl, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file reconciliation runs; play states
					// are left as they are.
					int count = parent.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = parent.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String audioUrl = audioItem.uri;
							if (parent.cacheService.isDownloaded(audioUrl)) {
								CacheItem cacheItem = parent.cacheService.getCacheItem(audioUrl);
								if (cacheItem.downloaded) {
									// streamed file

									if (networkAvailable
											&& parent.cachedFileExists(cacheItem.fileName)) {
										// The file is still present, so the record stays as it is
										// and changed is not set.
										continue;
									}
									parent.cacheService.setDownloaded(audioUrl, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									// downloaded file
									if (networkAvailable
											&& parent.cachedFileExists(cacheItem.fileName)) {
										parent.cacheService.setDownloaded(audioUrl, true);
									} else {
										parent.cacheService.setStatus(audioUrl, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (parent.currentPlaylist != null) {
				AudioCacheService cacheService = parent.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {

			// The whole list is redrawn because the changed rows were not tracked individually.
			if (!isCancelled() && result && parent.recyclerView != null) {
				// Refresh the RecyclerView
				
				RecyclerView.Adapter adapter = parent.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef.get() can yield null, which the checks below allow for; serviceBound is
			// set true either way.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			
			// Restarts the blinking time when reconnecting to a service that is paused on this
			// playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				// Blink the time while paused
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (currentPlaylist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this activity's playlist without auto-starting playback.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(currentPlaylist);

					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// When the service already holds the same playlist, this activity adopts the
					// service's instance, so index and state changes made by the service show up
					// in the list.
					boolean isEqual = currentPlaylist.isSameAs(serviceList);
					if (isEqual) {

						// Use the service's playlist as our current playlist

						currentPlaylist = serviceList;

						audioService.playerType = 3;
						audioService.setAutoStart(false);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
                }

                // Pending auto-play is handled here because playTrack needs the bound service;
                // both flags are reset so it fires once.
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
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService is nulled in onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Selects the shared audio_cache.dat as the cache file, then passes the
			// activity-specific Radio71296_cache.dat to requestMergeAndDelete.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Radio71296_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoTask = null;
		}
	};

	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	// Toggles the time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

    // Time updater that runs in the UI thread
    private Runnable progressUpdater = new Runnable() {
    	@Override
	    public final void run() {
    		AudioService audioService = Radio71296.this.audioService;
    		if (audioService != null) {
    			if (seekBar != null) {
    				int time = audioService.getPosition();
    				if (time != -1) {
    					seekBar.setProgress(time);
    					setTimeText(TimeFormatter.format(time));
        			} else {
        				seekBar.setProgress(time);
        				setTimeText("0:00");
        			}
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressUpdater, 1000);
    				}
    			} else {
    				int time = audioService.getPosition();
    				if (time != -1) {
    					setTimeText(TimeFormatter.format(time));
        			} else {
        				setTimeText("0:00");
        			}
    				if (audioService.isPlaying()) {
    					timeCurrentView.postDelayed(progressUpdater, 1000);
    				}
    			}
    		}
    	}
    };

	/**
	 * Request codes shared by requestPermissions, pendingRequest and the switch statements that
	 * dispatch to setAudioAs with the matching RingtoneManager type.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;

	/**
	 * Records the pending request and position, then checks WRITE_EXTERNAL_STORAGE. When granted
	 * it calls setAudioAs at once and clears the pending values; otherwise it requests the
	 * permission, showing a rationale dialog first if the user denied it before, and the answer
	 * arrives in onRequestPermissionsResult, which uses pendingIndex.
	 */
	private void applyWithStoragePermission(final int requestType, final int menuItemId) {
		pendingRequest = requestType;
    	pendingIndex = menuItemId;
    	String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    	
    	// Verify that the permission is granted
    	int permCheck = ContextCompat.checkSelfPermission(this, permissions[0]);
    	
    	if (permCheck != PackageManager.PERMISSION_GRANTED) {
    		// Provide additional rationale to the user if the permission was denied before

    		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissions[0])) {
    			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    				@Override
    				public final void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    					case DialogInterface.BUTTON_POSITIVE:
    						// Request the permission after the rationale was shown
    				    	String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    			    		
    						// pendingRequest still holds requestType here, so the result comes
    						// back under the same request code.
    						ActivityCompat.requestPermissions(Radio71296.this, permissions, pendingRequest);
    						break;
    					case DialogInterface.BUTTON_NEGATIVE:
    					// The negative button, or any other button, abandons the request.
    					default:
    						pendingRequest = -1;
    						pendingIndex = -1;
    				    	break;
    					}
    				}
    			};
    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    				@Override
    				public final void onCancel(DialogInterface dialog) {
    					pendingRequest = -1;
    					pendingIndex = -1;
    		    	}
    			};
    			String message = getString(R.string.file_save_permission_request);
    			showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                
                ActivityCompat.requestPermissions(this, permissions, requestType);
            }
        } else {
    		// Permission is already granted
    		switch (requestType) {
    		case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
    			setAudioAs(menuItemId, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
    			setAudioAs(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case MY_PERMISSIONS_REQUEST_SET_ALARM:
    			setAudioAs(menuItemId, RingtoneManager.TYPE_ALARM);
    			break;
    		default:
    			break;
    		}
    		pendingRequest = -1;
    		pendingIndex = -1;
    	}
	}
    
	/**
	 * Asks the playlist manager service to load Radio71296_playlist.json with the given maximum
	 * age; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. For example,
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms is one day.
	 */
	private void loadPlaylist(final long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.action.LOAD", null,
				this, Radio71296_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71296_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * False for a null or empty path, or while the cache service is unbound.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its current track. If the
	 * service's playlist differs from currentPlaylist and is not the same list as the new one, the
	 * method returns without touching the service. Otherwise the service's index is used when it
	 * still points at the service's current item; if not, the item is searched in the new
	 * playlist, first by item and then by URI, and the index is applied only if isValidIndex
	 * accepts it. A service with no playlist gets the new one directly.
	 */
	private void syncPlaylistWith(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list draws the right state for the
				// carried-over track.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Clears infoTask and infoItem first so a later save does not restart the lookup, then posts
	 * the dialog work to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		infoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
	    			removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	    			
	    			String shoutcastText;
	    			// StreamInfo.empty() and null are handled the same way: the title is used alone
	    			// and there is no stream section.
	    			if (streamInfo == null || streamInfo == StreamInfo.empty()) {
	    				// No ICY metadata
	    				
	    				trackInfoTitle = item.title;
	    				shoutcastText = "";
	    			} else {
	    				// Streaming from Shoutcast
	    				
	    				String lineBreak = System.getProperty("line.separator");
	    				
	        			if (streamInfo.getSongTitle().length() > 0) {
	        				// Example: item title "Station" and song title "Song" give "Station",
	        				// two line breaks, then "Song".
	        				trackInfoTitle = item.title + lineBreak + lineBreak + streamInfo.getSongTitle();
	    				} else {
	    					trackInfoTitle = item.title;
	    				}
	        			
	        			StringBuilder sb = new StringBuilder();
	        			
	        			// A non-zero status is shown as online, zero as offline.
	        			String statusValue = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
	        			sb.append(statusValue).append(lineBreak);
	        			
	        			// Current and unique listener counts go into one formatted line; the
	        			// stream section ends with the bitrate line, which has no trailing break.
	        			String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
	        			sb.append(currentListeners).append(lineBreak);
	        			
	        			String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
	        			sb.append(peakListeners).append(lineBreak);
	        			
	        			String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
	        			sb.append(maxListeners).append(lineBreak);
	        			
	        			String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
	        			sb.append(bitrate);
	        			
	        			shoutcastText = sb.toString();
					}

    				trackInfoShoutcast = shoutcastText;
        			// Artist, album and year are blanked here, so the dialog shows only title,
        			// stream section and description, because onPrepareDialog hides empty
        			// sections.
        			trackInfoArtist = "";
        			trackInfoAlbum = "";
        			trackInfoYear = "";
        			trackInfoDescription = item.description;
        			trackInfoScrollY = 0;
        			
        			// Must be set before showDialog, since onPrepareDialog fills the views only
        			// when it is true.
        			showingTrackInfo = true;
        			showDialog(DIALOG_TRACK_INFO);
        			
        			String label = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
        			Analytics.trackEvent("Radio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist objects, which may be the same
	 * object, then stores its name under PLAYLIST_MODE, which currentShuffleMode reads back first.
	 * commit writes synchronously.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		Playlist currPlaylist;
		if (audioService != null) {
			currPlaylist = audioService.getPlaylist();
		} else {
			currPlaylist = null;
		}
		if (currPlaylist != null) {
			currPlaylist.shuffleMode = mode;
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
	 * Playlists delivered by PlaylistManagerReceiver are reset to RepeatMode.OFF, whatever value
	 * is stored here.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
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
	
	/**
	 * Both buttons go to the same listener, which switches on the button id; dismissing the dialog
	 * with back goes to cancelListener.
	 */
	private void showPermissionDialog(final String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

	/**
	 * Exactly one of play and pause is visible when both exist; pause shows only when playing is
	 * true and the service is on this playlist. The buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * True unless the URL equals the last failed status-page URL; a null URL gives false. Used so
	 * a live stream whose status page failed last time is not queried again.
	 */
	private boolean isNewBadHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

    /**
     * WRITE_SETTINGS is granted through a system settings screen rather than a runtime prompt, so
     * this asks first and then opens that screen with request code 50; onActivityResult re-checks
     * and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index) {
    	pendingRequest = requestType;
    	pendingIndex = index;
    	
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
	    			// Open Write Settings system activity
	    			Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    			// The package URI makes the settings screen open directly on this app's entry.
	    			writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
	    			int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
		    		startActivityForResult(writeSettingsIntent, REQUEST_CODE_CAN_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequest = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}

    /**
     * Reuses one Toast, so quick successive messages replace the text instead of queueing; null or
     * empty messages are ignored.
     */
    private void showToast(final String message) {
    	if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
	        }
    	}
	}
    
    private Toast toast = null;
	
    /**
     * A color of -1 means derive it from the toolbar theme's primary color; if there is no toolbar
     * theme, toolbarColor keeps its previous value. Only toolbarColor is applied, tinting the
     * play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColor(int color) {
    	if (color == -1) {
    		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		if (themeId != 0) {
    			color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
    			toolbarColor = color;
    		}
    	} else {
    		toolbarColor = color;
    	}
        // The secondary color defaults to the primary one and is replaced only when a toolbar
        // theme exists.
        toolbarColorAlt = toolbarColor;
	    
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }
	    
        ImageView imageView = (ImageView) Radio71296.this.findViewById(R.id.play);
        if (imageView != null) {
        	imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) Radio71296.this.findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) Radio71296.this.findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(toolbarColor);
        }
        TextView textTime = (TextView) Radio71296.this.findViewById(R.id.time_current);
        if (textTime != null) {
        	textTime.setTextColor(toolbarColor);
        }
    	imageView = (ImageView) Radio71296.this.findViewById(R.id.stop);
    	if (imageView != null) {
    		imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    	}
    }
   
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and, for ringtones only, that the device has telephony; any
	 * failure shows a toast. Notification and alarm sounds are allowed without telephony. On
	 * success SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAudioAs(int position, int ringtoneType) {
    	if (!isExternalStorageMounted()) {
        	String ringtoneTypeStr = getRingtoneTypeName(ringtoneType);
        	String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeStr);
        	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        	return;
    	}
    	
    	Playlist currentPlaylist = this.currentPlaylist;
    	if (currentPlaylist != null) {
    		AudioItem audioItem = null;
    		if (currentPlaylist.isValidIndex(position))
    			audioItem = currentPlaylist.getItem(position);

    		if (audioItem != null) {
    			// Check if this is a live stream
    			
    			if (audioItem.type.isLiveStream()) {
    				// Live stream
    				
        			String ringtoneTypeStr = getRingtoneTypeName(ringtoneType);
        			String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeStr);
    				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    				return;
    			}

	    		if (!hasTelephony()) {
	    			// No telephony

                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
    			
    			Intent intent = new Intent(this, SetRingtoneService.class);
    			intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
    			intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
    			intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    			startService(intent);
    		} else {
    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * Caches the time view on first use.
	 */
	private void setTimeText(final String text) {
		TextView textTime = timeCurrentView;
		if (textTime == null) {
			textTime = (TextView) findViewById(R.id.time_current);
			timeCurrentView = textTime;
		}
		if (textTime != null) {
			textTime.setText(text);
		}
	}
    
    /**
     * Play the specific track.
     * 
     * @param trackIndex
     *            Index of track to play.
     */
    private void playTrack(int trackIndex) {
      	// Moves the playlist's current index first, takes the item from the adapter, installs the
      	// playlist in the service, and sends a play intent carrying the index. If the service is
      	// not bound yet, it binds with the same intent and onServiceConnected then updates the
      	// display. recyclerView must already exist, as set in onCreate.
      	final Playlist currPlaylist = currentPlaylist;
      	
      	// Update the track's parent playlist's current track
      	
        if (currPlaylist != null) {
            currPlaylist.setCurrentIndex(trackIndex);
        }

        // Get audio item from track list
        
        AudioItem audioItem = null;
        
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
        	audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        
        // Send play intent to Audio Service (in case not already playing)

        final AudioService svc = audioService;
        if (audioItem != null && svc != null) {
        	// Update the service's current playlist
        	
        	svc.setPlaylist(currentPlaylist);
        	svc.playerType = 3;
        	svc.setAutoStart(false);

            Intent intent = new Intent(svc.getPlayAction(), null, Radio71296.this, svc.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
    		startService(intent);
            
        	// Clear Track Title so that it doesn't appear twice when playing
        	
    		trackTitleView = null;
            
        	if (serviceBound) {
        		updateNowPlaying();
            } else {
            	bindPending = true;
            	bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Set the status text shown as the track title
    private void setTrackTitle(final String trackTitle) {
    	statusText = trackTitle;
		TextView textTrack = trackTitleView;
        if (textTrack == null) {
	        textTrack = (TextView) findViewById(R.id.track_title);
	        trackTitleView = textTrack;
        }
        if (textTrack != null) {
	        textTrack.setText(trackTitle);
        }
    }
    
    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
		String returnValue;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			returnValue = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			returnValue = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			returnValue = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return returnValue;
	}
    
    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
    	return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist carrying name, saved shuffle mode, repeat OFF and creator, passes
     * it to the manager through the static setCurrentPlaylist, then starts the EXPAND action with
     * the four track resource arrays and the file name, asking it to save afterwards. The manager
     * answers with PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until stopProgress.
     */
    private void expandPlaylist() {
		// Expand list from resources; save it as a json file for subsequent use
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio71296_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Radio71296/radio_playlist_43";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		String creatorId = getClass().getName();
		builder.creator = creatorId;
		Playlist playlist = builder.build();
		Radio71296_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio71296_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio71296_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio71296_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio71296_track_types);
		intent.putExtra(
				"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71296_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startProgress();
	}

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. A pending auto-play fires only when the service is stopped, or is paused on
     * another playlist; the flags are cleared whenever both playlist and service exist, even if
     * nothing was played.
     */
    private void updateTrackList() {
    	if (recyclerView == null) {
    		return;
	    }
	    if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist,
		        R.layout.audio_list_row_radio71296));
	    } else {
		    final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		    if (adapter != null) {
			    adapter.setPlaylist(currentPlaylist);
		    }
	    }
	    
	    restoreListPosition();
	    
	    final Playlist currPlaylist = currentPlaylist;
	    AudioService audioService = this.audioService;
	    
	    if (currPlaylist != null && audioService != null) {
	    	if (autoPlayTrack >= 0) {
		    	boolean isPlayingThis = currPlaylist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !isPlayingThis); a service playing another playlist skips the auto-play.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
		            playTrack(autoPlayTrack);
		        }
                autoPlayTrack = -1;
	    	} else {
	    		if (!autoPlayFirst) {
					return;
				}
		    	boolean isPlayingThis = currPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
		            playTrack(0);
		        }
			}
	    	autoPlayFirst = false;
	    }
    }
    
	/**
	 * A fixed named preferences file for playback modes, separate from the per-activity
	 * getPreferences file used for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The saved PLAYLIST_MODE wins, then the current playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored string is not a
	 * ShuffleMode name, and it never returns null, so the fallbacks apply only when nothing is
	 * stored.
	 */
	private ShuffleMode currentShuffleMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads "listIndex" from the activity's own preferences, default 0.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null) {
			int listIndex = sharedPref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's state name and current index.
     */
    private void saveListPosition() {
    	if (layoutManager != null) {
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (listIndex == RecyclerView.NO_POSITION)
	    		listIndex = 0;
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", listIndex);
	    			if (currentPlaylist != null) {
		    			editor.putString("playerState", currentPlaylist.playbackState.name());
		    			editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
	    			}
	    			editor.commit();
	    		}
	    	}
    	}
    }
    
    /**
	 * Return true if the audioService is playing the current playlist.
	 * 
	 * @return True if Audio Service is playing current playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// Only compares playlists, so it is also true while the service is paused or stopped on
		// this playlist.
		return audioService != null && currentPlaylist != null
				&& currentPlaylist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Before Android M, WRITE_SETTINGS is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
	 * without.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String mountedState = Environment.MEDIA_MOUNTED;
		String state = Environment.getExternalStorageState();
		return mountedState.equals(state);
	}

    private MenuItem refreshItem;
	private boolean startProgressWhenReady;
    private boolean needRefreshAction;

	/**
	 * The refresh menu item does not exist until onCreateOptionsMenu runs, so the request is
	 * remembered in startProgressWhenReady and replayed there; expanding the item's action view
	 * shows the progress.
	 */
	private void startProgress() {
		if (refreshItem == null) {
        	startProgressWhenReady = true;
        } else {
        	MenuItem actionItem = refreshItem;
            android.support.v4.view.MenuItemCompat.expandActionView(actionItem);
            startProgressWhenReady = false;
        }
    }

	private void stopProgress() {
		MenuItem actionItem = refreshItem;
	    if (actionItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(actionItem);
	    }
	    startProgressWhenReady = false;
    }
	
	/**
	 * Does nothing unless the service is on this playlist. With a track, it sets the title if it
	 * is not cached, shows the position, and restarts the progress updater, removing any queued
	 * copy first so only one chain runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
	    		if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						// Set Track Title

						setTrackTitle(audioService.getNowPlayingText());
        			}

					// Set the progress indicator

					int time = audioService.getPosition();
					String timeStr;
    				if (time != -1) {
    					timeStr = TimeFormatter.format(time);
            		} else {
            			timeStr = "0:00";
            		}
					setTimeText(timeStr);
					
    				// Start the progress updater

    				if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
        		} else {
    				setTimeText("0:00");
        		}
    			boolean playing = audioService.isPlaying();
    			updatePlayPauseButtons(playing);
        	}
		}
	}
	
	/**
	 * The playlist is handed over through the manager's static field before the SAVE service is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.action.SAVE", null, this,
				Radio71296_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71296_playlist.json");
		Radio71296_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	
	@Override
	public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71296");
    }
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        final Playlist currPlaylist = currentPlaylist;
        if (currPlaylist != null && currPlaylist.isValidIndex(position)) {
            final AudioItem audioItem = currPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			if (ringtoneEnabled && hasTelephony()) {
	    		menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationEnabled) {
	    		menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmEnabled) {
	    		menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareEnabled) {
	    		menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    		}
        }
    }

	/**
	 * Group ids select the action in onContextItemSelected.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_STREAM = 12;
	private static final int MENU_GROUP_CHECKREMOTE = 13;
	private static final int MENU_GROUP_PLAYLOCAL = 14;
	private static final int MENU_GROUP_PLAYCACHE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CACHING = 18;
	private static final int MENU_GROUP_UNCACHE = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71296_activity_title);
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
		Resources res = getResources();
		// Parent classes come from the activity_000_classes resource array.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 matches the request code used for the write-settings screen; canWrite is re-checked
		// because that screen's result code is not used. On grant the flow continues with the
		// storage permission and the stored values.
		if (requestCode == 50) {
			// Check if user granted the Write Settings permission
			
			boolean permissionGranted = canWriteSettings();

			if (permissionGranted) {
				if (pendingRequest != -1 && pendingIndex != -1) {
					applyWithStoragePermission(pendingRequest, pendingIndex);
				}
			} else {
				pendingRequest = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View v) {
		Intent intent;
		
		if (v == null)
			return;
		
		// Play sends the playlist's current index, or 0 without a playlist. Prev and next are
		// handled by the service when it is on this playlist; otherwise they only move the local
		// playlist's index and redraw the list, without playing.
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				// Update the service's current playlist

            	audioService.setPlaylist(currentPlaylist);
            	audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, Radio71296.this, audioService.getClass());
                
        		int playTrackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playTrackIndex);
                intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
        		startService(intent);
				
    			getEventName();
    			getActivityTitleForAnalytics();
    			Analytics.trackEvent("Radio", "Play", "Radio71296");
        	}
			break;
			
		case R.id.pause:
			if (audioService != null) {
            	intent = new Intent(audioService.getPauseAction(), null, Radio71296.this, audioService.getClass());
        		startService(intent);
        	}
			break;
			
		case R.id.stop:
			if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Radio71296.this, audioService.getClass());
        		startService(intent);
            }
			break;

		case R.id.prev:
			if (isPlayingThisPlaylist()) {
            	intent = new Intent(audioService.getPreviousAction(), null, Radio71296.this, audioService.getClass());
            	startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();

            	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio71296.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.next:
			if (isPlayingThisPlaylist()) {
            	intent = new Intent(audioService.getNextAction(), null, Radio71296.this, audioService.getClass());
            	startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(AdvanceMode.MANUAL);
                
	            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio71296.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		
		case R.id.indicator_shuffle:
            // Reads the stored mode through currentShuffleMode, so the toggle flips the persisted
            // value.
            if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
            // playlist's mode or OFF.
            RepeatMode mode = (currentPlaylist != null && currentPlaylist.repeatMode != null)
                    ? currentPlaylist.repeatMode : RepeatMode.OFF;

            switch (mode) {
            case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
			break;
			
		default:
			break;
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the row position; -1 marks an item not added by
    	// onCreateTrackContextMenu.
    	int position = item.getItemId();
    	if (position == -1) {
    		return super.onContextItemSelected(item);
    	}
    	
    	Intent intent;
    	
        switch (item.getGroupId()) {
        case MENU_GROUP_TRACK_INFO: {
        	final Playlist currPlaylist = currentPlaylist;
        	if (currPlaylist != null) {
        		final AudioItem audioItem = currPlaylist.getItem(position);
        		if (audioItem != null) {
        			// The progress dialog starts the track info task

        			infoItem = audioItem;

        			// infoItem is set first because onPrepareDialog for the progress dialog starts
        			// the lookup from it.
        			showDialog(DIALOG_TRACK_INFO_PROGRESS);
        		}
        	}
        	break;
        }
        case MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
            	// Ringtone, notification and alarm follow the same chain: write-settings access,
            	// then the storage permission, then setAudioAs.
            	if (canWriteSettings()) {
                	applyWithStoragePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
            	} else {
                    requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
            	}
            }
        	break;
		case MENU_GROUP_NOTIFICATION:
            if (notificationEnabled) {
            	if (canWriteSettings()) {
                	applyWithStoragePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
            	} else {
                    requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
            	}
            }
        	break;
		case MENU_GROUP_ALARM:
            if (alarmEnabled) {
            	if (canWriteSettings()) {
                	applyWithStoragePermission(MY_PERMISSIONS_REQUEST_SET_ALARM, position);
            	} else {
                    requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, position);
            	}
            }
        	break;
	    case MENU_GROUP_SHARE:
			if (shareEnabled) {
		        Intent sendIntent = null;
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
                    	String text = buildNowPlayingText(audioItem);
    		            // An item that yields no text falls back to the listening_to string with
    		            // the app name.
    		            if (text.length() == 0) {
    		            	text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
		            	}
    		
			        	sendIntent = new Intent(Intent.ACTION_SEND);
			        	sendIntent.setType("text/plain");
				        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
        	break;
        case MENU_GROUP_DOWNLOAD: {
            if (currentPlaylist != null) {
				final AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Start download immediately, then play the downloaded audio

					final int requestCode = RequestCodes.next();
					final Playlist audioPlaylist = currentPlaylist;
					final String audioTitle = audioItem.title;
					
					intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null,
							Radio71296.this, AudioService.class);
		                
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
							position);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE",
							3);
					if (audioPlaylist != null) {
						intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
							audioPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
							Radio71296_PlaylistManager.getActionPrefix());
					if (audioTitle != null && !audioTitle.isEmpty()) {
						intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE",
							audioTitle);
					}
					
					// The pending intent that reloads the playlist file travels inside the play
					// intent.
					Intent loadIntent = Radio71296_PlaylistManager.createLoadIntent(this,
							"Radio71296_playlist.json");
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent playLocalIntent = PendingIntent
							.getService(this, requestCode,
									intent, 0);

					if (playLocalIntent != null) {
						if (cacheService != null) {
	                        // Start download and play
	                        
	                    	cacheService.download(audioItem.uri, false, true, playLocalIntent);
	                    } else {
		                    // Download through the background service, then start the play intent
		
		            		Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
            					getApplicationContext(), AudioCacheService.class);
		
		            		downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
		            		downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
		            		downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", playLocalIntent);
		            		startService(downloadIntent);
	                    }

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio71296");
					} else {
						Toast.makeText(
								Radio71296.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
                }
            }
	        break;
        }
        case MENU_GROUP_STREAM: {
            if (currentPlaylist != null) {
				final AudioItem audioItem = currentPlaylist.getItem(position);
				// Starts a download without auto-play, directly or through an intent when the
				// cache service is unbound.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
			            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
			                    getApplicationContext(), AudioCacheService.class);
	            		intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
	            		intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                		startService(intent);
		        	} else {
			            cacheService.downloadFile(audioItem.uri);
		        	}
                }
            }
	        break;
        }
        case MENU_GROUP_CHECKREMOTE: {
            if (currentPlaylist != null && cacheService != null) {
				final AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
	                // Requires a bound cache service; nothing happens otherwise.
	                cacheService.cancelDownload(audioItem.uri);
				}
            }
	        break;
        }
        case MENU_GROUP_PLAYLOCAL:
        case MENU_GROUP_PLAYCACHE:
            playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio71296");
            break;
        case MENU_GROUP_PAUSE:
            // Only if the service is playing this playlist and this track
            if (audioService != null && currentPlaylist != null
                    && currentPlaylist.isSameAs(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getPauseAction(), null, Radio71296.this, audioService
                        .getClass());
                startService(intent);
            }
	        break;
        case MENU_GROUP_STOP:
            // Only if the service is playing this playlist and this track
            if (audioService != null && currentPlaylist != null
                    && currentPlaylist.isSameAs(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getStopAction(), null, Radio71296.this, audioService
                        .getClass());
            	startService(intent);
            }
	        break;
        case MENU_GROUP_CACHING:
            // Resets the row's cache progress to 0, first stopping playback if that row is the
            // service's current track, then redraws the list. Without a cache service only the
            // stop happens.
            if (audioService != null && currentPlaylist != null) {
                boolean changed = false;
                if (currentPlaylist.isSameAs(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(position)) {
                    // Stop audio service if playing this audio item
	            	
                    audioService.playerType = 3;
                	audioService.setAutoStart(false);
                	audioService.stopPlayback();
                	if (cacheService != null) {
                	    cacheService.setProgress(currentPlaylist.getUri(position), 0);
                	}
                	changed = true;
                } else if (cacheService != null) {
            	    cacheService.setProgress(currentPlaylist.getUri(position), 0);
            	    changed = true;
                }
                
                // Update list adapter
                
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                	    adapter.notifyDataSetChanged();
                    }
                }
            }
	        break;
        case MENU_GROUP_UNCACHE: {
            if (currentPlaylist != null) {
				final AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					// Deletes the cached file through the bound service, or through a DELETE
					// intent when unbound.
					if (cacheService == null) {
			            intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
			                    getApplicationContext(), AudioCacheService.class);
	            		intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                		startService(intent);
		        	} else {
			            cacheService.deleteFile(audioItem.uri);
		        	}
                }
            }
        	break;
        }
        default:
            return super.onContextItemSelected(item);
        }

        // Handled groups return true even when a disabled flag made them do nothing.
        return true;
    }

	/**
	 * Builds the shared text. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)", and album "B" alone gives "Song (B)". A web URL is added after a space. With no
	 * title, the URL is used by itself. A non-empty result is wrapped in the listening_to string;
	 * otherwise "" is returned.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String audioInfo = "";
		
		if (audioItem != null) {
			String audioTitle = audioItem.title;
			if (audioTitle != null && audioTitle.length() > 0) {
				String audioArtist = audioItem.artist;
				String audioAlbum = audioItem.album;
				String audioYear = audioItem.year;

				boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
				boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
				boolean hasYear = audioYear != null && audioYear.length() > 0;
				boolean hasId3 = hasArtist || hasAlbum || hasYear;
				
				if (hasId3) {
					audioInfo = audioTitle + " (";
					if (hasArtist) {
						audioInfo += audioArtist;
						if (hasAlbum) {
							audioInfo += ", " + audioAlbum;
						}
						if (hasYear) {
							audioInfo += ", " + audioYear;
						}
					} else if (hasAlbum) {
						audioInfo += audioAlbum;
						if (hasYear) {
							audioInfo += ", " + audioYear;
						}
					} else if (hasYear) {
						audioInfo += audioYear;
					}
					audioInfo += ")";
				} else {
					audioInfo = audioTitle;
				}
				
				boolean isUrl = audioItem.isRemote();
				if (isUrl) {
					if (audioInfo.length() > 0) {
						audioInfo += " ";
					}
					audioInfo += audioItem.uri;
				}
			} else {
				// Here the URI is used even when isRemote() is false.
				String sourceUrl = audioItem.uri;
				if (sourceUrl != null && sourceUrl.length() > 0) {
					audioInfo = audioItem.uri;
				}
			}
		}
		
		return audioInfo.length() > 0 ? getString(R.string.listening_to, audioInfo) : "";
	}

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, and the
	 * RecyclerView and layout manager are set up before updateTrackList can run. Saved state is
	 * restored next, then the playlist is loaded, expanded or built, unless the manager is already
	 * busy, in which case only the spinner state is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastMgr = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio71296_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		
		// Create RecyclerView

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}
		
		// Check to restore after activity restart

		boolean track_info = false;
		boolean getting_track_info = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means a track info lookup was running when the activity was
			// destroyed.
			infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			getting_track_info = infoItem != null;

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

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Check if we should auto-play
		
		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play is read only on a fresh start, so recreation does not replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayFirst = false;
		
		// Load playlist if applicable
		
		if (!Radio71296_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71296_track_types, R.array.Radio71296_track_files);
			if (playlistExpandable) {
				// Expand existing placeholders
				needRefreshAction = true;

				// One day is 86,400,000 ms; when the track info dialog was showing or being
				// fetched, 0 is passed instead.
				long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
				boolean fastRestart = track_info || getting_track_info;
				if (fastRestart) {
					maxAgeMilliSecs = 0;
				}

				loadPlaylist(maxAgeMilliSecs);
			} else {
				// Use static playlist elements
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				playlistBuilder.name = "Radio71296/radio_playlist_43";
				PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio71296_track_files,
						R.array.Radio71296_track_titles, R.array.Radio71296_track_descriptions,
						R.array.Radio71296_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				String creatorId = getClass().getName();
				resourceBuilder.creator = creatorId;
				currentPlaylist = resourceBuilder.build();
				updateTrackList();	
			}
		} else {
			if (savedInstanceState == null) {
				// Update playlist status from file list resource
				
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio71296_track_types, R.array.Radio71296_track_files);
				// The refresh action is shown only for expandable playlists.
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio71296_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}
		
		// Have the system listen for the volume control

    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
        final int layoutId = R.id.contentAdLayout;
		final LinearLayout linearLayout = (LinearLayout) findViewById(layoutId);
		AdManager.loadContentAd(this, linearLayout);
        
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }
		
		// -1 makes applyToolbarColor take the theme color.
		applyToolbarColor(-1);
	}

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
     * they are shown. Both dismiss paths of the info dialog clear showingTrackInfo so it is not
     * refilled later.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(Radio71296.this);
			trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);
			
			result = new android.support.v7.app.AlertDialog.Builder(this)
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
			
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the lookup and removes the dialog, so
					// the next request creates a fresh one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						infoItem = null;
						
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
			
		default:
			result = super.onCreateDialog(id);
			break;
		}
		
	    return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// ActionBar icons and overflow menu items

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

        // Keeps the refresh item only when needed, and replays a startProgress that arrived before
        // the menu existed.
        if (this.needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		startProgress();
        	}
        } else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final int layoutId = R.id.contentAdLayout;
        final LinearLayout linearLayout = (LinearLayout) findViewById(layoutId);
        AdManager.loadContentAd(this, linearLayout);
    }
	
	@Override
	public void onDestroy() {
		// Cancels a running lookup so its listener does not show a dialog on a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle items return false, so they are also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AudioService audioService = Radio71296.this.audioService;
		
		boolean returnValue = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
			
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio71296");
			Analytics.trackEvent("Radio", "Refresh", null);
			returnValue = true;
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                returnValue = true;
            }
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                returnValue = true;
            }
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                returnValue = true;
            }
			break;
        case R.id.share:
			String nowPlaying = "";
			// Share text comes from the service's now-playing text unless it equals no_track, with
			// a remote current item's URI appended after a space; without a service track it is
			// built from the playlist's current item, and an empty result falls back to the app
			// name.
			if (audioService != null && audioService.hasTrack()) {
	            String trackTitle = audioService.getNowPlayingText();
	            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
	            	nowPlaying = getString(R.string.listening_to, trackTitle);
	            }
	            AudioItem currentAudioItem = audioService.getCurrentItem();
	            if (currentAudioItem != null && currentAudioItem.isRemote()) {
	            	if (nowPlaying.length() > 0) {
	            		nowPlaying += " ";
	            	}
	            	nowPlaying += currentAudioItem.uri;
	            }
	            
			} else {
				final Playlist currPlaylist = currentPlaylist;
				if (currPlaylist != null && currPlaylist.getCurrentIndex() != -1) {
					AudioItem audioItem = currPlaylist.getCurrentItem();
					nowPlaying = buildNowPlayingText(audioItem);
				}
			}
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(
                        this, themeId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            
			returnValue = true;
			break;
		case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			returnValue = false;
			break;
		case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
			returnValue = false;
			break;
        case R.id.stop:
        	if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio71296.this, audioService.getClass());
        		startService(intent);
            }
        	returnValue = true;
			break;

		default:
			break;
		}
		
		return returnValue || super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();

		// Save scroll position
		
		saveListPosition();
		
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each optional section, made of heading, divider and text, is visible only for a
			// non-empty value.
			if (showingTrackInfo && trackInfoView != null) {
				String title = trackInfoTitle;
				boolean hasTitle = title != null && title.length() > 0;
				
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					String titleValue = hasTitle ? title : getString(R.string.track_has_no_title);
					titleText.setText(titleValue);
				}
				
		        View headingView = trackInfoView.findViewById(R.id.artist_heading);
		        View dividerLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				String artist = trackInfoArtist;
				boolean hasArtist = artist != null && artist.length() > 0;
				
				if (hasArtist) {
		            if (headingView != null) headingView.setVisibility(View.VISIBLE);
		            if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
		            if (headingView != null) headingView.setVisibility(View.GONE);
		            if (dividerLine != null) dividerLine.setVisibility(View.GONE);
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
		        headingView = trackInfoView.findViewById(R.id.album_heading);
		        dividerLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				String album = trackInfoAlbum;
				boolean hasAlbum = album != null && album.length() > 0;
				
				if (hasAlbum) {
		            if (headingView != null) headingView.setVisibility(View.VISIBLE);
		            if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(album);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
		            if (headingView != null) headingView.setVisibility(View.GONE);
		            if (dividerLine != null) dividerLine.setVisibility(View.GONE);
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
		        headingView = trackInfoView.findViewById(R.id.year_heading);
		        dividerLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				String year = trackInfoYear;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasYear) {
		            if (headingView != null) headingView.setVisibility(View.VISIBLE);
		            if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(year);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
		            if (headingView != null) headingView.setVisibility(View.GONE);
		            if (dividerLine != null) dividerLine.setVisibility(View.GONE);
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
		        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				String shoutcast = trackInfoShoutcast;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				
				if (hasShoutcast) {
		            if (headingView != null) headingView.setVisibility(View.VISIBLE);
		            if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(shoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
		            if (headingView != null) headingView.setVisibility(View.GONE);
		            if (dividerLine != null) dividerLine.setVisibility(View.GONE);
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
		        headingView = trackInfoView.findViewById(R.id.description_heading);
				dividerLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				String description = trackInfoDescription;
				boolean hasDescription = description != null && description.length() > 0;
				
				if (hasDescription) {
		            if (headingView != null) headingView.setVisibility(View.VISIBLE);
		            if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(description);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Scroll to scroll Y position
						
		    			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    			if (scrollView != null) {
		    				// Posted so the scroll happens after the dialog has laid out its
		    				// content.
		    				scrollView.post(new Runnable() {
		    					@Override
		    				    public final void run() {
		    				        scrollView.scrollTo(0, trackInfoScrollY);
		    				    }
		    				});
		    			}
					}
				} else {
		            if (headingView != null) headingView.setVisibility(View.GONE);
		            if (dividerLine != null) dividerLine.setVisibility(View.GONE);
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case DIALOG_TRACK_INFO_PROGRESS:
			// Chooses the lookup: a live stream uses ShoutcastInfoTask unless its status page
			// failed last time, in which case empty info is shown directly; an asset uses
			// AssetInfoTask on its file descriptor; anything else uses StreamInfoTask on the URI.
			// Each task is stored in infoTask so it can be cancelled.
			final AudioItem audioItem = infoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Live stream: read the Shoutcast status page unless it failed before
					
					if (isNewBadHtml(audioItem.uri)) {
						infoItem = audioItem;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo streamInfo) {
								// Shoutcast ICY Metadata; StreamInfo.empty() when the page failed
								
								lastBadHtml = streamInfo == StreamInfo.empty() ? audioItem.uri : null;
								showTrackInfo(audioItem, streamInfo);
							}
						};
						
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
						infoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				
				infoItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamInfo streamInfo) {
						// Shoutcast ICY Meta data, or StreamInfo.empty() with none (e.g. MP3)
						
						showTrackInfo(audioItem, streamInfo);
					}
				};
				
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String audioUrl = audioItem.uri;
						String assetsFolder = currentPlaylist != null ? currentPlaylist.folder : null;
						// Example: folder "radio" and URI "a.mp3" give "radio/a.mp3"; a null or
						// empty folder leaves the URI alone.
						String assetPath = assetsFolder != null && !"".equals(assetsFolder)
								? assetsFolder + "/" + audioUrl : audioUrl;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						infoItem = null;
						// Opening the asset failed, so the dialog is shown without stream info.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
						return;
					}
				}
				
				StreamInfoTask urlTask = new StreamInfoTask(listener);
				infoTask = urlTask;
				urlTask.execute(new String[] { audioItem.uri });
				return;
			}
			
			// No item to look up, so the progress dialog is removed by a posted runnable that runs
			// after the current show call finishes.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
		    			removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only the first grant result is checked, and the position comes from pendingIndex; the
	 * pending values are cleared afterwards whatever the outcome.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
      		case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
      			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
      			}
      			break;
      		case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
      			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      			}
      			break;
      		case MY_PERMISSIONS_REQUEST_SET_ALARM:
      			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
      			}
      			break;
            default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
        }

    	pendingRequest = -1;
    	pendingIndex = -1;
    }
	
	@Override
    protected void onRestart() {
        super.onRestart();
        
		// For expandable playlists the manager's saved status decides: EXPANDED expands again,
		// SAVED loads the file with a one-day maximum age.
		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio71296_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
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
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		if (infoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise no offset is saved.
		if (showingTrackInfo && trackInfoView != null) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
        super.onStart();

        // Reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds with the START action and player type 3; the bindPending guard prevents a second
        // bind before onServiceConnected.
        if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null,
					Radio71296.this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start through LocalBroadcastManager, so only
		// broadcasts sent within this process arrive.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastMgr.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastMgr.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastMgr.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Refreshes the display in case the service was already bound.
		updateNowPlaying();
    }

	@Override
	public void onStop() {
        super.onStop();
        
		// Save playlist if applicable
		
		if (playlistExpandable && !Radio71296_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		
        // Unbinds even if the connection is still pending, and resets both flags so onStart binds
        // again.
        if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			broadcastMgr.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastMgr.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastMgr.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clears the cached title view, stops the blink with the time left visible, removes queued
		// progress updates and collapses the refresh spinner.
		trackTitleView = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		seekBar = null;
		
	    stopProgress();
	}

	@Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorAlt) {
	    // -1 means no swatch color, so the control background is left unchanged; primaryColorAlt
	    // then goes to applyToolbarColor, where -1 falls back to the theme.
	    if (primaryColor != -1) {
            backgroundColor = primaryColor;
        	
	        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	        if (layout != null) {
		        layout.setBackgroundColor(backgroundColor);
	        }
	    }
	    
	    applyToolbarColor(primaryColorAlt);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces
     * currentPlaylist with repeat OFF and the stored shuffle mode, is synced with the service and
     * redrawn; not loaded triggers expansion from resources; an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, since isSameAs compares against the
				// old playlist.
				boolean isServicePlaylist = false;
				if (audioService != null) {
					Playlist servicePlayList = audioService.getPlaylist();
					isServicePlaylist = servicePlayList == null || servicePlayList.isSameAs(currentPlaylist);
				}
				
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = currentShuffleMode();
				
				Playlist playlist = Radio71296_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncPlaylistWith(currentPlaylist);
					
					updateTrackList();
					
					// The loaded playlist is written back to the file after the service has been
					// synced.
					savePlaylist();
					
					// isServicePlaylist starts false and becomes true only when audioService
					// exists, so the service is non-null here.
					if (isServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
					
    				updateNowPlaying();
    				if (audioService != null && isPlayingThisPlaylist()
    						&& audioService.getState() == PlaybackState.Paused) {
    					// Blink the time while paused
    					if (blinkTimer != null) {
    						blinkTimer.start();
    					}
    				}
				}
            } else if ("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServicePlaylist = false;
				if (audioService != null) {
					Playlist servicePlayList = audioService.getPlaylist();
					isServicePlaylist = servicePlayList == null || servicePlayList.isSameAs(currentPlaylist);
				}
				
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = currentShuffleMode();
				
				Playlist playlist = Radio71296_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncPlaylistWith(currentPlaylist);
					
					updateTrackList();
					
					if (isServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				stopProgress();
            } else if ("com.mivorio.dev396765.app385832.Radio71296.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					
					switch (status) {
					case ERROR_EXPANDING:
						stopProgress();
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
	 * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED updates
	 * buttons, title, time and blink and then redraws the list; POSITION_CHANGED moves the time
	 * display; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold a PlaybackState name; Enum.valueOf throws on any other
				// value, including null.
				PlaybackState playerState = PlaybackState
						.valueOf(extra);
				
				switch (playerState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
	    			if (seekBar != null) {
	    				seekBar.setProgress(0);
	    			}
                    setTimeText("0:00");
	    			break;
	    			
				case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // Clear the title unless it shows "no track"
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
		    		
				case Playing:
					// Playing
					
		    		updateNowPlaying();
					updatePlayPauseButtons(true);
	                if (blinkTimer != null && timeCurrentView != null) {
	                	blinkTimer.stop();
	    				timeCurrentView.setVisibility(View.VISIBLE);
	                }
	    			break;
		    		
				case Paused:
					// Paused
					
					updatePlayPauseButtons(false);
	                if (blinkTimer != null) {
	                	// The time starts blinking until a later state change stops it.
	                	blinkTimer.start();
	                }
		    		break;
		    		
				default:
					break;
				}
				
				// Update service list adapter
				
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				// SeekPosition
				
		    	if (seekBar != null) {
		    		// SEEK_POSITION defaults to 0 when missing.
		    		int playbackPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(playbackPosition);
		    		setTimeText(TimeFormatter.format(playbackPosition));
		    	 } else {
						int playbackPosition = intent
								.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(playbackPosition));
		    	 }
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// NowPlaying
				
        		String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
        		// An empty text shows no_track; a non-empty text arriving while the service is
        		// stopped blanks the title unless it currently shows no_track.
        		if (nowPlaying == null || nowPlaying.length() == 0) {
        			nowPlaying = getString(R.string.no_track);
        		} else {
        			if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
        			}
				}
        		setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (extra != null) {
					setTrackTitle(extra);
				}
			}
		}
	}
}
