/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback by
 * sending intents to an AudioService that it binds in onStart and unbinds in onStop. The playlist
 * is built straight from resource arrays, or, when it is expandable, comes from
 * Radio71341_PlaylistManager through load, expand and save intents whose results arrive as local
 * broadcasts handled by PlaylistManagerReceiver. The same onStart and onStop pair registers and
 * unregisters three local receivers, and AudioServiceReceiver keeps the title, elapsed time, seek
 * bar and buttons in step with the service. Most methods test the shared audioService and playlist
 * fields for null before acting, and isPlayingThisPlaylist decides whether service events concern
 * this screen. Per-track context menu entries lead to track info dialogs filled by background
 * tasks, ringtone setting after a two-step permission flow, sharing, and audio cache downloads.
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

/**
 * Passes itself as click, track click and context menu listener to the TrackListAdapter that
 * refreshList creates, so list rows report back into onTrackClick and onCreateTrackContextMenu
 * here.
 */
public class Radio71341 extends MivorioActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener,
		TrackListAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * The value -1 means the theme has not been looked up yet; onCreate fills it once from
	 * AppUtils.getThemeId, and both share fallbacks pass it to AppUtils.getAppName.
	 */
	int themeId = -1;
	/**
	 * Sets a ringtone, notification or alarm sound once external storage may be written. The
	 * request code (1, 2 or 3) and the playlist index are parked in pendingRingtoneRequest and
	 * pendingRingtoneItem first, so that the permission callbacks can resume the same operation
	 * later. Without the permission it either explains first or asks at once, then returns and
	 * leaves onRequestPermissionsResult to finish the work.
	 */
	private void requestRingtonePermission(int ringtoneType, int index) {
		pendingRingtoneRequest = ringtoneType;
		pendingRingtoneItem = index;
		// Checked on every call, because the user can revoke the permission between two requests.
		int check = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (check != PackageManager.PERMISSION_GRANTED) {
			// The platform answers true here once the user has declined this permission before
			// without asking not to be asked again, so a short explanation is shown before the
			// system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The pending request code doubles as the permission request
									// code, so onRequestPermissionsResult can map 1, 2 and 3 back
									// to a ringtone type.
									ActivityCompat.requestPermissions(Radio71341.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears both pending fields, so a later activity
									// result or permission result cannot replay an operation the
									// user refused.
									pendingRingtoneRequest = -1;
									pendingRingtoneItem = -1;
									break;
								}
							}
						}
						,new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneRequest = -1;
								pendingRingtoneItem = -1;
							}
						}
						);
			} else {
				// No explanation is needed, so the request goes out directly with the ringtone
				// request code as its request code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
			// Nothing more happens here; the answer arrives later through
			// onRequestPermissionsResult, which sets the sound and clears the pending fields
			// itself.
			return;
		}
		
		// We have permission to write to external storage. Process the operation.
		// Request codes 1, 2 and 3 map to the ringtone types 1, 2 and 4.
		switch (ringtoneType) {
		case 1:
			setRingtoneForType(index, 1);
			break;
		case 2:
			setRingtoneForType(index, 2);
			break;
		case 3:
			setRingtoneForType(index, 4);
			break;
		}
		// Reached only on the granted path, after the sound was handed off, so the parked request
		// cannot run a second time.
		pendingRingtoneRequest = -1;
		pendingRingtoneItem = -1;
	}
	
	/**
	 * Starts the playlist manager service with a LOAD action for the JSON file of this screen,
	 * passing maxAge as its MAX_AGE_MILLISECS extra. onCreate passes a day or 0 and onRestart
	 * passes a day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.action.LOAD", null, this,
				Radio71341_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71341_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Interface to the current AudioService. Note that the activity may not
	 * be bound to the service when this value is set. The value of audioService
	 * may be null.
	 */
	private AudioService audioService;
	/**
	 * Set only in cacheConnection.onServiceConnected; the activity's uses test it for null and,
	 * where they can, fall back to starting AudioCacheService with an explicit intent instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Non-null exactly while registered: onStart creates and registers it only when null, onStop
	 * unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The manager for the broadcasts we receive from the AudioService.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Follows the same lifecycle as playlistReceiver, through the local broadcast manager rather
	 * than the system one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, which
	 * setRingtoneForType starts.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Player type read from the preferences when the activity starts.
	 */
	private PlayerType audioPlayerType = PlayerType.STREAM;
	/**
	 * Holds 1, 2 or 3 while a ringtone, notification or alarm request waits for a permission
	 * answer, and -1 when nothing is waiting.
	 */
	private int pendingRingtoneRequest = -1;
	/**
	 * Playlist index of the track the waiting request applies to, or -1; onActivityResult replays
	 * the request only when both pending fields are set.
	 */
	private int pendingRingtoneItem = -1;
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected String getActivityTypeForAnalytics() {
	    return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Radio71341_activity_title);
	}
	
	/**
	 * Lower-cases the joined string, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Radio" + "_event").toLowerCase();
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activity class names come from a string array resource rather than
		// from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
	    // Delegates the reachability test to the shared checker with the fixed key "material".
	    return parentChecker.isReachable(this,  "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * The Toast reused for posting notifications from the activity.
	 */
	private Toast toast = null;
	/**
	 * Starts at a placeholder value; applyToolbarColor, which onCreate calls at its end, replaces
	 * it unless no toolbar theme resource can be found.
	 */
	private int themeColor = -536870913;
	/**
	 * Starts equal to the placeholder and is set by applyToolbarColor to the theme's secondary
	 * color, or to themeColor when there is no toolbar theme.
	 */
	private int themeColorDark = -536870913;
	/**
	 * Taken from the muted dark swatch in onToolbarSwatchReady and used as the background of the
	 * music controls.
	 */
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle; it is saved and restored with the instance state, and
	 * comparing it with the no_track string decides whether a stop erases the title.
	 */
	private String statusText;
	
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop, which is why playTrack
	 * binds again only while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop unbinds even a bind that is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * This flag and the next two start false, so onCreateTrackContextMenu leaves out those entries
	 * and onContextItemSelected ignores those groups while they stay false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Governs both the share entry of the track context menu and the handling of group 4.
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by the blink runnable on each tick, so the elapsed time shows and hides in turn
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posts run on the main thread; task listeners
	 * use it to touch dialogs and views from there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * These fields hold the content of the track info dialog (id 2); onSaveInstanceState stores
	 * them and onCreate reads them back, so the dialog can be shown again after a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose track info is being fetched; it is saved as the GettingTrackInfo parcelable
	 * so that a recreated activity can fetch it again, and cleared when a result or error arrives.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info task, cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The last web page fetched from the Shoutcast 7.html server that
	 * could not be parsed as a valid 7.html page. It's safe to ask for
	 * information about the stream again when this value is null, or
	 * not equal to the URI of the server.
	 */
	volatile String lastBadHtml;
	/**
	 * Decides whether the playlist comes from the playlist manager or straight from resources, and
	 * whether onRestart reloads it and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays as soon as both a playlist and the service are available;
	 * refreshList and the service connection clear it after acting.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Set true when a non-configuration instance is retained and set back to false in onPause.
	 */
	private boolean retainingInstance;
	
	// Information used by the activity and / or the adapter
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Views and action items
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * then expands the item, and the value is kept across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists in onCreate.
	 */
	private boolean needRefreshAction;
	
	/**
	 * An AsyncTask that syncs the playlist to the audio cache.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Every read goes through this reference, so it must be assigned before execute is called;
		 * doInBackground dereferences it on its first line.
		 */
		Radio71341 activity;
		@Override
		protected final Boolean doInBackground(Void... params) {
			if (activity.playlist == null || activity.audioCacheService == null) {
				// Can't sync the playlist yet
				if (activity.playlist != null) {
				}
				return false;
			}
			boolean result = false;
			// Gates every file check below, so while it is false each downloaded item is marked as
			// not downloaded and each DOWNLOADED state falls back to NONE.
			boolean isNetworkActive = NetworkState.isStorageReadable();
			// Queued downloads are started only while this is true; on a false value they stay
			// queued for a later pass.
			boolean downloadFiles = NetworkState.isConnected();
			
			// Check the status of all the items
			if (activity.audioService != null) {
				// With the service present, the walk also starts queued downloads and corrects
				// playing states; the else branch only checks files.
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// Only the item playing in the service's playlist is current
				AudioItem currentItem = (isCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty());
				
				// The size is read once, so the loop bound does not follow changes to the playlist
				// made during the walk.
				int n = activity.playlist.size();
				for (int i = 0; i < n; i++) {
					// Checked per item, so the cancel(true) in onStop stops the walk between
					// items.
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String cachedUri = item.uri;
					boolean isCurrentItem = item.isSameAs(currentItem);
					// Only items the cache knows as downloaded are examined; the others keep
					// whatever state they have.
					if (activity.audioCacheService.isDownloaded(cachedUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(cachedUri);
						// The downloaded flag is set but the file may be gone, in which case the
						// flag is cleared.
						if (cacheItem.downloaded) {
							// Check to see if we can still access the file
							boolean wasReady =
								(isNetworkActive &&
									activity.isCachedFileReady(cacheItem.fileName));
							if (!wasReady) {
								activity.audioCacheService.setDownloaded(cachedUri, false);
								result = true;
							}
						} else {
							// The state says DOWNLOADED while the flag is clear: the flag is
							// restored when the file exists, otherwise the state is reset to NONE.
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isReady =
									(isNetworkActive &&
										activity.isCachedFileReady(cacheItem.fileName));
								if (isReady) {
									activity.audioCacheService.setDownloaded(cachedUri, true);
								} else {
									activity.audioCacheService.setStatus(cachedUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
						// The state is read from the cache item fetched before the calls above.
						CacheItem.CacheState state = cacheItem.state;
						// A QUEUED item starts downloading only when it is downloadable and not a
						// live stream.
						if (downloadFiles && state == CacheItem.CacheState.QUEUED) {
							// Start downloading the selected file
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.downloadFile(item.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) {
							// These states should be changed unless they
							// apply to the current item
							if (!isCurrentPlaylist || !isCurrentItem) {
								// A PLAYING or STREAMING mark on an item that is not the service's
								// current item is demoted to STOPPED.
								activity.audioCacheService.setStatus(cachedUri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
					}
					// For the current item, PLAYING is replaced by STREAMING when the service
					// streams, and PAUSED is used when paused; in any other state the continue
					// leaves the record alone.
					if (isCurrentPlaylist && isCurrentItem) {
						CacheItem.CacheState state = null;
						if (activity.audioService.isPlaying()) {
							state = CacheItem.CacheState.PLAYING;
							if (activity.audioService.isStreaming()) {
								state = CacheItem.CacheState.STREAMING;
							}
						} else if (activity.audioService.isPaused()) {
							state = CacheItem.CacheState.PAUSED;
						} else {
							// Do not update the state
							continue;
						}
						
						activity.audioCacheService.setStatus(cachedUri, state);
						result = true;
					}
				}
			} else {
				// Without the service only the downloaded flags are checked; no downloads start
				// and no playing states change.
				int n = activity.playlist.size();
				for (int i = 0; i < n; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String cachedUri = item.uri;
					if (activity.audioCacheService.isDownloaded(cachedUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(cachedUri);
						if (cacheItem.downloaded) {
							// Check to see if we can still access the file
							boolean wasReady =
									(isNetworkActive &&
										activity.isCachedFileReady(cacheItem.fileName));
							if (!wasReady) {
								activity.audioCacheService.setDownloaded(cachedUri, false);
								result = true;
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isReady =
									(isNetworkActive &&
										activity.isCachedFileReady(cacheItem.fileName));
								if (isReady) {
									activity.audioCacheService.setDownloaded(cachedUri, true);
								} else {
									// We lost our cached file.
									activity.audioCacheService.setStatus(cachedUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task leaves the list alone.
			if (isCancelled()) {
				return;
			}
			// Only a true result redraws the whole list through notifyDataSetChanged.
			boolean fresh = (result == true);
			if (fresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private CacheSyncTask cacheSyncTask;
	
	// Information used by the activity and / or the adapter
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. onServiceConnected may swap in the service's own instance of
	 * the same playlist, and PlaylistManagerReceiver replaces it with a loaded or expanded one.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoTask trackInfoLoader;
	/**
	 * View displayed in a dialog when showingTrackInfo is true.
	 */
	private View trackInfoView;
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained until the next onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onDestroy() {
		// The task is cancelled and the references dropped before the superclass tears the
		// activity down.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Builds the share text for an item. With a title, the artist, album and status metadata
	 * follow in brackets, separated by commas, and a shareable URI follows after a space. Example:
	 * title "T", artist "A", album "B" and metadata "M" give "T (A, B, M)". With only metadata the
	 * result is "T (M)", with no comma. With no title the URI is used alone, shareable or not;
	 * with neither, the text is empty. Non-empty text is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				// The year field is what this method uses as the metadata part of the text.
				String shoutcastMetadata = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasShoutcastMetadata = (shoutcastMetadata != null &&
						shoutcastMetadata.length() > 0);
				StringBuilder builder;
				
				nowPlaying = item.title;
				if (hasArtist || hasAlbum || hasShoutcastMetadata) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += (", " + album);
						}
						if (hasShoutcastMetadata) {
							builder = new StringBuilder();
							builder.append(nowPlaying);
							builder.append(", ").append(shoutcastMetadata);
							nowPlaying = builder.toString();
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasShoutcastMetadata) {
							builder = new StringBuilder();
							builder.append(nowPlaying);
							builder.append(", ").append(shoutcastMetadata);
							nowPlaying = builder.toString();
						}
					} else if (hasShoutcastMetadata) {
						builder = new StringBuilder();
						builder.append(nowPlaying);
						builder.append(shoutcastMetadata);
						nowPlaying = builder.toString();
					}
					nowPlaying += ")";
				}
				// Only remote items get their URI appended, after a space; local ones end at the
				// bracketed part.
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		// An empty result is returned as is, so callers can detect it and substitute their own
		// fallback text.
		String shareText = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
		return (shareText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 marks the return from the write settings screen opened by
		// requestWriteSettingsPermission. The result code is not consulted; canWriteSettings is
		// asked instead, and a granted answer continues with the storage permission step for the
		// parked request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The user granted us settings control
				if (pendingRingtoneRequest != -1 && pendingRingtoneItem != -1) {
					requestRingtonePermission(pendingRingtoneRequest, pendingRingtoneItem);
				}
			} else {
				// Without settings access the parked request is dropped.
				pendingRingtoneRequest = -1;
				pendingRingtoneItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Routes the control buttons. Play hands this playlist to the service and sends a play intent;
	 * pause and stop send the matching service actions. Previous and next go through the service
	 * only while it plays this playlist, and otherwise just move the local index and redraw.
	 * Shuffle toggles between two modes and repeat cycles through three.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (this.audioService == null) {
				return;
			}
			// The playlist is handed over before the intent is sent, so the service plays this
			// list at the given index.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			Intent intent = new Intent(
					this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			// Without a playlist, index 0 is sent.
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
					(this.playlist != null ? this.playlist.getCurrentIndex() : 0));
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			this.startService(intent);
			final String playEvent = getAnalyticsEventName();
			final String playActivity = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio71341");
		} else if (viewId == R.id.pause) {
			if (this.audioService == null) {
				return;
			}
			Intent intent = new Intent(
					this.audioService.getPauseAction(),
					null, this, this.audioService.getClass());
			this.startService(intent);
		} else if (viewId == R.id.stop) {
			if (this.audioService == null) {
				return;
			}
			Intent intent = new Intent(
					this.audioService.getStopAction(),
					null, this, this.audioService.getClass());
			this.startService(intent);
		} else if (viewId == R.id.prev) {
			// isPlayingThisPlaylist also proves audioService is non-null, so the service getters
			// below are reachable.
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						this.audioService.getPreviousAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				// Only the selection moves; nothing starts playing.
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(
						this.audioService.getNextAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Anything other than SEQUENTIAL counts as shuffle, so the press switches shuffle off.
			if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// A missing playlist counts as OFF, so the first press selects ONE_TRACK; the cycle is
			// OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Negative indexes from the adapter are ignored; other indexes play through playTrack and are
	 * counted as a play.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		final String playEvent = getAnalyticsEventName();
		final String playActivity = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71341");
	}
	
	/**
	 * False without a cache service or with an empty path; otherwise the cache service resolves
	 * the name to a path and the file must exist there.
	 */
	private boolean isCachedFileReady(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0 &&
			new File(this.audioCacheService.getFilePath(path)).exists();
	}
	
	/**
	 * The menu item id carries the playlist index, as onCreateTrackContextMenu passes it to
	 * menu.add, and the group id selects the action. Groups 11 to 19 are handled here as well,
	 * although onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An id of -1 carries no track index, so it goes to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 6:
			// Track info
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(index);
				if (track != null) {
					pendingItem = track;
					// Dialog 3 is the progress dialog; onPrepareDialog for it starts the fetch for
					// pendingItem.
					showDialog(3);
				}
			}
			break;
		case 1:
			// Ringtone
			if (ringtoneEnabled) {
				// Setting a sound may need two grants: system settings access is requested first,
				// and the storage permission follows through requestRingtonePermission with the
				// same code.
				if (canWriteSettings()) {
					// We are allowed to write and change the device settings
					requestRingtonePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			// Notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					// We are allowed to write and change the device settings
					requestRingtonePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			// Alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					// We are allowed to write and change the device settings
					requestRingtonePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					final AudioItem shareItem = this.playlist.getItem(index);
					if (shareItem != null) {
						String shareText = buildNowPlayingText(shareItem);
						// With no text for the item, the app name wrapped in listening_to is
						// shared instead.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppUtils.getAppName(this, themeId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;
		// Download and play: builds a PendingIntent that will play the track through AudioService
		// and hands it to the cache as the autoplay intent, only for downloadable items that are
		// not live streams. The play intent also carries the playlist id, the playlist manager
		// action prefix and a PendingIntent that reloads this playlist, so the service has what it
		// needs to restore the list.
		case 11:
			if (this.playlist != null) {
				// Get the track associated with the index
				AudioItem track = this.playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Create an asynchronous PendingIntent pointed at the
					// track index
					int requestCode = RequestCodes.next();
					// A local copy of the playlist reference used for the extras below.
					Playlist playlist = this.playlist;
					String title = track.title;
					Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this,
						AudioService.class);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
					}
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
						Radio71341_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
					}
					
					// Create an intent that reloads the playlist
					Intent loadIntent = Radio71341_PlaylistManager.createLoadIntent(this,
							"Radio71341_playlist.json");
					// Each getService call takes its own request code; with flags 0 an existing
					// PendingIntent that matches is reused with its old extras, so a fresh code
					// makes each one carry the current extras.
					PendingIntent loadPendingIntent =
						PendingIntent.getService(this, RequestCodes.next(),
							loadIntent, 0);
					intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					final PendingIntent pendingIntent =
						PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent != null) {
						// With the cache bound the download goes through a direct call, otherwise
						// a DOWNLOAD intent carries the URI, AUTOPLAY true and the play
						// PendingIntent to the cache service.
						if (this.audioCacheService != null) {
							this.audioCacheService.download(track.uri,
								false, true, pendingIntent);
						} else {
							// We need to request the audio cache to start
							// downloading the item.
							Intent requestIntent = new Intent(
									"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							requestIntent.putExtra(
									"com.mivorio.dev396765.app385832.extra.FROM_URI",
									track.uri);
							requestIntent.putExtra(
									"com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
							requestIntent.putExtra(
									"com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
							this.startService(requestIntent);
						}
						final String playEvent = getAnalyticsEventName();
						final String playActivity = getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio71341");
					} else {
						// Notify the user that playback cannot begin
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only, under the same downloadable, non-live rule; the fallback intent sets
		// AUTOPLAY to false.
		case 12:
			if (this.playlist != null) {
				// Get the track associated with the index
				final AudioItem track = this.playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					Intent intent;
					if (this.audioCacheService == null) {
						intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
							track.uri);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
						this.startService(intent);
					} else {
						this.audioCacheService.downloadFile(track.uri);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (this.playlist != null && this.audioCacheService != null) {
				// Get the track associated with the index
				AudioItem track = this.playlist.getItem(index);
				if (track != null) {
					this.audioCacheService.cancelDownload(track.uri);
				}
			}
			break;
		// Deletes the cached file, directly when the cache is bound and through a DELETE intent
		// when it is not.
		case 19:
			if (this.playlist != null) {
				// Get the track associated with the index
				final AudioItem track = this.playlist.getItem(index);
				if (track != null) {
					Intent intent;
					if (this.audioCacheService == null) {
						intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
								track.uri);
						this.startService(intent);
					} else {
						this.audioCacheService.deleteFile(track.uri);
					}
				}
			}
			break;
		// Both groups play the track at the index.
		case 14:
		case 15:
			playTrack(index);
			final String playEvent = getAnalyticsEventName();
			final String playActivity = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio71341");
			break;
		// Pauses only when the index is the current item of the playlist the service holds;
		// autostart is switched off first.
		case 16:
			if (this.audioService != null) {
				// Test whether this item is playing
				boolean shouldPause = ((this.playlist != null) &&
					this.playlist.isSameAs(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(index));
				if (shouldPause) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					Intent intent = new Intent(
						this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		case 17:
			if (this.audioService != null) {
				// Test whether this item is playing
				boolean shouldStop = ((this.playlist != null) &&
						this.playlist.isSameAs(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(index));
				if (shouldStop) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					Intent intent = new Intent(
						this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		// Stops and rewinds. When the index is the service's current track, playback is stopped
		// with a direct call and its saved progress is reset to 0; otherwise only the saved
		// progress is reset, which needs the cache service. The list is redrawn only when one of
		// these happened.
		case 18:
			if (this.audioService != null && this.playlist != null) {
				// Test whether this item is playing
				boolean shouldStop = (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(index));
				boolean changed = false;
				if (shouldStop) {
					// Release the player
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					this.audioService.stopPlayback();
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(
							this.playlist.getUri(index), 0);
					}
					changed = true;
				} else {
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(
								this.playlist.getUri(index), 0);
						changed = true;
					}
				}
				if (changed) {
					RecyclerView.Adapter adapter
						= this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Unknown groups go to the superclass, and every handled group consumes the event by
		// returning true.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen in a fixed order: the controls are inflated and wired, then the list is
	 * set up before any playlist is built, because refreshList needs recyclerView and
	 * layoutManager. Saved state is restored next, and finally the playlist source is chosen: the
	 * manager when the playlist is expandable, resource arrays when it is not, or nothing yet when
	 * the manager is already loading and its broadcast will deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		super.setToolbarTitle(R.string.Radio71341_activity_title);
		// The stub gets the radio controls layout before inflating; when no stub is found, the
		// layout already present is used as is.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Override the default-found layout file
			viewStub.setLayoutResource(R.layout.radio_controls);
			
			// Clear the inflated ID
			viewStub.setInflatedId(View.NO_ID);
			
			// With the inflated id set to NO_ID, the inflated root keeps the id from its own
			// layout.
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Attach listeners to buttons
        this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		this.stopButton = (ImageButton) findViewById(R.id.stop);
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
        
        // Enable view recycling
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // List rows do not change the size of the RecyclerView, which lets it skip some layout
        // passes.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Look up the accent color once
        if (this.themeId == -1) {
			// Looked up once per instance; a later onCreate on the same instance keeps the value.
			this.themeId = AppUtils.getThemeId(this);
		}
		
		// Becomes true when the track info dialog was showing or a fetch was interrupted, and then
		// makes the playlist load below ask for a maximum age of 0.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = this.showingTrackInfo;
			
			// Get the last URI of a 7.html stream we got an invalid
			// XML from
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A fetch interrupted by the recreation is resumed because pendingItem is set again.
			this.pendingItem = 
				savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			// The title line is restored at once, before the service reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent sourceIntent = this.getIntent();
		if (sourceIntent != null) {
			// Only a fresh start reads the AutoPlayTrack extra, so a rotation does not restart the
			// track; -1 means no track.
			this.autoPlayTrack = savedInstanceState == null ? sourceIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			sourceIntent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// When the manager is not busy, the activity decides the source itself; otherwise it waits
		// for the manager's broadcast.
		if (!Radio71341_PlaylistManager.isLoading(this)) {
			// Is this playlist expandable?
			this.playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio71341_track_types,
				R.array.Radio71341_track_files);
			if (this.playlistExpandable) {
				// The playlist is expandable.
				this.needRefreshAction = true;
				// Example: on a cold start with no dialog pending, the load asks for a day,
				// DAY_IN_MILLIS; with the info dialog showing or pending it asks for 0.
				boolean fullShow = (!this.showingTrackInfo && !trackInfoPending);
				this.loadPlaylist(fullShow ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Load the playlist from the static definition
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A fixed playlist name; expandPlaylist uses the same one.
				builder.name = "Radio71341/radio_playlist_84";
				builder = builder.fromResources(
					this, R.array.Radio71341_track_files,
					R.array.Radio71341_track_titles,
					R.array.Radio71341_track_descriptions,
					R.array.Radio71341_track_types);
				// The list is built from the resource arrays with the saved shuffle mode and
				// repeat OFF, and is marked as owned by this class.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaybackMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				// The adapter is attached at once, since no broadcast will arrive for a static
				// playlist.
				this.refreshList();
			}
		} else {
			// On a fresh start while the manager is loading, expandability is worked out again,
			// since there is no saved state to read it from.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio71341_track_types,
					R.array.Radio71341_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// While the manager is expanding, progress is shown until PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING broadcast hides it.
			if (Radio71341_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// The hardware volume keys change the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		// Only the rotation is stored; a null display leaves it at -1.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// Passing -1 selects the theme fallback, so the controls are tinted before any toolbar
		// swatch arrives.
		this.applyToolbarColor(-1);
	}
	
	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. The view of
	 * dialog 2 is kept in trackInfoView so that onPrepareDialog can fill it, and both closing
	 * paths clear showingTrackInfo so that a recreation does not show it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			// Track info
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The same trackInfoView is reused each time dialog 2 is prepared, and onPrepareDialog
			// fills it from the trackInfo fields.
			AlertDialog.Builder alertBuilder = new
				AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Radio71341.this.showingTrackInfo = false;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio71341.this.showingTrackInfo = false;
                    }
                });
			dialog = alertBuilder.create();
			break;
		case 3:
			// Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress stops the fetch and removes dialog 3, so the next
			// showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Radio71341.this.trackInfoTask != null) {
						Radio71341.this.trackInfoTask.cancel(true);
						Radio71341.this.trackInfoTask = null;
						Radio71341.this.pendingItem = null;
						Radio71341.this.removeDialog(3);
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
	 * Inflates the radio options menu and trims it. The share action is pinned to the toolbar or
	 * removed according to shareMenuEnabled. The refresh item is kept only when needRefreshAction
	 * is set, and a progress display requested before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// Always show the share action
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// showRefreshAction now finds refreshMenuItem and expands it, which clears
			// progressWhenReady.
			if (this.progressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			// Clearing the reference keeps showRefreshAction from expanding an item that is not in
			// the menu.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Builds the track context menu with the playlist index as each item id, so
	 * onContextItemSelected can find the track again; the group ids are the action codes that
	 * method switches on. An invalid index or a missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
	    if (this.playlist != null && this.playlist.isValidIndex(index)) {
	    	AudioItem item = this.playlist.getItem(index);
	    	if (item != null) {
	    		menu.setHeaderTitle(item.title);
	    		// Track info is offered only when the item exists; the other entries follow their
	    		// flags.
	    		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
		    // Ringtone needs a phone radio as well, matching the check setRingtoneForType makes
		    // before setting a ringtone.
		    if (this.ringtoneEnabled && this.hasCellularPhone()) {
		    	menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		    }
		    if (this.notificationEnabled) {
		    	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		    }
		    if (this.alarmEnabled) {
		    	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		    }
		    if (this.shareEnabled) {
		    	menu.add(4, index, 0, R.string.audio_context_menu_share);
		    }
	    }
	}
	
	/**
	 * The content ad is loaded again once the superclass has handled a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Handles the options menu. Refresh saves the scroll position and expands the playlist. Share
	 * builds its text from the service's now-playing text when the service has a track, from the
	 * current playlist item otherwise, and from the app name as a last resort. Repeat entries need
	 * a playlist and shuffle entries always fall through to the superclass after applying.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.refresh:
			// The scroll position is saved first so that refreshList can return to it after the
			// expanded playlist arrives.
			this.saveScrollPosition();
        	this.expandPlaylist();
        	final String refreshEvent = getAnalyticsEventName();
        	final String refreshActivity = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio71341");
			Analytics.trackEvent("Radio", "Refresh", null);
			return true;
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(
						this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			}
			return true;
		case R.id.share:
			String shareText = "";
			// Example: the service reports "Song" for a remote item with URI U, which gives
			// listening_to("Song") followed by a space and U.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getNowPlayingText();
				// The no_track placeholder is not worth sharing and leaves the text empty.
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title); 
				}
				// A remote URI is still appended when the now-playing text was empty, and then it
				// stands alone.
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += (" " + currentItem.uri);
					} else {
						shareText += currentItem.uri;
					}
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				// Used when the service holds no track but the playlist has a current index.
				shareText = buildNowPlayingText(this.playlist.getCurrentItem());
			}
			// The app name is shared when every other source gave nothing.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			return true;
		// Without a playlist these entries break out of the switch and go to the superclass.
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		// The shuffle entries change the mode and still pass the item to the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The list position is saved every time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveScrollPosition();
		this.retainingInstance = false;
	}
	
	/**
	 * Dialog 2 is filled from the trackInfo fields; each optional section (artist, album, year,
	 * stream metadata, description) shows its heading, line and text only when its value is not
	 * empty and hides all three otherwise. Dialog 3 starts the fetch that will later replace it
	 * with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// A stale preparation after the dialog was closed leaves the views as they are.
			if (!this.showingTrackInfo) {
				break;
			}
			if (this.trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = this.trackInfoTitle;
					// An empty or missing title shows the track_has_no_title string.
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					// Configure the views
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the views
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					// Configure the views
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the views
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					// Configure the views
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the views
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					// Configure the views
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the views
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					// Configure the views
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						// The post runs after layout, when scrollTo can reach the saved offset;
						// setting it before layout could leave the view at the top.
						if (scrollView != null) {
							// Try to restore the scroll state after things are laid out
							scrollView.post(new Runnable() {
		                        @Override
		                        public void run() {
		                        	scrollView.scrollTo(0, Radio71341.this.trackInfoScrollY);
		                        }
							});
						}
					}
				} else {
					// Hide the views
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Starts the fetch for pendingItem. Live streams ask the stream server for its status page
		// unless this URI is the one that failed to parse before, in which case the info is shown
		// without it. Assets are read through an AssetFileDescriptor, and other items through
		// their URI. Results go through handler.post, so the dialogs change on the main thread.
		case 3:
			final Handler handler = this.handler;
			final Radio71341 activity = this;
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// isNewBadHtml is true only for a non-null URI that differs from lastBadHtml.
					if (isNewBadHtml(item.uri)) {
						// Ask the stream server for its 7.html status page
						activity.pendingItem = item;
						ShoutcastInfoTask task =
							new ShoutcastInfoTask(new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamInfo info) {
									activity.showTrackInfo(item, info);
								}
							});
						activity.trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// The status page of this stream could not be parsed
						// before. Show the track info without it.
						activity.showTrackInfo(item, StreamInfo.empty());
					}
					break;
				}
				// For files, the listener copies title and description from the item and artist,
				// album and year from the tag info, using empty strings when info is null, then
				// swaps the progress dialog for dialog 2.
				activity.pendingItem = item;
				// Get ID3 info for the file
				TrackInfoTask.Listener id3Listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final StreamInfo info) {
						activity.trackInfoTask = null;
						activity.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Make the dialog go away
									activity.removeDialog(3);
									activity.trackInfoTitle = item.title;
									activity.trackInfoArtist = (info != null ? info.artist : "");
									activity.trackInfoAlbum = (info != null ? info.album : "");
									activity.trackInfoYear = (info != null ? info.year : "");
									activity.trackInfoShoutcast = "";
									activity.trackInfoDescription = item.description;
									activity.trackInfoScrollY = 0;
									activity.showingTrackInfo = true;
									activity.showDialog(2);
									// The label compares info with StreamInfo.empty() by
									// reference.
									Analytics.trackEvent("Radio", "Show Track Info",
										(info != StreamInfo.empty() ? "Valid ID3" : "Invalid ID3"));
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(id3Listener);
					activity.trackInfoTask = assetTask;
					try {
						String rawUri = item.uri;
						String audioFolder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses the URI alone.
						String path = (audioFolder != null && !"".equals(audioFolder) ?
							audioFolder + "/" + rawUri : rawUri);
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
					} catch (IOException e) {
						// A missing asset throws here; the state is cleared and the progress
						// dialog is removed, so the screen does not stay stuck on it.
						e.printStackTrace();
						activity.trackInfoTask = null;
						activity.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Make the dialog go away
									activity.removeDialog(3);
									Analytics.trackEvent("Radio",
										"Show Track Info", "Error (Asset File)");
								}
							});
						}
					}
					break;
				}
				// Other items are read through their URI.
				StreamInfoTask fileTask = new StreamInfoTask(id3Listener);
				activity.trackInfoTask = fileTask;
				fileTask.execute(new String[] { item.uri });
			} else {
				// Get rid of the dialog
				if (handler != null) {
					// Without an item there is nothing to fetch, so the progress dialog is only
					// removed.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Make the dialog go away
							activity.removeDialog(3);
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
	 * True only while the external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Returns true unless the telephony service reports PHONE_TYPE_NONE, so a missing
	 * TelephonyManager counts as a phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = true;
		if (telephonyManager != null && telephonyManager.getPhoneType() ==
				TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Before Android 6.0 the permission is granted at install time, so this is always true there;
	 * from then on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Explains why system settings access is needed, then opens the system screen for this package
	 * with request code 50, whose return onActivityResult handles. The request is parked first,
	 * and declining or cancelling drops it.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType,
			int index) {
		pendingRingtoneRequest = ringtoneType;
		pendingRingtoneItem = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneRequest = -1;
						pendingRingtoneItem = -1;
						break;
					}
		        }
		}
		,new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                    	pendingRingtoneRequest = -1;
                    	pendingRingtoneItem = -1;
                }
            });
	}
	
	/**
	 * For expandable playlists the ads are refreshed and the list is reconciled with the manager:
	 * an EXPANDED status expands again, a SAVED status loads the saved file with a day as maximum
	 * age, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio71341_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. An empty grantResults array, as
	 * for an interrupted request, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForType(pendingRingtoneItem, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForType(pendingRingtoneItem, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Request code 3 stands for the alarm, which is ringtone type 4.
				setRingtoneForType(pendingRingtoneItem, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
			break;
		}
		// The pending fields are cleared for every request code, including those passed to the
		// superclass.
		pendingRingtoneRequest = -1;
		pendingRingtoneItem = -1;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Writes every key that onCreate reads back. The scroll offset of the info dialog is read from
	 * the live view only while the dialog shows; otherwise the key is omitted and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (this.pendingItem != null) {
			// Store this for later
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		// Store the last URI of a 7.html stream we got an invalid
		// XML from
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	/**
	 * Reads the player type from the preferences, binds AudioService with the START action and
	 * registers the three local receivers. The guard on serviceBound and bindRequested keeps a
	 * second start from binding again while a connection is pending. updateProgressUi returns at
	 * once unless the service is set and plays this playlist.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.audioPlayerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent service = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
				null, this, AudioService.class);
			service.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service for the binding if it is not running yet.
			bindService(service, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Registered in onStart and unregistered in onStop, so status broadcasts reach the screen
		// only while it is visible.
		if (this.audioServiceReceiver == null) {
			// Register the broadcast receiver to receive status updates
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			// Register the broadcast receiver to receive playlist updates
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		this.updateProgressUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, unbinds the service, unregisters the receivers, drops cached views, stops
	 * the blinking and the progress updates, and collapses the refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			// Check the playlist state
			if (!Radio71341_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds when bindService was called, even if the connection never arrived, because the
		// binding exists from the call onwards.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Dropping these references makes the next use look the views up again, and a null
		// trackTitleView makes updateProgressUi set the title once more.
		this.trackTitleView = null;
		this.seekBar = null;
		if (this.blinkTask != null) {
			this.blinkTask.stop();
		}
		// The progress runnable is removed from the view it was posted to, and the time is left
		// visible in case the blinking left it hidden.
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressRunnable);
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
		this.hideRefreshAction();
	}
	
	/**
	 * A mutedDark of -1 leaves the controls background unchanged, and a mutedDefault of -1 makes
	 * applyToolbarColor fall back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedDark, int mutedDefault) {
		if (mutedDark != -1) {
			this.toolbarColor = mutedDark;
			LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControlsLayout != null) {
				audioControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColor(mutedDefault);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Tints the play, pause and stop buttons and the title and time texts with themeColor, which
	 * comes from the swatch or the toolbar theme. A mutedDefault of -1 with no toolbar theme
	 * resource keeps the previous themeColor.
	 */
	private void applyToolbarColor(int mutedDefault) {
		if (mutedDefault == -1) {
			// Fall back to the color of the toolbar theme
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				mutedDefault = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemedContext(this, themeRes));
				this.themeColor = mutedDefault;
			}
		} else {
			this.themeColor = mutedDefault;
		}
		// Without a toolbar theme the dark color is the same as themeColor.
		this.themeColorDark = this.themeColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.themeColorDark = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.themeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.themeColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks in turn that storage is mounted, that the index is valid, that the item is not a live
	 * stream and, for ringtones, that the device has a phone; each failure shows a toast. When all
	 * pass, SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneForType(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Only type 1, the ringtone, needs a phone; notification and alarm sounds
						// work without one.
						if (!this.hasCellularPhone() &&
								ringtoneType == 1) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * @param ringtoneType 1 for a ringtone, 2 for a notification sound, 4 for an alarm sound.
	 * @return The display name of the ringtone type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		// Accepts the types 1, 2 and 4; example: passing the request code 3 instead of type 4
		// throws IllegalArgumentException, which is why callers map 3 to 4 first.
		if (ringtoneType != 4) {
			switch (ringtoneType) {
			case 1:
				nameId = R.string.ringtone;
				break;
			case 2:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}
	
	/**
	 * Applies the mode to this playlist and to the service's playlist, which may be a different
	 * one, stores its name under PLAYLIST_MODE for getPlaybackMode to read, and shows the toast
	 * only when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toast) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist = (this.audioService != null ? this.audioService.getPlaylist() : null);
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is on disk before the toast shows.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * Tells the service through setRepeatMode, sets the local playlist field and stores the name
	 * under REPEAT_MODE; a null or empty toast is not shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				// Create the toast
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	/**
	 * Shows exactly one of play and pause, both looked up again if missing: pause only while
	 * playing and the service plays this playlist.
	 */
	private void updateControls(boolean isPlaying) {
		// Only show the pause button while this playlist is playing
		boolean playing =
				(isPlaying && this.isPlayingThisPlaylist());
		
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Example: a null URI gives false, and the URI stored in lastBadHtml gives false, so that
	 * stream is shown without asking its server again.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}
	
	/**
	 * Clears the fetch state, then on the handler swaps the progress dialog for dialog 2. With
	 * stream info, the song title follows the station title after two line separators and the
	 * metadata lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and
	 * year are cleared for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			final Radio71341 activity = this;
			final Handler handler = this.handler;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Make the dialog go away
					activity.removeDialog(3);
					
					String shoutcastMetadata = "";
					// StreamInfo.empty() is compared by reference, so only that instance means no
					// info.
					if (info != null && info != StreamInfo.empty()) {
						final String newLine = System.getProperty("line.separator");
						
						// Example: station "R" and song "S" give "R", a blank line and "S"; an
						// empty song title leaves "R" alone.
						activity.trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + newLine +
							newLine + info.getSongTitle() : item.title);
						final StringBuilder builder = new StringBuilder();
						// A status of 0 reads as offline and any other value as online.
						builder.append(activity.getString((info.status == 0 ?
							R.string.metadata_status_offline : R.string.metadata_status_online)));
						builder.append(newLine);
						builder.append(activity.getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners));
						builder.append(newLine);
						builder.append(activity.getString(R.string.metadata_peak_listeners,
							info.peakListeners));
						builder.append(newLine);
						builder.append(activity.getString(R.string.metadata_max_listeners,
							info.maxListeners));
						builder.append(newLine);
						builder.append(activity.getString(R.string.metadata_bitrate,
							info.bitrate));
						shoutcastMetadata = builder.toString();
					} else {
						activity.trackInfoTitle = item.title;
					}
					activity.trackInfoShoutcast = shoutcastMetadata;
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoDescription = item.description;
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.showDialog(2);
					boolean newBadXml = activity.isNewBadHtml(item.uri);
					Analytics.trackEvent("Radio", "Show Track Info", (newBadXml ?
						"Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}
	
	
	/**
	 * Reads the shared file named by PREFERENCES_ID, which is separate from the activity-private
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		return settings;
	}
	
	private static final String PREFERENCES_ID =
		"com.mivorio.dev396765.app385832.AudioActivity";
	
	/**
	 * Expands the refresh item when it exists; otherwise progressWhenReady stays true so
	 * onCreateOptionsMenu can show the progress later.
	 */
	private void showRefreshAction() {
		boolean showProgress = true;
		if (this.refreshMenuItem != null) {
			showProgress = false;
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = showProgress;
	}
	
	/**
	 * Always clears progressWhenReady, so a collapsed progress is not replayed by the next menu
	 * creation.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}
	
	/**
	 * Refreshes the controls only while the service plays this playlist. The title is set when no
	 * title view is cached, the elapsed time shows the position or "0:00" when it is -1, and the
	 * progress runnable is scheduled one second ahead while playing.
	 */
	private void updateProgressUi() {
		if (this.audioService == null || !this.isPlayingThisPlaylist()) {
			return;
		}
		if (this.audioService.hasTrack()) {
			if (this.trackTitleView == null) {
				this.setTrackTitle(this.audioService.getNowPlayingText());
			}
			
			int seekPosition = this.audioService.getPosition();
			if (seekPosition != -1) {
				setElapsedText(TimeFormatter.format(seekPosition));
			} else {
				setElapsedText("0:00");
			}
			
			// Check the play state and post an update to update the progress
			// bar
			boolean isPlaying = this.audioService.isPlaying();
			if (isPlaying) {
				if (this.timeCurrentView != null) {
					// Removing the runnable before posting keeps at most one update loop running,
					// however often this method is called.
					this.timeCurrentView.removeCallbacks(this.progressRunnable);
					this.timeCurrentView.postDelayed(this.progressRunnable, 1000L); 
				}
			}
		} else {
			setElapsedText("0:00");
		}
		
		this.updateControls(this.audioService.isPlaying());
	}
	
	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
	 * intent starts it, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		// Call the playlist manager
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.action.SAVE", null, this,
			Radio71341_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71341_playlist.json");
		Radio71341_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * Follows the cache connection: true after connecting and false after disconnecting.
	 */
	private boolean audioCacheBound;
	/**
	 * On connect the service comes out of the binder's serviceRef, the UI is refreshed and a
	 * paused track starts blinking. The playlists are then reconciled: when the service holds a
	 * non-empty playlist that is the same one, the activity adopts the service's instance; when it
	 * holds none or an empty one, it gets ours. A pending autoplay runs last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Radio71341.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Radio71341.this.serviceBound = true;
			Radio71341.this.updateProgressUi();
			if (Radio71341.this.audioService != null &&
					Radio71341.this.isPlayingThisPlaylist() &&
					Radio71341.this.audioService.getState() ==
								AudioService.PlaybackState.Paused) {
				Radio71341.this.startBlinking();
			}
			// Issue a command to the audio service to set the playlist reference
			if (Radio71341.this.playlist != null) {
				if (Radio71341.this.audioService != null) {
					Playlist playingPlaylist =
						Radio71341.this.audioService.getPlaylist();
					if (playingPlaylist != null &&
						playingPlaylist.size() != 0) {
						// Use the service's playlist when it is the same one
						if (Radio71341.this.playlist.isSameAs(playingPlaylist)) {
							// Adopting the service's instance means both sides share one object,
							// so the index and state shown match what the service plays.
							Radio71341.this.playlist = playingPlaylist;
							Radio71341.this.audioService.playerType = 3;
							Radio71341.this.audioService.setAutoStart(false);
							
							TrackListAdapter adapter = (TrackListAdapter)
								Radio71341.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playingPlaylist);
							}
						}
					} else {
						Radio71341.this.audioService.setPlaylist(Radio71341.this.playlist);
						Radio71341.this.audioService.playerType = 3;
						Radio71341.this.audioService.setAutoStart(false);
					}
					// A specific track takes priority over the first track, and both requests are
					// cleared so they fire only once.
					if (Radio71341.this.autoPlayTrack >= 0) {
						Radio71341.this.playTrack(Radio71341.this.autoPlayTrack);
						Radio71341.this.autoPlayTrack = -1;
						Radio71341.this.autoPlayPending = false;
					} else if (Radio71341.this.autoPlayPending) {
						Radio71341.this.playTrack(0);
						Radio71341.this.autoPlayPending = false;
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the service reference is kept until onDestroy clears it.
			Radio71341.this.serviceBound = false;
		}
	};
	/**
	 * On connect, the cache service is stored and given two file names: "audio_cache.dat" as its
	 * current file and this screen's cache file for requestMergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Radio71341.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Radio71341.this.audioCacheBound = true;
			Radio71341.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio71341.this.audioCacheService.requestMergeAndDelete("Radio71341_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Radio71341.this.audioCacheBound = false;
			Radio71341.this.trackInfoLoader = null;
		}
	};
	/**
	 * Blinks the elapsed time while playback is paused.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		// Each tick applies the current blinkVisible and then flips it; blinkVisible starts false,
		// so the first tick hides the time and the next shows it.
		@Override
		public void run() {
			if (Radio71341.this.timeCurrentView != null) {
				if (Radio71341.this.blinkVisible) {
					Radio71341.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Radio71341.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Radio71341.this.blinkVisible = !Radio71341.this.blinkVisible;
			}
		}
	});
	/**
	 * The AutoPlayTrack extra of a fresh start, or -1 when none; it is cleared once used by the
	 * service connection or refreshList.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Starting is left to BlinkTimer, which runs the toggle above.
	 */
	private void startBlinking() {
		if (this.blinkTask != null) {
			this.blinkTask.start();
		}
	}
	
	/**
	 * The time is always made visible again, so a stop during the hidden half of a blink does not
	 * leave it hidden; nothing happens while the time view is not cached.
	 */
	private void stopBlinking() {
		if (this.blinkTask != null && this.timeCurrentView != null) {
			this.blinkTask.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The seek bar is looked up when not cached, and both it and the time go back to zero.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setElapsedText("0:00");
	}
	
	/**
	 * The saved preference wins; without one the playlist's mode is used, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws when the stored text is not one of the ShuffleMode names.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Attaches the adapter on first use and otherwise hands it the new playlist, then returns to
	 * the saved list position. With both a playlist and the service, a pending autoplay runs when
	 * the service is stopped, or paused on a different playlist. Example: the service is paused on
	 * this same playlist, so nothing plays and the paused track stays current.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new TrackListAdapter(this,
				this, this, this.playlist,
				R.layout.audio_list_row_radio71341));
		} else {
			// Reset the adapter
			TrackListAdapter adapter =
				(TrackListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreScrollPosition();
		if (this.playlist != null && this.audioService != null) {
			// A specific track is played at most once; autoPlayTrack is cleared whether or not it
			// played.
			if (this.autoPlayTrack >= 0) {
				boolean hasSamePlaylist = (this.playlist.isSameAs(this.audioService.getPlaylist()));
				boolean shouldAutoPlay = (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !hasSamePlaylist));
				if (shouldAutoPlay) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// With nothing pending, the method returns before clearing the flag.
				if (!this.autoPlayPending) {
					return;
				}
				boolean hasSamePlaylist = (this.playlist.isSameAs(this.audioService.getPlaylist()));
				boolean shouldAutoPlay = (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !hasSamePlaylist));
				if (shouldAutoPlay) {
					playTrack(0);
				}
			}
			// Reached only when both a playlist and the service exist; without them the pending
			// request waits for onServiceConnected.
			this.autoPlayPending = false;
		}
	}
	
	/**
	 * Makes the index current, looks the item up through the adapter and, with the service
	 * present, sends it this playlist and a play intent for the index. The title view is dropped
	 * so updateProgressUi sets the title again, and the same intent binds the service when no
	 * binding exists.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		// Reads recyclerView without a null check, so onCreate must have run first.
		TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
		
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		// Without an item or the service only the index changes.
		if (item != null && this.audioService != null) {
			// Start the audio service and bind to it
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(
				this.audioService.getPlayAction(),
				null, Radio71341.this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.trackTitleView = null;
			// The play intent doubles as the bind intent; bindRequested is set first so onStart
			// does not bind a second time.
			if (!this.serviceBound) {
				// Bind to the audio service
				this.bindRequested = true;
				Radio71341.this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Update the UI
				this.updateProgressUi();
			}
		}
	}
	
	/**
	 * Hands the manager an empty playlist with this screen's name, modes and owner through
	 * setCurrentPlaylist, then sends the resource array ids and file name with an EXPAND action
	 * that also saves the result. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast arrives.
	 */
	private void expandPlaylist() {
		// Call the playlist manager
		Intent intent = new Intent(
			"com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.action.EXPAND",
			null, Radio71341.this.getApplicationContext(),
				Radio71341_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder =
			new Playlist.PlaylistBuilder(Radio71341.this);
		playlistBuilder.name = "Radio71341/radio_playlist_84";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = Radio71341.this.getPlaybackMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = Radio71341.this.getClass().getName();
		// The manager reads the playlist set here, since only resource ids and the file name
		// travel in the intent.
		Radio71341_PlaylistManager.setCurrentPlaylist(
			playlistBuilder.build());
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio71341_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio71341_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio71341_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio71341_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
			"Radio71341_playlist.json");
		// SAVE_AFTER_EXPANDING is why the EXPANDED branch of PlaylistManagerReceiver saves nothing
		// itself.
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Radio71341.this.startService(intent);
		Radio71341.this.showRefreshAction();
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track and playback state of the service's playlist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens without the service or a loaded playlist.
		if (this.audioService == null || loadedPlaylist == null) {
			return;
		}
		Playlist originalPlaylist = this.audioService.getPlaylist();
		if (originalPlaylist != null) {
			Playlist.prepare();
			// When the service's playlist differs from this playlist but is the same as the loaded
			// one, the loaded playlist takes over the current track. The original index is kept if
			// it still points at the service's current item; otherwise the item is looked up in
			// the loaded list, first as an item and then by URI. Example: the service plays an
			// item at index 3 that the loaded list holds at 5, so the loaded list gets index 5.
			if (!originalPlaylist.matches(this.playlist)) {
				if (!originalPlaylist.isSameAs(loadedPlaylist)) {
					return;
				}
				// Check to see if the original playlist
				// includes the current index
				int index = originalPlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(
						originalPlaylist.getItem(index), this.audioService.getCurrentItem())) {
					// Find the current item index from
					// the loaded playlist
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						index = loadedPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = loadedPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				// An index of -1 or one out of range leaves the loaded playlist's current index
				// alone.
				if (loadedPlaylist.isValidIndex(index)) {
					loadedPlaylist.setCurrentIndex(index);
				}
			}
			// The loaded playlist takes the service's playback state, so a paused or playing state
			// survives the swap.
			loadedPlaylist.playbackState = this.audioService.getState();
		}
		// The service always ends up with the loaded playlist unless one of the early returns
		// above was taken.
		this.audioService.setPlaylist(loadedPlaylist);
		this.audioService.playerType = 3;
	}
	
	/**
	 * False while the service or the playlist is missing; otherwise isSameAs decides.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null && this.playlist != null &&
			this.playlist.isSameAs(this.audioService.getPlaylist()));
	}
	
	/**
	 * Scrolls to the index stored under listIndex in the activity-private preferences, defaulting
	 * to 0.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback state name and current index.
	 */
	private void saveScrollPosition() {
		if (this.layoutManager == null) {
			return;
		}
		int index =
			this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (this.playlist != null) {
					// The state and track are written only when a playlist exists; the list index
					// is written either way.
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * These view fields are looked up lazily and set back to null by onStop or playTrack to force
	 * a new lookup.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes update the
	 * title, buttons, blinking and progress and then redraw the list; position changes move the
	 * seek bar and time; now-playing and error texts go to the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio71341.this.isPlayingThisPlaylist()) {
				// Do not process broadcasts from players that are irrelevant
				return;
			}
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode =
		    			intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState; Enum.valueOf throws for any
				// other text.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateCode);
				switch (state) {
				case Preparing:
					if (Radio71341.this.audioService != null) {
						Radio71341.this.setTrackTitle(Radio71341.this.audioService.getNowPlayingText());
					}
					// Preparing counts as playing for the buttons, so pause shows while the stream
					// starts.
					updateControls(true);
					Radio71341.this.stopBlinking();
					if (Radio71341.this.seekBar != null) {
						Radio71341.this.seekBar.setProgress(0);
					}
					Radio71341.this.setElapsedText("0:00");
					break;
				case Playing:
					Radio71341.this.updateProgressUi();
					updateControls(true);
					Radio71341.this.stopBlinking();
					break;
				case Paused:
					updateControls(false);
					Radio71341.this.startBlinking();
					break;
				case Stopped:
					Radio71341.this.resetProgress();
					updateControls(false);
					Radio71341.this.stopBlinking();
					// Example: statusText "Song" is erased to "", while the no_track text or a
					// null statusText stays as it is.
					if (Radio71341.this.statusText != null &&
							!Radio71341.this.statusText.equals(
							getString(R.string.no_track))) {
						Radio71341.this.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Update the adapter
				RecyclerView.Adapter adapter =
					Radio71341.this.recyclerView.getAdapter();
				// Every state change redraws all rows, so row indicators follow the service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar only the elapsed text moves.
				if (Radio71341.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					Radio71341.this.seekBar.setProgress(seekPosition);
					Radio71341.this.setElapsedText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					Radio71341.this.setElapsedText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// Example: an empty text becomes no_track; while stopped with a title other than
				// no_track, a new text is replaced by "" so the erased title stays blank.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (Radio71341.this.audioService != null &&
				Radio71341.this.audioService.getState() ==
					AudioService.PlaybackState.Stopped &&
					Radio71341.this.statusText != null &&
					!Radio71341.this.statusText.equals(getString(R.string.no_track))) {
					// Keep the track title erased while stopped
					status = "";
				}
				Radio71341.this.setTrackTitle(status);
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (message != null) {
					Radio71341.this.setTrackTitle(message);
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
	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with repeat
	 * OFF and the saved shuffle mode, sync it into the service, redraw the list and push the
	 * playlist to the service when it had none or the same one. Only the loaded case saves and
	 * restarts blinking, and only the expanded case hides the refresh progress.
	 * PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, because isSameAs has to compare
				// against the playlist the service was given earlier.
				boolean audioServiceHasPlaylist =
					(Radio71341.this.audioService != null &&
						(Radio71341.this.audioService.getPlaylist() == null ||
						Radio71341.this.audioService.getPlaylist().isSameAs(Radio71341.this.playlist)));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
					Radio71341.this.getPlaybackMode();
				Playlist loadedPlaylist
					= Radio71341_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Radio71341.this.playlist = loadedPlaylist;
					Radio71341.this.playlist.repeatMode = repeatMode;
					Radio71341.this.playlist.shuffleMode = shuffleMode;
					// The sync runs before refreshList, so the redrawn list already shows the
					// current track the service kept.
					Radio71341.this.syncServicePlaylist(Radio71341.this.playlist);
					
					Radio71341.this.refreshList();
					Radio71341.this.savePlaylist();
					
					// Pushed only when the service had no playlist or the same one, so another
					// screen's playback is not taken over.
					if (audioServiceHasPlaylist) {
						Radio71341.this.audioService.setPlaylist(Radio71341.this.playlist);
						Radio71341.this.audioService.playerType = 3;
					}
					Radio71341.this.updateProgressUi();
					
					if (Radio71341.this.audioService != null &&
							Radio71341.this.isPlayingThisPlaylist() &&
							Radio71341.this.audioService.getState() ==
										AudioService.PlaybackState.Paused) {
						Radio71341.this.startBlinking();
					}
				}
			} else if ("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is built from the resources instead.
				Radio71341.this.expandPlaylist();
			} else if ("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Also computed before the playlist is replaced, for the same reason as in the
				// loaded case.
				boolean shouldRefreshAudioService =
						(Radio71341.this.audioService != null &&
							(Radio71341.this.audioService.getPlaylist() == null ||
							Radio71341.this.audioService.getPlaylist().isSameAs(Radio71341.this.playlist)));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
						Radio71341.this.getPlaybackMode();
				Playlist loadedPlaylist
					= Radio71341_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Radio71341.this.playlist = loadedPlaylist;
					Radio71341.this.playlist.repeatMode = repeatMode;
					Radio71341.this.playlist.shuffleMode = shuffleMode;
					Radio71341.this.syncServicePlaylist(Radio71341.this.playlist);
					
					Radio71341.this.refreshList();
					
					if (shouldRefreshAudioService) {
						Radio71341.this.audioService.setPlaylist(Radio71341.this.playlist);
						Radio71341.this.audioService.playerType = 3;
					}
				}
				
				// Hide the refresh progress
				Radio71341.this.hideRefreshAction();
			} else if ("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.mivorio.dev396765.app385832.Radio71341.PlaylistManager.broadcast.ERROR".equals(action)) {
				// See how this error should be handled
				String statusCode = intent.getStringExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING changes anything; other statuses are ignored, and a missing
				// STATUS extra skips the check.
				if (statusCode != null) {
					// The STATUS extra must be the name of a PlaylistStatus; Enum.valueOf throws
					// for any other text.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING:
						// Back to normal. Hide progress.
						Radio71341.this.hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	/**
	 * The SeekBar that indicates the play position in the file.
	 */
	private SeekBar seekBar;

	/**
	 * Updates the position once per run and posts itself again one second later while playing, on
	 * the seek bar when it exists and on the time view otherwise; once playback stops, the loop
	 * ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (Radio71341.this.audioService == null) {
				return;
			}
			if (Radio71341.this.seekBar != null) {
				int position = Radio71341.this.audioService.getPosition();
				// Update the UI
				if (position != -1) {
					Radio71341.this.seekBar.setProgress(position);
					Radio71341.this.setElapsedText(
						TimeFormatter.format(position));
				} else {
					// A position of -1 is passed to the seek bar as is, while the text shows
					// "0:00".
					Radio71341.this.seekBar.setProgress(position);
					Radio71341.this.setElapsedText("0:00");
				}
				
				// Check the play state and post an update to update the progress
				// bar
				boolean isPlaying = Radio71341.this.audioService.isPlaying();
				if (isPlaying) {
					Radio71341.this.seekBar.postDelayed(this, 1000L);
				}
				return;
			}
			
			// Update the elapsed time view
			int position = Radio71341.this.audioService.getPosition();
			// Example: a position of -1 shows "0:00"; any other value is formatted by
			// TimeFormatter.
			if (position != -1) {
				Radio71341.this.setElapsedText(
					TimeFormatter.format(position));
			} else {
				Radio71341.this.setElapsedText("0:00");
			}
			
			// Post the next update
			boolean isPlaying = Radio71341.this.audioService.isPlaying();
			// Posting on the time view matches the removeCallbacks calls in updateProgressUi and
			// onStop.
			if (isPlaying) {
				timeCurrentView.postDelayed(this, 1000L);
			}
		}
	};
	/**
	 * Looks the time view up when it is not cached; without one, the text is dropped.
	 */
	private void setElapsedText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * statusText is recorded even when no title view is found, so it is still saved with the
	 * instance state and compared in the stop handling.
	 */
	private void setTrackTitle(String status) {
		this.statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
}
