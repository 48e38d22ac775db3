/*
 * Drives a radio track-list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService by sending it action intents. onStart binds the
 * service and registers three local broadcast receivers, and onStop saves an expandable playlist,
 * unbinds and unregisters them, so state updates arrive only while the activity is started.
 * Loading and expansion run in Radio190595_PlaylistManager, which passes the result back through
 * its static current-playlist slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. A track's
 * long-press menu leads to share text, to a track info dialog fed by background tasks, or to the
 * sound-setting flow, which may pass through the write-settings screen and a storage permission
 * request before SetRingtoneService is started.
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

public class Radio190595 extends MivorioActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
	private static boolean defaultsEnabled = true;

	/**
	 * Last color given to applyToolbarColor, which paints it as the background of the music
	 * controls layout.
	 */
	private int toolbarColor;
	/**
	 * True only when a service is bound and its playlist is the same as the one shown here; most
	 * control updates and every audio service broadcast are skipped when this is false.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the check is
	 * true there without asking the system.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	/**
	 * A missing TelephonyManager counts as phone capable; only a reported PHONE_TYPE_NONE makes
	 * this false, which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	/**
	 * setRingtone refuses to run unless this reports the external storage as mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so a null field means that receiver is not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Last text passed to setTrackTitle; it is saved under StatusText and restored in onCreate so
	 * the title survives recreation.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate reads the theme through AppUtils; the share text uses it to get the app
	 * name.
	 */
	int themeId = -1;

	/**
	 * Together these carry a pending sound request across the write-settings screen and the
	 * permission dialog: the code is 1 for ringtone, 2 for notification and 3 for alarm, and the
	 * type holds the track index. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and reused, so repeated mode toggles replace the shown
	 * text instead of queueing more toasts.
	 */
	private Toast toast = null;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
	 * reference across onStop; every use checks it for null because it is absent until binding
	 * completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true once connected, while bindRequested turns true as soon as
	 * bindService is called, so onStart doesn't bind twice while a connection is still pending and
	 * onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which long-press entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Filled only by cacheConnection; while it is null the download and delete menu actions fall
	 * back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean showShareAction = true;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Visibility the blink runnable applies on its next tick; it is flipped after every tick.
	 */
	private boolean labelBlinkOn = false;

	/**
	 * Created on the main thread with the activity, so runnables posted from the info task
	 * listeners run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh start, -1 for none. Whichever of
	 * onServiceConnected and setupAdapter first finds both a playlist and a bound service consumes
	 * it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests a start from track 0 when no explicit track is given; cleared once that start has
	 * been attempted.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance during a configuration change and reset
	 * by the next onPause.
	 */
	private boolean configChanging = false;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service instance from the binder, then refreshes the title, time and
			// buttons before syncing playlists.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// Blink the elapsed time if the service is paused on this playlist
			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (audioService != null && isPlayingPlaylist) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) blinkTask.start();
				}
			}
			// When the service already holds a non-empty playlist that is the same as ours, its
			// instance is adopted so the current index and state come from the player; when it
			// holds none or an empty one, ours is handed over. A different non-empty playlist is
			// left in the service untouched.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						// Sets the service's playerType to 3, the same value this activity puts in
						// its PLAYER_TYPE extras, and turns off its auto-start before any
						// auto-play below.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(currentPlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A pending auto-play can only start now that the service exists; an explicit
				// track index wins over the start-at-zero request, and both are cleared so it
				// happens once.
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
			// Points the cache service at its current data file and asks it to merge and then
			// delete this activity's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Radio190595_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// infoLoaderRef is dropped together with the cache service.
			infoLoaderRef = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time label: starting from labelBlinkOn false, the first tick
	 * hides it, the second shows it, and so on. The Preparing, Stopped and Playing states stop the
	 * blink and force the label visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(labelBlinkOn ? View.VISIBLE : View.INVISIBLE);
				labelBlinkOn = !labelBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so the loop ends by itself on pause or stop. It posts on the seek bar when there is
	 * one and on the time label otherwise.
	 */
	private Runnable progressTask = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has none yet, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressTask, 1000);
				}
				else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) timeCurrentView.postDelayed(progressTask, 1000);
				}
			}
		}
	};

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;

		playTrack(position);
		Analytics.trackEvent("Radio", "Play", "Radio190595");
	}

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem pendingItem;
	private TrackInfoTask infoLoaderRef;
	TrackInfoTask infoLoader;
	volatile String lastBadHtml;
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The parent activity class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Called after the user has returned from an Activity started with startActivityForResult.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestWriteSettings uses to open the system write-settings
		// screen. On return the grant is checked again: if granted and a request is pending,
		// setAsSound resumes it with the saved group and track index; if not, the pending request
		// is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						setAsSound(pendingRequestCode, pendingRequestType);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the user clicks one of the player buttons.  Uses the resource ID of the button
	 * to determine what to do.
	 */
	@Override
	public void onClick(View view)
	{
		// Play hands the playlist to the service and starts it at the playlist's current index, or
		// 0 without a playlist; pause and stop only send their actions. None of the three does
		// anything before the service is bound.
		if (view == null) return;

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
				startService(intent);
				Analytics.trackEvent("Radio", "Play", "Radio190595");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Prev and next go through the service only when it is playing this playlist;
			// otherwise they just move the playlist's own cursor and redraw the list, so nothing
			// starts playing.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between the two modes: any mode other than SEQUENTIAL
			// counts as on and is switched back to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
			// switch starts from OFF, so the first tap picks ONE_TRACK, and setRepeatMode still
			// updates the service and the saved preference.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	 * Called when an item is selected from the context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item IDs hold the track index, as set by onCreateTrackContextMenu, and the group ID
		// picks the action; an ID of -1 goes to the superclass.
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		final int group = item.getGroupId();

		switch (group) {
			// Groups 1, 2 and 3 are ringtone, notification and alarm. Each acts only if its flag
			// is on, and goes straight to setAsSound when system settings may be written, else
			// through the write-settings confirmation first.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSound(1, index);
					}
					else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSound(2, index);
					}
					else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSound(3, index);
					}
					else {
						requestWriteSettings(3, index);
					}
				}
				break;

			// Share builds its text from the chosen track; when describeTrack returns empty the
			// app name is used instead, and the send chooser opens only when an item was found.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String tip = describeTrack(audioItem);
							if (tip.length() == 0) {
								tip = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, tip);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				break;

			// Group 11 downloads a downloadable, non-live track and plays it when done: a
			// PendingIntent wrapping the PLAY intent, with the track index, playlist ID and a
			// nested PendingIntent that reloads the saved playlist, goes to the cache service, or
			// inside a DOWNLOAD intent when the service isn't bound.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next();
						// with flags 0 an existing PendingIntent with an equal intent and code
						// would be reused with its old extras, so a download for another track
						// would start the wrong index.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
						intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio190595_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) intent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
						Intent serviceIntent = Radio190595_PlaylistManager.createLoadIntent(this, "Radio190595_playlist.json");
						intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
						PendingIntent result = PendingIntent.getService(this, requestCode, intent, 0);
						if (result != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, result);
							} else {
								intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", result);
								startService(intent);
							}
							Analytics.trackEvent("Radio", "Play", "Radio190595");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Group 12 only downloads; group 13 cancels a download and needs the bound cache
			// service; group 19 deletes the cached file, again falling back to an intent when the
			// service isn't bound.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Groups 14 and 15 both just play the track.
			case 14:
			case 15:
				playTrack(index);
				Analytics.trackEvent("Radio", "Play", "Radio190595");
				break;

			// Pause (16) and stop (17) act only when the chosen track is the current one of the
			// playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Group 18 resets a track's saved progress to 0. If it is the track the service is on,
			// playback is stopped first; the list is redrawn when playback was stopped or the
			// cache service reset the progress.
			case 18:
				if (audioService != null && playlist != null) {
					boolean clearPlayerBookmark = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (clearPlayerBookmark) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
					}
					boolean clearBookmark = false;
					if (clearPlayerBookmark) {
						clearBookmark = true;
						if (cacheService != null) cacheService.setProgress(playlist.getUri(index), 0);
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							clearBookmark = true;
						}
					}
					if (clearBookmark) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Group 6 remembers the track in pendingItem and shows the progress dialog (id 3);
			// onPrepareDialog then starts the info lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the share text. For example, title "Song" with album "A" and year "1999" gives "Song
	 * (A, 1999)", and a remote item gets its URL appended. With no title the URL alone is used,
	 * and a null item gives an empty text.
	 */
	private String describeTrack(AudioItem audioItem) { 
		String tip = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() <= 0) {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) tip = audioItem.uri;
			}
			else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesis lists the fields that are present in album, artist, year order,
				// separated by commas: with only an artist "B" and year "2001", "Song" becomes
				// "Song (B, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) title = title + ", " + artist;
						if (hasYear) title = title + ", " + year;
					}
					else if (hasArtist) {
						title = title + artist;
						if (hasYear) title = title + ", " + year;
					}
					else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				tip = title;
				if (audioItem.isRemote()) {
					if (tip.length() > 0) tip += " ";
					tip += audioItem.uri;
				}
			}
		}
		// Any non-empty text is wrapped in the listening_to string; only an empty result stays
		// empty, so callers can put in their own fallback.
		tip = tip.length() > 0 ? getString(R.string.listening_to, tip) : "";
		return tip;
	}

	/**
	 * Responsible for creating the menu for a long click on a track.  Each group of items is
	 * enabled only if the corresponding variable is set to true.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// An invalid index or a missing playlist adds nothing, so no menu entries appear. Each
		// entry carries the track index as its item ID for onContextItemSelected, and the info
		// entry is offered only when the item exists.
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone also needs phone capability, the same check setRingtone makes.
		if (ringtoneEnabled && isPhoneCapable()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Responds to a change in authorization for storage.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1, 2 and 3 come from setAsSound's permission request and map to ringtone,
		// notification and alarm, with pendingRequestType carrying the track index. Whatever the
		// outcome, the pending request is cleared afterwards, so a denial drops it.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Initializes the activity, restoring state and initializing the display.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio190595_activity_title);

		// The controls layout replaces the music_controls stub; with NO_ID as the inflated ID, the
		// inflated view keeps the ID given in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already found, and all three send clicks to
		// onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// The list gets a fixed size and a linear layout manager; the adapter is attached later by
		// setupAdapter, once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) themeId = AppUtils.getThemeId(this);

		boolean trackInfoLoading = false;
		// Restores the fields written in onSaveInstanceState; a saved pendingItem means a track
		// info lookup was under way, which changes how the playlist is loaded below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) trackInfoLoading = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is honored only on a fresh start, so recreating the
			// activity, for example after rotation, doesn't start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		}

		autoPlayPending = false;
		// If the playlist manager isn't already loading, an expandable playlist is loaded from its
		// saved JSON with a maximum age of one day (86,400,000 ms), or 0 while the info dialog is
		// showing or loading, and a fixed playlist is built from the resource arrays and shown at
		// once. While a load is running, the result is left to the playlist receiver and only the
		// flags and refresh spinner are set here.
		if (!Radio190595_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio190595_track_types, R.array.Radio190595_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean refresh = (!showingTrackInfo && !trackInfoLoading);
				loadPlaylist(refresh ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio190595/radio_playlist_104";
				builder = builder.fromResources(this, R.array.Radio190595_track_files, R.array.Radio190595_track_titles, R.array.Radio190595_track_descriptions, R.array.Radio190595_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		} else {
			if (!(savedInstanceState != null)) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio190595_track_types, R.array.Radio190595_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio190595_PlaylistManager.isExpanding(this)) showRefreshIcon();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// -1 means the theme's own primary color is used.
		applyThemeColors(-1);
	}

	/**
	 * A color of -1 takes the primary color from the toolbar theme when that attribute resolves,
	 * otherwise the previous value stays; the secondary color is then derived from the primary.
	 * Only the primary color tints the play, pause and stop icons and the title and time text.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, theme);
				primaryColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, theme);
			secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setTextColor(primaryColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setTextColor(primaryColor);
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	private void applyToolbarColor(int color) {
		toolbarColor = color;
		LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
		if (layout != null) layout.setBackgroundColor(toolbarColor);
	}

	/**
	 * Sets the layout of this Activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Responsible for inflating dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info
		// loads; as managed dialogs they are built once and reused until removeDialog discards
		// them.
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
				break;

			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and forgets the item,
				// and removeDialog makes the next showDialog(3) build it afresh. With no lookup
				// running, the cancel only dismisses the dialog.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoLoader != null) {
							infoLoader.cancel(true);
							infoLoader = null;
							pendingItem = null;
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
	 * Responds to the user pressing an action bar button, or choosing a non-context menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// processed decides whether the superclass also sees the item: it is false for the shuffle
		// items, for repeat items without a playlist and for unknown IDs.
		boolean processed = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share: {
				String tip = "";
				// Share prefers what the service reports as now playing, skipping the no_track
				// placeholder, and appends the URL of a remote item; without a service track it
				// describes the playlist's current item. An empty result falls back to the app
				// name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						tip = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (tip.length() > 0) tip += " ";
						tip += audioItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						tip = describeTrack(playlist.getCurrentItem());
					}
				}
				if (tip.length() == 0) {
					tip = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, tip);
				startActivity(intent); }
			    break;

			case R.id.refresh:
				// The list position is saved first because the list is rebuilt when the expanded
				// playlist arrives.
				saveScrollState();
				refreshPlaylist();
				Analytics.trackEvent("Radio", "Refresh", "Radio190595");
				Analytics.trackEvent("Radio", "Refresh", null);
				break;

			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			default:
				processed = false;
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// The list position is saved on every pause so setupAdapter can scroll back to it.
		super.onPause();

		saveScrollState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog from the trackInfo fields each time it is shown. Each optional
		// section hides its heading, divider and text when empty, so only filled sections appear;
		// a missing title shows the track_has_no_title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posting delays the scroll until the view has been laid out with the new
						// text, so the saved offset can be reached.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// The field is copied to a final local because the listeners below clear the field but
			// still need the item.
			final AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				// For live streams, a URL whose last lookup failed (lastBadHtml) is not fetched
				// again and the dialog opens at once with empty stream info; any other URL is
				// fetched by a ShoutcastInfoTask.
				if (pendingItem.type.isLiveStream()) {
					if (isNewBadHtml(pendingItem.uri)) {
						this.pendingItem = pendingItem;
						TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final StreamInfo info) {
								// An empty result is handled the same as an error.
								if (info == StreamInfo.empty()) {
									onError(null);
									return;
								}
								showTrackInfo(pendingItem, info);
							}

							public void onGotAudioInfo(StreamInfo info) {}

							public void onError(String message) {
								// Recording the URL makes isNewBadHtml false for it, so the next
								// request for the same stream skips the fetch, and showTrackInfo
								// logs this one as Invalid 7.html.
								lastBadHtml = pendingItem.uri;
								showTrackInfo(pendingItem, StreamInfo.empty());
							}
						};
						ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(trackInfoListener);
						infoLoader = streamInfoTask;
						streamInfoTask.execute(pendingItem.uri);
					}
					else {
						showTrackInfo(pendingItem, StreamInfo.empty());
					}
				}
				else {
					this.pendingItem = pendingItem;
					TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
						public void onGotStreamInfo(final StreamInfo info) {}

						@Override
						public void onTrackInfo(final StreamInfo info) {
							if (info == StreamInfo.empty()) {
								onError(null);
								return;
							}
							// The dialog changes go through the handler, so they run on the thread
							// that created it.
							infoLoader = null;
							Radio190595.this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// setTrackInfo with null info takes the title and
										// description from the item and blanks artist, album and
										// year, so the values from info have to be assigned after
										// it.
										setTrackInfo(pendingItem, null);
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

						public void onError(String message) {
							infoLoader = null;
							Radio190595.this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										setTrackInfo(pendingItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Assets are opened by file descriptor with the playlist folder prefixed, so
					// folder "music" and file "a.mp3" open "music/a.mp3". If the asset can't be
					// opened, the dialog shows the item's own data, as on error.
					if (pendingItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						infoLoader = assetInfoTask;
						try {
							String path = pendingItem.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							if (folderPath != null && !"".equals(folderPath)) {
								path = folderPath + "/" + path;
							}
							assetInfoTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							infoLoader = null;
							Radio190595.this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										setTrackInfo(pendingItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						// Any other item has its details read from its URI by a StreamInfoTask.
						StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
						infoLoader = streamInfoTask;
						streamInfoTask.execute(pendingItem.uri);
					}
				}
			}
			else {
				// Without an item there is nothing to look up, so the progress dialog is just
				// removed.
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is forced into the toolbar with its icon, or removed when disabled.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Keeping it in refreshMenuItem
		// lets showRefreshIcon expand it, and a spinner request made before the menu existed
		// (progressWhenReady) is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) showRefreshIcon();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any pending track info task and drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		// Stops a running info lookup and clears the item so nothing is resumed for it.
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status from the manager
		// triggers a new expansion, a SAVED one a reload with a one-day maximum age, and any other
		// status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio190595_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; the next onPause resets it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only while a lookup is in progress, so onCreate can tell a pending lookup by
		// whether the key is present.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise it isn't
		// saved and restores as 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding only when nothing is bound or pending prevents stacked connections;
		// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected does the rest.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once per start; onStop unregisters and nulls it, so
		// the null checks keep it from being registered twice.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// audioService keeps its reference after onStop, so on a restart the controls are
		// refreshed before the new connection arrives.
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds from the audio service and
	 * unregisters the receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Radio190595_PlaylistManager.isSaving(this)) savePlaylist();

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding when only a bind was requested also drops a connection that never completed.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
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
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressTask);
		if (seekBar != null) seekBar.removeCallbacks(progressTask);

		// Clearing these makes updateNowPlaying rewrite the title and the Stopped handler look the
		// seek bar up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshIcon();
	}

	@Override
	protected void onToolbarSwatchReady(int index, int color) {
		// When index isn't -1 it is applied as the controls background, and then the controls are
		// recolored with color.
		if (index != -1) applyToolbarColor(index);
		applyThemeColors(color);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio190595_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Gives "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * PlaylistManagerReceiver takes over the playlist on PLAYLIST_LOADED and expands from the
	 * resources on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.action.LOAD", null, this, Radio190595_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190595_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, not the intent, so
	 * it has to be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.action.SAVE", null, this, Radio190595_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190595_playlist.json");
		Radio190595_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying the same name, modes and owner as the one
	 * built in onCreate, then sends the resource array IDs to expand into it and asks for a save
	 * afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio190595_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio190595/radio_playlist_104";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio190595_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190595_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190595_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190595_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190595_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190595_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshIcon();
	}

	/**
	 * If the menu isn't built yet, progressWhenReady remembers the request and onCreateOptionsMenu
	 * shows the spinner once the item exists.
	 */
	private void showRefreshIcon() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears a remembered request, so a later menu build doesn't show the spinner again.
	 */
	private void hideRefreshIcon() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Preferences stored under the AudioActivity name, separate from the getPreferences file that
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL. Enum
	 * valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * The mode goes to both our playlist and the service's, which may be the same object, and is
	 * saved so playlists taken over by the receiver pick it up through getPlaylistMode.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode. The mode is saved under
	 * REPEAT_MODE, while playlists built or taken over in this class start with OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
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

	/**
	 * Attaches the adapter the first time and afterwards just swaps its playlist, restores the
	 * saved list position, then runs any pending auto-play. Auto-play starts only if the service
	 * is stopped, or paused on another playlist, so a paused session of this playlist is left
	 * alone; autoPlayTrack is cleared either way. Without a service nothing happens here and
	 * onServiceConnected handles it.
	 */
	private void setupAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190595));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Saves the RecyclerView position of the first completely visible track, along with the
	 * playlist state and current track, to the SharedPreferences.
	 */
	private void saveScrollState() {
		// -1 means no row is fully visible, saved as 0.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Gets the RecyclerView position of the first visible track, from the SharedPreferences, and
	 * scrolls the layout manager to that position.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * The current index is set first so the playlist handed to the service and the list agree.
	 * Nothing is sent if the adapter has no item at that index or the service isn't bound.
	 */
	private void playTrack(final int index) {
		if (playlist != null) playlist.setCurrentIndex(index);

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the title view makes updateNowPlaying fetch and show the new title.
			trackTitleView = null;
			// If the connection dropped, binding again with the play intent lets
			// onServiceConnected refresh the screen.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * The title is written only while trackTitleView is null, which is how playTrack and onStop
	 * force a refresh. Any pending progressTask is removed before posting again, so two polling
	 * loops don't run at once.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressTask);
					timeCurrentView.postDelayed(progressTask, 1000);
				}
			}
			else {
				setCurrentTime("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Sets the View indicating the time, so the user knows how long the track has run.
	 */
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Shows the pause button while this playlist is playing, and the play button otherwise.
	 */
	private void updateControls(boolean showPause) {
		// A playing service still leaves the play button shown when it plays another playlist.
		showPause = (showPause && isPlayingPlaylist());
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
		    if (showPause) {
			    playButton.setVisibility(View.GONE);
		    }
		    else {
			    playButton.setVisibility(View.VISIBLE);
		    }
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any URL other than the last one whose lookup failed; a null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Checks for the file at the path the cache service maps the name to; false without a bound
	 * cache service or a name.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Carries the player's current track and state over to a newly loaded playlist, and hands the
	 * playlist to the audio service.
	 */
	private void syncToCurrentTrack(Playlist newPlaylist) {
		// When the service's playlist doesn't match ours but is the same as the new one, the new
		// playlist's index is aligned with the player: the service playlist's index if it still
		// points at the playing item, else a search by item, then by URI, so an item now at
		// position 4 makes 4 current. A service playlist unrelated to both returns early and is
		// kept; otherwise the player state is copied and the new playlist handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * With stream info, a non-empty song title follows the item title after a blank line, so
	 * "Station" and "Tune" give Station, two line separators, then Tune. The stream block lists
	 * status, current and unique listeners, peak and maximum listeners and bitrate, with a
	 * non-zero status reading online.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here; callers with tag data set them
		// afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then in a handler runnable swaps the progress dialog for
	 * the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// isNewBadHtml is read when the runnable runs, so once onError has recorded
					// this URL the event says Invalid 7.html.
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Sets the selected track as a ringtone, notification or alarm sound, asking for the storage
	 * permission first when it has not been granted.
	 */
	private void setAsSound(int requestCode, int index) {
		// The request is stored first so the permission result or the rationale dialog can resume
		// it. Without storage permission the request is made with the same code 1, 2 or 3 and
		// onRequestPermissionsResult finishes it; with permission the sound is set now and the
		// pending request cleared.
		pendingRequestCode = requestCode;
		pendingRequestType = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the confirmation dialog explains it and OK asks again;
			// cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(R.string.file_save_permission_request);
				showConfirmDialog(title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio190595.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Refuses, with a toast naming the sound type, when external storage isn't mounted or the item
	 * is a live stream, and refuses a ringtone on devices without telephony. SetRingtoneService
	 * does the actual setting from the item, the playlist folder and the type.
	 */
	private void setRingtone(final int index, final int type) {
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) item = playlist.getItem(index);
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else {
					if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult resumes; cancel and back drop the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingRequestType = index;
		String title = getString(R.string.write_settings_permission_request);
		showConfirmDialog(title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Maps only the three RingtoneManager types used in this class; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId = -1;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(nameId);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(title)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reconciles the cache state of each playlist track with the cached files on disk and with
	 * the state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio190595 radio;

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a background thread and reads the activity's fields through radio; the loops
			// check isCancelled before each track, so onStop's cancel ends the task early.
			Playlist playlist = radio.playlist;
			boolean tracksUpdated = false;

			if (playlist != null && radio.cacheService != null) {
				// The isStorageReadable result, held in wifiEnabled, must be true for a cached
				// file to count as present, and isConnected gates queued downloads.
				boolean wifiEnabled = NetworkState.isStorageReadable();
				boolean wifiConnected = NetworkState.isConnected();

				if (radio.audioService != null) {
					boolean isCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another playlist, tracks are compared with the empty
					// item, so no track counts as current.
					AudioItem current = isCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						boolean isSameTrackUrl = item.isSameAs(current);

						// A downloaded flag without its file is cleared; a DOWNLOADED state
						// without the flag is either confirmed, if the file exists, or reset to
						// NONE.
						if (radio.cacheService.isDownloaded(url)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								if (!(wifiEnabled && radio.cacheFileExists(cacheItem.fileName))) {
									radio.cacheService.setDownloaded(url, false);
									tracksUpdated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiEnabled && radio.cacheFileExists(cacheItem.fileName)) {
									radio.cacheService.setDownloaded(url, true);
								}
								else {
									radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								tracksUpdated = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued downloadable tracks start downloading when connected, and a
							// track marked PLAYING or STREAMING that the service isn't on becomes
							// STOPPED.
							if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isSameTrackUrl)) {
								radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								tracksUpdated = true;
							}
						}

						// The service's current track is marked STREAMING, PLAYING or PAUSED from
						// the service state; a stopped service leaves it as it is.
						if (isCurrent && isSameTrackUrl) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								tracksUpdated = true;
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								tracksUpdated = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded flags are reconciled and
					// play states are left alone.
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;

						if (radio.cacheService.isDownloaded(url)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								if (!(wifiEnabled && radio.cacheFileExists(cacheItem.fileName))) {
									radio.cacheService.setDownloaded(url, false);
									tracksUpdated = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiEnabled && radio.cacheFileExists(cacheItem.fileName)) {
										radio.cacheService.setDownloaded(url, true);
									}
									else {
										radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									tracksUpdated = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}

			return tracksUpdated;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object value) {
			// The list is redrawn only if some cache state changed and the task wasn't cancelled.
			Boolean updated = (Boolean)value;
			if (!isCancelled()) {
				if (updated && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the player controls and the track list from the audio service broadcasts, as long
	 * as the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
				switch (playbackState) {
					// Preparing shows the new title and the pause button and resets the time;
					// Paused shows the play button and makes the time blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);
						if (blinkTask != null) {
							if (timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Paused:
						updateControls(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					// Stopped resets the seek bar, looked up again since onStop clears it, and
					// blanks the title unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updateControls(false);
						if (blinkTask != null) {
							if (timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updateControls(true);
						if (blinkTask != null) {
							if (timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					default:
						break;
				}

				// The rows are redrawn after every state change.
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
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the no_track placeholder; text arriving while stopped is
				// blanked unless the title already shows that placeholder.
				String artist = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				if (artist == null || artist.length() == 0) artist = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					artist = "";
				}
				setTrackTitle(artist);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				// Errors replace the title with the service's message.
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Takes over the playlist loaded or expanded by the playlist manager, and handles its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the player follows is decided before playlist is replaced, by comparing
				// the service's playlist with the old one; a bound service with no playlist always
				// follows.
				boolean affectPlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio190595_PlaylistManager.getCurrentPlaylist();
				// The loaded playlist starts with repeat OFF and the saved shuffle mode, is
				// aligned with the player, shown, and saved back.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncToCurrentTrack(playlist);
					setupAdapter();
					savePlaylist();
					if (affectPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					// Paused playback of the new playlist makes the time blink, as in
					// onServiceConnected.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean affectPlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio190595_PlaylistManager.getCurrentPlaylist();
				// The same takeover as a load, without saving, since the expansion request already
				// asks for a save.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncToCurrentTrack(playlist);
					setupAdapter();
					if (affectPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshIcon();
			}
			else if ("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev396765.app385832.Radio190595.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status is acted on, by hiding the refresh spinner;
				// valueOf throws if the status text names no PlaylistStatus.
				String statusMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusMessage != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIcon();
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
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
