/*
 * Radio screen activity that lists a fixed set of stations in a RecyclerView and controls playback
 * through a bound AudioService. The playlist is either built straight from the Radio71343 resource
 * arrays or loaded and expanded by the Radio71343_PlaylistManager service, which hands the result
 * over through its static loaded-playlist slot and announces each step with local broadcasts that
 * PlaylistManagerReceiver applies. AudioServiceReceiver and the one-second progressRunnable mirror
 * the player into the play/pause buttons, seek bar, elapsed time and title, but only while this
 * activity's playlist is the one the service holds. onStart binds the service and registers the
 * receivers, and onStop undoes both, so views and the service are looked up again on the next
 * start. Row context menus lead either to the two-step track info dialogs or, after write-settings
 * and storage permission checks, to SetRingtoneService.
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

/**
 * Receives clicks from the play, pause and stop buttons wired in onCreate, plus row taps and row
 * context menu requests from TrackListAdapter, which updateList constructs with this activity as
 * both listeners.
 */
public class Radio71343 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	// Brings the cache status of each playlist item in line with the cache service
	// and the current state of the player.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist, services and list the task works on; doInBackground
		 * dereferences it without a null check, so it has to be assigned before the task runs.
		 */
		Radio71343 radio;

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground; the list is redrawn only when
			// the pass changed at least one cache entry and the task was not cancelled in between,
			// so a cancellation from onStop leaves the views untouched.
			Boolean wereChanged = (Boolean)result;
			if (!isCancelled() && wereChanged && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every item of the current playlist and reconciles its cache entry with the files
		 * on storage, returning true when any entry was changed. With an audio service it also
		 * sends queued items to the downloader and moves play states between rows; without one it
		 * only repairs downloaded flags. Nothing is changed when there is no playlist or no cache
		 * service.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = radio.currentPlaylist;
			boolean wereCached = false;
			if (playlist != null && radio.cacheService != null)
			{
				// Both flags are read once per pass, so a storage or network change during the
				// loop is seen only by the next run.
				boolean cacheUsable = NetworkState.isStorageReadable();
				boolean canDownload = NetworkState.isConnected();
				if (radio.audioService != null)
				{
					// The empty item stands in when another playlist is playing; every later use
					// of isCurrentTrack is paired with isCurrentPlaylistPlaying, so no row counts
					// as the current one in that case.
					boolean isCurrentPlaylistPlaying = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
					AudioItem audioItem = isCurrentPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.currentPlaylist.size();
					wereCached = false;
					// isCancelled is checked on every step so cancel(true) from onStop ends a long
					// pass early; wereCached keeps whatever was set before the stop.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = radio.currentPlaylist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean isCurrentTrack = item.isSameAs(audioItem);
							// Two mismatches are repaired here. An entry flagged downloaded whose
							// file is gone, or whose storage is unreadable, loses the flag; an
							// entry in DOWNLOADED state without the flag gets the flag when its
							// file exists and is reset to NONE otherwise. For example, a
							// DOWNLOADED entry whose file was deleted ends as NONE and marks the
							// pass as changed.
							if (radio.cacheService.isDownloaded(key))
							{
								CacheItem cacheItem = radio.cacheService.getCacheItem(key);
								if (cacheItem.downloaded)
								{
									if (!(cacheUsable && radio.isCachedFileAvailable(cacheItem.fileName)))
									{
										radio.cacheService.setDownloaded(key, false);
										wereCached = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheUsable && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										radio.cacheService.setDownloaded(key, true);
									} else {
										radio.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									wereCached = true;
								}
								// Queued entries go to the downloader only while connected, and
								// only for remote items that are not live streams; a queued entry
								// offline is left queued for a later pass.
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										radio.cacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
												(!isCurrentPlaylistPlaying || !isCurrentTrack))
								{
									// A track that is not the playing one is no longer playing.
									radio.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									wereCached = true;
								}
							}
							if (isCurrentPlaylistPlaying && isCurrentTrack)
							{
								// Mirror the player's state on the current track.
								CacheItem.CacheState newState;
								// While playing, isStreaming picks STREAMING over PLAYING; a
								// paused player gives PAUSED.
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// When the service is neither playing nor paused, continue
									// skips the write and leaves wereCached as it was, so the row
									// keeps whatever status the cache service holds.
									if (!radio.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								radio.cacheService.setStatus(key, newState);
								wereCached = true;
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flag and DOWNLOADED state are
					// reconciled, by the same rules as above; play states and queued downloads are
					// left alone.
					int trackCount = radio.currentPlaylist.size();
					wereCached = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = radio.currentPlaylist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							if (radio.cacheService.isDownloaded(key))
							{
								CacheItem cacheItem = radio.cacheService.getCacheItem(key);
								if (cacheItem.downloaded)
								{
									// A flagged entry whose file is still there needs no change,
									// so continue skips setting wereCached.
									if (cacheUsable && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									radio.cacheService.setDownloaded(key, false);
								} else {
									// Entries that are neither flagged nor in DOWNLOADED state are
									// not touched.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheUsable && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										radio.cacheService.setDownloaded(key, true);
									} else {
										radio.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								wereCached = true;
							}
						}
					}
				}
			} else if (radio.currentPlaylist != null) {
				AudioCacheService cacheService = radio.cacheService;
			}
			// Boxed to Boolean, which onPostExecute casts back.
			return wereCached;
		}
	}

	/**
	 * Applies the audio service's local broadcasts to the control bar and the list. Every
	 * broadcast is ignored while the service holds a different playlist, so playback started from
	 * another playlist doesn't alter this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
				// constant.
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
					// A new track is starting: the title is taken from the service, the pause
					// button is shown, blinking stops, and seek bar and time restart at zero.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// The title is blanked unless it currently shows the no_track text, which is
					// kept as it is.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null
										&& !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					case Playing:
						updateProgress();
						updatePlayButtons(true);
						stopBlinking();
						break;

					// Pausing shows the play button and starts the blinking of the elapsed time,
					// which the Preparing, Stopped and Playing cases stop again.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Any state change redraws the whole list so each row's play indicator follows the
				// player; recyclerView is set in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The SEEK_POSITION extra becomes both the seek bar progress and, through
			// TimeFormatter, the elapsed time text; a missing extra counts as 0.
			if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(position));
				return;
			}
			// A null or empty text is replaced by the no_track message. A non-empty text is
			// blanked while the player is stopped and the title already shows some other status,
			// such as an error message set through setTitleText, so that status stays visible.
			if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// Don't update title if stopped but we have a different status set.
					if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTitleText(nowPlayingText);
				return;
			}
			// Only ERROR broadcasts reach the body, and their message replaces the title when
			// present. TRACK_CHANGED and any other action end here without effect.
			if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
							&& "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from Radio71343_PlaylistManager. The manager passes the playlist itself
	 * through its static getLoadedPlaylist slot; the broadcast only tells which step finished.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when a service is bound and either holds no playlist or holds one that
				// isSameAs the current playlist as it was before being replaced. With no service,
				// or a service on another playlist, the block below does not push the new list.
				boolean updateService = !(audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(currentPlaylist)));
				// Repeat is reset to OFF on every load while shuffle comes from getShuffleMode, so
				// a saved shuffle choice survives reloads and a repeat choice does not.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio71343_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// syncPlayingPlaylist runs before updateList so the current index taken from
					// the service is in place when the adapter redraws; savePlaylist then writes
					// the adopted list back through the manager.
					syncPlayingPlaylist(currentPlaylist);
					updateList();
					savePlaylist();

					// audioService is non-null whenever updateService is true.
					if (updateService)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
					// Restores elapsed time and buttons and, for a paused player on this playlist,
					// the blinking.
					updateProgress();
					if (audioService != null && isCurrentPlaylistPlaying() &&
									audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			// No stored playlist could be loaded, so the list is built again from the resource
			// arrays.
			if ("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			// Same adoption as PLAYLIST_LOADED without the savePlaylist call, since expandPlaylist
			// already asks the manager to save after expanding. The refresh spinner is stopped
			// even when no playlist came back.
			if ("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = !(audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(currentPlaylist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio71343_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlayingPlaylist(currentPlaylist);
					updateList();

					if (updateService)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				stopRefreshing();
				return;
			}
			// Only an ERROR broadcast whose status is ERROR_EXPANDING has an effect, stopping the
			// refresh spinner; PLAYLIST_SAVED is ignored. valueOf throws on a status name that is
			// not a PlaylistStatus constant.
			if (!"com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
							&& "com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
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
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
	 * each.
	 */
	private static final int TRACKINFO_DIALOG = 2;
	private static final int TRACKINFO_LOAD_DIALOG = 3;

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text given to setTitleText, kept even when the title view isn't found; it is saved with
	 * the instance state and compared against the no_track text before the title is blanked.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog. They are filled by setStreamTrackInfo or the track info
	 * callback, saved and restored with the instance state, and an empty one hides its section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The row whose info is being fetched. While it is non-null onSaveInstanceState stores it, and
	 * onCreate then counts the track info as being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task; cancelling the loading dialog or destroying the activity cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with item URIs by isNewBadHtml and carried across recreation in the instance state;
	 * being volatile, a write from one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through Radio71343_PlaylistManager rather than being built in
	 * onCreate; it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the playlist and the service are ready; onCreate
	 * sets it false, and updateList and onServiceConnected clear it after use.
	 */
	private boolean startPlayback;
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * starts it then. Saved with the instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private TrackInfoTask cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate resolves it through AppUtils; used to look up the app name for share
	 * texts.
	 */
	int themeId = -1;
	/**
	 * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) and row position, held while
	 * permission dialogs or the system settings screen are open; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colors set by applyToolbarColor; primaryColor tints the control buttons and texts.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindPending is set when bindService is called and serviceBound when the connection arrives;
	 * onStart skips binding while either is set, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Gate the ringtone, notification and alarm entries of the row context menu and their actions.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareItem = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; info task results go through it
	 * before dialogs are touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row to play, taken from the launching intent's AutoPlayTrack extra on a fresh start; -1
	 * means none. Whichever of onServiceConnected and updateList first sees both the playlist and
	 * the service consumes it.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// If the service already holds this same playlist, that instance replaces
			// currentPlaylist so both share one current index; if it holds none or an empty one,
			// this activity's list is handed over. All of this waits for a loaded playlist, which
			// updateList covers otherwise.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateProgress();
			if (audioService != null &&
							isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (currentPlaylist != null && audioService != null)
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist != null && playingPlaylist.size() != 0)
				{
					if (currentPlaylist.isSameAs(playingPlaylist))
					{
						currentPlaylist = playingPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playingPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack wins over startPlayback: both are cleared and only the
					// requested row plays.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayback = false;
					return;
				}
				if (startPlayback)
				{
					playTrack(0);
					startPlayback = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is told which cache file to use and is given this activity's own
			// cache file name through requestMergeAndDelete.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Radio71343_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	// Toggles the elapsed time view while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null)
			{
				// Each tick flips the elapsed time's visibility; stopBlinking and onStop force the
				// view back to VISIBLE so a stop leaves it shown.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Refreshes the seek bar and time from the service and reposts itself one second later
			// only while the service is playing, so the chain ends by itself on pause or stop. A
			// position of -1 shows 0:00, and the -1 given to the seek bar is clamped by
			// ProgressBar to its minimum.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
					return;
				}
				// Without a seek bar only the time text is updated and the repost goes through
				// currentTimeView.
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(formatTime(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Builds the share text for an item: the title followed by the non-empty parts of artist,
	 * album and year in brackets, plus the URI for remote items, or the URI alone when there is no
	 * title. For title T, no artist, album A, year Y and a remote URI U, listening_to is applied
	 * to "T (A, Y) U". Returns an empty string when neither title nor URI is set, and callers then
	 * fall back to the app name.
	 */
	private String getListeningText(AudioItem audioItem) {
		String trackName = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
						{
							details += ", " + album;
						}
						if (hasYear)
						{
							details += ", " + year;
						}
					} else if (hasAlbum)
					{
						details += album;
						if (hasYear)
						{
							details += ", " + year;
						}
					} else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}
				if (audioItem.isRemote())
				{
					trackName = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					trackName = title;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					trackName = audioItem.uri;
				}
			}
		}
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	/**
	 * Stores the request so the permission result and the rationale dialog can find it, then
	 * checks WRITE_EXTERNAL_STORAGE. If it is missing, the answer comes back in
	 * onRequestPermissionsResult with the same request code, possibly after a rationale dialog
	 * whose Cancel or dismissal clears the pending request. If it is granted, the ringtone is set
	 * at once and the pending values are cleared.
	 */
	private void requestRingtonePermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {

			// We don't have permission, check if we need a rationale.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_NEGATIVE:
												pendingRequestCode = -1;
												pendingItemId = -1;
												return;

											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Radio71343.this,
																new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingRequestCode);
												return;

											default:
												pendingRequestCode = -1;
												pendingItemId = -1;
												return;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										pendingRequestCode = -1;
										pendingItemId = -1;
									}
								});
				return;
			}
			// No rationale to show, ask for permission.
			ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							requestCode);
			return;
		}
		// Ready, set the ringtone.
		switch (requestCode)
		{
			// Codes 1, 2 and 3 select ringtone, notification and alarm, the same mapping
			// onRequestPermissionsResult and the context menu groups use.
			case 1:
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks Radio71343_PlaylistManager to read the stored playlist file, with maxAge in
	 * milliseconds as an extra; callers pass one day or zero. The answer arrives as one of the
	 * broadcasts PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge) {
		// Start an intent to read(/create) the playlist.
		Intent playlistLoadIntent = new Intent("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.action.LOAD", null, this,
				Radio71343_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71343_playlist.json");
		playlistLoadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistLoadIntent);
	}

	/**
	 * Called from the live-stream info task's listener. The task and pending item are cleared at
	 * once so a later instance-state save doesn't restart the load, and the dialog switch is
	 * posted to the handler so it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACKINFO_LOAD_DIALOG);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG);
					// The analytics label depends on whether the stream URI differs from
					// lastBadHtml.
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to this activity's playlist and to the service's playlist (one
	 * object once onServiceConnected adopted it), stores it under PLAYLIST_MODE, which
	 * getShuffleMode reads first, and shows the toast when text is given. Unlike setRepeatMode, it
	 * calls no service method.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
		}
		Playlist playingPlaylist;
		if (audioService != null)
		{
			playingPlaylist = audioService.getPlaylist();
		} else {
			playingPlaylist = null;
		}
		if (playingPlaylist != null)
		{
			playingPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null &&
						toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode goes to the service through setRepeatMode and to the local playlist, and is
	 * stored under REPEAT_MODE; the menu paths pass null text, so only the repeat indicator shows
	 * a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null &&
						toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Fills the track info fields for a live stream. With real info the title gets the station
	 * title, two line separators and the current song when one is reported, and the shoutcast
	 * section lists online state, current and unique listeners, peak, maximum and bitrate on five
	 * lines. Artist, album and year are cleared so onPrepareDialog hides those sections.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so only that very instance counts as no
		// info.
		if (info != null && info != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");
			// Show the station title together with the current song title, if any.
			trackTitle = info.getSongTitle().length() > 0
					? item.title + newLine + newLine + info.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * The caller's click listener tells the two buttons apart by its which argument, and the
	 * cancel listener covers the dialog being cancelled without a button.
	 */
	private void showPermissionDialog(String permissionRationale,
																		DialogInterface.OnClickListener clickListener,
																		DialogInterface.OnCancelListener cancelListener) {
		// Each click listener calls the same method.
		new AlertDialog.Builder(this)
				.setMessage(permissionRationale)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause replaces play only when isPlaying is true and this activity's playlist is the one the
	 * service holds; otherwise play is shown. Each button view is looked up when it hasn't been
	 * found yet.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean showPause;
		if (isPlaying && isCurrentPlaylistPlaying())
		{
			showPause = true;
		} else {
			showPause = false;
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when a cache service is connected, the name is non-empty and the cache service's
	 * path for it exists on disk; the check touches the file system and runs on CacheSyncTask's
	 * background thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null URI qualifies. Live-stream info is fetched only when this is true.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Offers the system screen that grants WRITE_SETTINGS for this package. OK starts it with
	 * request code 50, which onActivityResult checks before retrying with the stored pending
	 * values; Cancel or dismissal clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemId = -1;
										return;

									case DialogInterface.BUTTON_POSITIVE:
									{
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
										startActivityForResult(intent, 50);
										return;
									}

									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
	}

	// Hands the given playlist to the audio service, keeping the service's current
	// track selected in it when both lists are the same.
	private void syncPlayingPlaylist(Playlist playlist) {
		// Nothing happens without a service or playlist. When the service's playlist doesn't match
		// currentPlaylist but isSameAs the new one, the service's current item is looked up in the
		// new list, first as an item and then by URI, and selected; a service playlist that is a
		// different one ends the method without handing anything over. For example, if the service
		// plays URI U, its index no longer points at U and U sits at position 4 in the new list,
		// position 4 becomes current.
		if (audioService != null && playlist != null)
		{
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null)
			{
				Playlist.prepare();
				if (!playingPlaylist.matches(currentPlaylist))
				{
					if (!playingPlaylist.isSameAs(playlist))
					{
						return;
					}
					int selectedIndex = playingPlaylist.getCurrentIndex();
					if (selectedIndex == -1 ||
									!AudioItem.areSame(playingPlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							selectedIndex = playlist.indexOf(playingItem);
							if (selectedIndex == -1)
							{
								selectedIndex = playlist.indexOfUri(playingItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					if (playlist.isValidIndex(selectedIndex))
					{
						playlist.setCurrentIndex(selectedIndex);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// playlist.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is created on first use and reused, so each message goes through the same toast
	 * object; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null &&
						text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the color is the primary color of the toolbar theme when that theme attribute is
	 * set, and primaryColor keeps its previous value when it is not; any other value is used as
	 * given. The secondary color is derived from the primary one, and play, pause, stop, title and
	 * elapsed time are tinted with the primary color.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = toolbarColor;
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for the ringtone type, the device has telephony; each failure
	 * shows a long toast and stops. Otherwise the item, the playlist folder and the type go to
	 * SetRingtoneService. An out-of-range index ends at the could-not-get-item toast.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
			return;
		}
		if (currentPlaylist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (currentPlaylist.isValidIndex(index))
		{
			item = currentPlaylist.getItem(index);
		} else {
			item = null;
		}
		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
				return;
			}
			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
			setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
			setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setRingtoneIntent);
			return;
		}
		Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String position) {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(position);
		}
	}

	/**
	 * Selects the row in the local playlist, then starts playback only when the adapter has an
	 * item there and a service is bound. The play intent is sent with startService and, while the
	 * connection is not up, reused for bindService so onServiceConnected does the progress update;
	 * otherwise it happens here.
	 */
	private void playTrack(int index) {
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView makes the next updateProgress take the title from the service,
			// since it sets the title only when titleView is null.
			titleView = null;
			if (!serviceBound)
			{
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateProgress();
		}
	}

	/**
	 * statusText is updated even when the title view can't be found, so saved state and the
	 * Stopped checks still see the latest text.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, and the callers in this class pass only the three handled types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(typeName);
	}

	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Puts a playlist built with id, source, shuffle mode, repeat OFF and owner class, without the
	 * fromResources step used in onCreate, into the manager's static slot, then asks the manager
	 * to fill it from the four Radio71343 resource arrays and save it afterwards. The refresh
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent playlistExpandIntent = new Intent(
				"com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio71343_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio71343/radio_playlist_86";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio71343_PlaylistManager.setLoadedPlaylist(builder.build());

		playlistExpandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio71343_track_files);
		playlistExpandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio71343_track_titles);
		playlistExpandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio71343_track_descriptions);
		playlistExpandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio71343_track_types);
		playlistExpandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71343_playlist.json");
		playlistExpandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistExpandIntent);
		startRefreshing();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * row. With a playlist and a service, a pending autoPlayTrack or startPlayback plays only when
	 * the service is stopped, or paused on another playlist; with the service paused on this same
	 * playlist the request is dropped without playing. Both requests are cleared after this check.
	 */
	private void updateList() {
		if (recyclerView == null)
		{
			return;
		}
		// Set up the recycler view adapter when it first starts.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio71343));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();
		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isThisPlaylistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
								(audioService.isPaused() && !isThisPlaylistPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startPlayback)
				{
					return;
				}
				boolean isThisPlaylistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
								(audioService.isPaused() && !isThisPlaylistPlaying))
				{
					playTrack(0);
				}
			}
			startPlayback = false;
		}
	}

	/**
	 * Preferences file shared under the AudioActivity name; this class keeps PLAYLIST_MODE and
	 * REPEAT_MODE in it.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Sources in order: the saved PLAYLIST_MODE, this playlist's mode, the service's mode, then
	 * SEQUENTIAL. A saved value that is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (currentPlaylist != null)
			{
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads listIndex from this activity's own preferences, 0 when absent, and scrolls there once
	 * the layout manager exists.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
	 * state and current index, in this activity's own preferences. Nothing is saved before
	 * onCreate has set up the layout manager.
	 */
	private void saveListPosition() {
		if (layoutManager != null)
		{
			int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (findFirstCompletelyVisibleItemPosition == -1) {
				findFirstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);

					if (currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Acts only once the time view has been looked up; the view is then forced visible so stopping
	 * mid-blink doesn't leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gate for most UI updates: true only when a service is bound, a playlist exists and the
	 * service's playlist isSameAs it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null &&
				currentPlaylist != null &&
				currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * WRITE_SETTINGS needs a runtime grant only from Android M on; earlier versions report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * True when no TelephonyManager is available or the phone type is not NONE; only a device
	 * reporting PHONE_TYPE_NONE counts as without telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists,
	 * progressWhenReady is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshing() {
		boolean startProgress;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		} else {
			// The menu item isn't there yet, so start when the menu is created.
			startProgress = true;
		}
		progressWhenReady = startProgress;
	}

	/**
	 * Collapses the spinner if the item exists and drops any deferred start.
	 */
	private void stopRefreshing() {
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing unless this playlist is the service's. With a track, the title comes from the
	 * service only when titleView hasn't been looked up, the time is shown, and while playing the
	 * one-second progressRunnable is restarted; removing pending callbacks first keeps a single
	 * chain running.
	 */
	private void updateProgress() {
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels through the manager's static slot and the intent only names the file,
	 * so the slot is set before the service is started.
	 */
	private void savePlaylist() {
		Intent playlistSaveIntent = new Intent("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.action.SAVE", null, this,
				Radio71343_PlaylistManager.class);
		playlistSaveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71343_playlist.json");
		Radio71343_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(playlistSaveIntent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71343");
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position, which
	 * onContextItemSelected reads back. The track info entry (group 6) is added only for a
	 * non-null item, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony())
			{
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification)
			{
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm)
			{
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare)
			{
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71343_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission. With
	 * the grant and a pending request the flow continues with the storage permission check;
	 * without the grant the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 &&
								pendingItemId != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the service the current row, or 0 without a playlist; pause and stop send the
	 * service's actions. Previous and next go through the service only while it plays this
	 * playlist, otherwise they move the local selection and redraw. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View sender) {
		if (sender == null)
		{
			return;
		}

		int id = sender.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71343");
			}
		} else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (currentPlaylist != null)
			{
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (currentPlaylist != null)
			{
				currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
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
	 * The item id is the row position and the group id the action; a -1 position and unknown
	 * groups go to the superclass, and every handled group returns true even when its
	 * preconditions fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group)
		{
			// Stores the row and shows the loading dialog; onPrepareDialog then starts the
			// matching info task.
			case 6:
			{
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null)
					{
						trackInfoItem = selectedItem;
						showDialog(TRACKINFO_LOAD_DIALOG);
					}
				}
				break;
			}

			// Groups 1 to 3 need WRITE_SETTINGS first; when it's missing the settings flow runs
			// and onActivityResult resumes with the storage check.
			case 1:
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			// Shares the row's listening text, or the app name when that text is empty.
			case 4:
				if (canShare)
				{
					Intent intent = null;
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null)
						{
							String text = getListeningText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Downloads a remote, non-live item and plays it afterwards. The play request is
			// wrapped in a PendingIntent carrying the row, playlist id, manager prefix, title and
			// a second PendingIntent that loads the playlist file; it goes to the bound cache
			// service, or in a DOWNLOAD intent when none is bound.
			case 11:
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() &&
								!selectedItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist playlist = currentPlaylist;
						String title = selectedItem.title;

						Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
										Radio71343_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
						}
						Intent intent = Radio71343_PlaylistManager.createLoadIntent(
										this, "Radio71343_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), intent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this,
										requestCode, playIntent, 0);
						if (autoPlayIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
							} else {
								intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
												selectedItem.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio71343");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Queues the same download without autoplay.
			case 12:
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() &&
								!selectedItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent queueIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
											selectedItem.uri);
							queueIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(queueIntent);
						} else {
							cacheService.downloadFile(selectedItem.uri);
						}
					}
				}
				break;

			// Cancels a download, only while the cache service is bound.
			case 13:
				if (currentPlaylist != null && cacheService != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71343");
				break;

			// Groups 16 and 17 act only when the row is the current one of the playlist the
			// service holds.
			case 16:
				if (audioService != null && currentPlaylist != null &&
								currentPlaylist.isSameAs(audioService.getPlaylist()) &&
								currentPlaylist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && currentPlaylist != null &&
								currentPlaylist.isSameAs(audioService.getPlaylist()) &&
								currentPlaylist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Resets the row's stored progress to 0 and, when it is the current row of the playing
			// playlist, stops playback first; the list is redrawn only when one of these happened.
			case 18:
				if (audioService != null && currentPlaylist != null) {
					boolean pauseCurrentStream = false;
					if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(position)) {

						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setProgress(currentPlaylist.getUri(position), 0);
						}
						pauseCurrentStream = true;

					} else if (cacheService != null)
					{
						cacheService.setProgress(currentPlaylist.getUri(position), 0);
						pauseCurrentStream = true;
					}

					if (pauseCurrentStream) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file through the bound service, or with a DELETE intent when none
			// is bound.
			case 19:
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null)
					{
						if (cacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
											selectedItem.uri);
							startService(intent);
						} else {
							cacheService.deleteFile(selectedItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71343_activity_title);

		// The control bar is inflated from radio_controls; with NO_ID the inflated root keeps its
		// own id instead of taking the stub's.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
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

		if (themeId == -1)
			themeId = AppUtils.getThemeId(this);

		boolean restoringTrackInfo;
		// A pending info request counts as restoring track info even when the info dialog wasn't
		// showing yet.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh start, so recreation after a rotation
			// doesn't start the row again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlayback = false;
		// While the manager is already loading, no new load starts here and the list waits for the
		// manager's broadcasts.
		if (!Radio71343_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71343_track_types,
					R.array.Radio71343_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The age limit is one day normally and 0 while track info is shown or being
				// restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable playlists are built directly from the four resource arrays, with
				// repeat OFF and the saved shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio71343/radio_playlist_86";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio71343_track_files,
								R.array.Radio71343_track_titles,
								R.array.Radio71343_track_descriptions,
								R.array.Radio71343_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				currentPlaylist = tracksBuilder.build();
				updateList();
			}
		} else {
			if (savedInstanceState == null)
			{
				// On recreation playlistExpandable and refreshNeeded come from the saved state
				// instead.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio71343_track_types,
						R.array.Radio71343_track_files);
			}
			if (Radio71343_PlaylistManager.isExpanding(this))
				startRefreshing();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The display rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}

		// Apply default colors.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id)
		{
			case TRACKINFO_DIALOG:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields and scroll position; OK and cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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

			case TRACKINFO_LOAD_DIALOG:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the loading dialog cancels a running task and removes the dialog, so
				// the next request builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(TRACKINFO_LOAD_DIALOG);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar; the refresh item stays only when refreshNeeded,
	 * and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Start the progress that was requested before the menu item existed.
			if (progressWhenReady)
				startRefreshing();
		} else {
			refreshItem = null;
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
	 * Cancels a running info task and drops the pending item and the service reference before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saving the list position first lets updateList scroll the rebuilt list back to the
			// same row.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71343");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			// Share text is the service's now-playing text, skipped when it is the no_track text,
			// plus the URI of a remote item; without a track it is the selected row's listening
			// text, and with nothing at all the app name.
			case R.id.share:
			{
				String shareText = "";
				if (audioService != null &&
						audioService.hasTrack())
				{
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += playingItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					shareText = getListeningText(currentPlaylist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			// Both shuffle items leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground and marks the instance as
	 * not retained; onRetainCustomNonConfigurationInstance sets retained again during a
	 * configuration change.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retained = false;
	}

	/**
	 * Runs on every showDialog, unlike onCreateDialog, so the info dialog is refilled and the
	 * loading dialog starts a new task each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACKINFO_DIALOG:
			// Each section has a heading, a line and a text; all three are hidden when the value
			// is empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String titleString = (trackTitle != null && trackTitle.length() > 0)
									? trackTitle
									: getString(R.string.track_has_no_title);
					titleText.setText(titleString);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it happens after the new text is laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;

			// Live streams use ShoutcastInfoTask unless the URI equals lastBadHtml, in which case
			// the info dialog opens at once with empty info; assets are read through an
			// AssetFileDescriptor; everything else goes to StreamInfoTask with the URI.
			case TRACKINFO_LOAD_DIALOG:
			final AudioItem file = trackInfoItem;
			if (file != null)
			{
				if (file.type.isLiveStream())
				{
					if (isNewBadHtml(file.uri))
					{
						trackInfoItem = file;
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(StreamInfo info) {
										showTrackInfo(file, info);
									}
								});
						infoTask = streamTask;
						streamTask.execute(new String[]{file.uri});
						return;
					}
					showTrackInfo(file, StreamInfo.empty());
					return;
				}
				// Regular or asset track.
				trackInfoItem = file;
				// Shared callback for the asset and URL tasks: it clears the pending state and
				// posts to the handler, which replaces the loading dialog with the info dialog or,
				// for empty info, with a toast.
				TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final StreamInfo info) {
						infoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACKINFO_LOAD_DIALOG);
									if (info != StreamInfo.empty())
									{
										trackTitle = info.title;
										trackAlbum = info.album;
										trackArtist = info.artist;
										trackYear = info.year;
										trackShoutcast = "";
										trackDescription = file.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACKINFO_DIALOG);
									} else {
										Toast.makeText(Radio71343.this, R.string.unable_to_get_track_info,
												Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}
				};
				if (file.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
					infoTask = assetTask;
					try
					{
						String uri = file.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						// Assets sit under the playlist folder when one is set, as folder/uri.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACKINFO_LOAD_DIALOG);
									Toast.makeText(Radio71343.this, R.string.unable_to_get_track_info,
											Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				StreamInfoTask urlTask = new StreamInfoTask(trackInfoCallback);
				infoTask = urlTask;
				urlTask.execute(new String[]{file.uri});
				return;
			}
			// Without an item the loading dialog is removed and a toast shown.
			if (handler != null)
			{
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACKINFO_LOAD_DIALOG);
						Toast.makeText(Radio71343.this, R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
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
	 * Only request codes 1 to 3 belong to this class; each grant uses the pendingItemId stored by
	 * requestRingtonePermission, and the pending request is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
								grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand the playlist depending on what the playlist manager did last.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// EXPANDED leads to a new expansion and SAVED to a reload limited to one day; other
			// statuses change nothing.
			PlaylistStatus status = Radio71343_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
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

	/**
	 * Marks that this instance is being kept across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores everything onCreate reads back; the scroll offset is taken from the live view only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent unless a binding exists or is pending, registers the
	 * three local receivers and refreshes progress. The null checks keep a receiver from being
	 * registered twice; onStop unregisters and nulls them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction("com.mivorio.dev396765.app385832.Radio71343.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
			}
		}

		updateProgress();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the cache sync task, unbinds the service, unregisters the receivers and drops the title and
	 * seek bar views so they are looked up again. The blink and progress chains stop and the time
	 * view is left visible.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio71343_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshing();
	}

	/**
	 * A title color of -1 leaves the control bar background alone; the body color goes to
	 * applyToolbarColor, where -1 means the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTitleTextColor, int swatchBodyTextColor) {
		if (swatchTitleTextColor != -1) {
			toolbarColor = swatchTitleTextColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchBodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Uses audio_main, the layout whose views onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
