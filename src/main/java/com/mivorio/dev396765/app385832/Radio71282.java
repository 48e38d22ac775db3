/*
 * Shows a radio station list, keeps it in step with a bound AudioService, and lets the user play,
 * pause, share, inspect a track or turn it into a ringtone. The playlist is built straight from
 * resource arrays, or, when Playlist.isExpandable says so, comes from Radio71282_PlaylistManager,
 * which is driven by intents and answers through local broadcasts. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Track info runs through
 * a progress dialog that starts a background lookup, then a details dialog filled from the
 * trackInfo fields. Ringtone actions carry a pending code and track through two permission steps
 * before SetRingtoneService starts.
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
 * The activity is its own listener for the control buttons and for TrackListAdapter's click and
 * context-menu callbacks, so the adapter reports row positions here and this class turns them into
 * service intents.
 */
public class Radio71282
extends MivorioActivity
implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	/**
	 * Managed dialog ids for showDialog and removeDialog: the progress dialog runs the lookup, and
	 * the details dialog shows what it found.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Text shown in the track info dialog. showTrackInfo fills these, onSaveInstanceState writes
	 * them, and onCreate reads them back so the dialog content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Group ids for the track context menu. Each entry's item id holds the row position, and
	 * onContextItemSelected switches on the group to choose the action.
	 */
	private static final int RINGTONE_CONTEXT_MENU = 1;
	private static final int NOTIFICATION_SOUND_CONTEXT_MENU = 2;
	private static final int ALARM_SOUND_CONTEXT_MENU = 3;
	private static final int SHARE_CONTEXT_MENU = 4;
	private static final int TRACK_INFO_CONTEXT_MENU = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_NOW = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET = 18;
	private static final int CONTEXT_DELETE_DOWNLOAD = 19;

	/**
	 * Stored in pendingRequestCode and passed as the request code of the storage permission
	 * prompt, so onRequestPermissionsResult can pick the sound type from the code alone.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone action when it sees this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * CONTENT_LOCATION names playlists built here, and PLAYLIST_FILENAME is the file the playlist
	 * manager is asked to load and save. CACHE_FILENAME evaluates to "audio_cache.dat".
	 */
	private static final String CONTENT_LOCATION = "Radio71282/radio_playlist_30";
	private static final String PLAYLIST_FILENAME = "Radio71282_playlist.json";
	private static final String CACHE_PREFIX = "audio";
	private static final String CACHE_FILENAME = CACHE_PREFIX + "_" + "cache.dat";
	/**
	 * Maximum playlist age for loads: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static boolean enabledByDefault = true;

	/**
	 * Sound action waiting on a permission: a PERMISSION_* code and the row position, or -1 for
	 * none. Both are set before any dialog or prompt appears and reset to -1 when the user
	 * declines or cancels, or when the action completes.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls and their text; applyThemeColor replaces them from the toolbar theme
	 * or from a swatch color.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a bind that has not connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Kept after onServiceDisconnected and after onStop; only onDestroy clears it, so code can
	 * read a reference from an earlier binding.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean titleVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run there; used to defer
	 * dialog removal and dialog display out of callbacks.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Rotation of the default display when onCreate ran, or -1 if no display was returned.
	 */
	private int displayRotation = -1;
	private Radio71282.CacheSyncTask cacheTask;
	/**
	 * Row to start automatically, taken from the launching intent's "AutoPlayTrack" extra on a
	 * fresh start only; -1 means none. refreshList or onServiceConnected consumes it once and
	 * resets it.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private View trackInfoView;
	/**
	 * Scroll offset of the details dialog, saved while it is showing and applied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the details dialog is confirmed or cancelled; it is saved so
	 * the recreated activity still fills the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog's lookup is
	 * outstanding, and parcelled into the saved state.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status lookup came back null or empty; isNewTrackInfo uses
	 * it to skip another lookup of that uri. It is declared volatile and written from the lookup
	 * listener.
	 */
	volatile String lastBadHtml;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * Asks refreshList and onServiceConnected to start row 0 when no explicit row was given;
	 * onCreate starts it false.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Theme resource id from AppUtils, resolved in onCreate while still -1 and used for the
	 * app-name share fallback.
	 */
	int themeId = -1;
	/**
	 * The options menu's refresh entry, or null when the menu has none or is not built yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction ran before refreshMenuItem existed; onCreateOptionsMenu replays
	 * it, and it is kept across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the refresh entry stays in the options menu; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		// Answers by asking the shared checker about this activity with the key "material".
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent classes come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio71282_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Runs when the write-settings screen opened by requestSettingsPermission returns. The result
	 * code is ignored and the permission is checked again directly: if granted and an action is
	 * pending, the flow moves on to the storage permission step; if not, the pending action is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// Every result, including unrelated request codes, also reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		// Play hands this playlist to the service first, so the PLAY intent starts this list; the
		// row is the playlist's current index, or 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				int trackIndex = 0;
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				// The player type 3 sent here matches the value just set on the service field.
				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
				startService(intent);
				String event = getAnalyticsEvent();
				String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71282");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause and stop go through startService with the service's own action strings
				// rather than direct method calls.
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next are delegated to the service only while it holds this playlist.
			// Otherwise only the local cursor moves and the rows are redrawn to mark the new
			// current track; with no playlist a toast is shown.
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Uses the MANUAL advance mode, as for a user step.
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle between sequential and shuffled play
			Playlist.ShuffleMode mode = getPlaylistMode();
			// getPlaylistMode reads the saved preference first, so the toggle follows the stored
			// mode. Any mode other than SEQUENTIAL, null included, flips to SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Toggle to next repeat mode
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or null repeat
			// mode counts as OFF, so the first tap gives ONE_TRACK.
			switch (mode)
			{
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

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);

		String event = getAnalyticsEvent();
		String screenName = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71282");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Builds the long-press menu for a row. A missing playlist or invalid position adds
		// nothing. Every entry's item id is the row position, which onContextItemSelected reads
		// back.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		// A null item gets the generic header and no track info entry, but the other entries are
		// still offered.
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_CONTEXT_MENU, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs both the feature switch and a device that reports a phone type.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(RINGTONE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(NOTIFICATION_SOUND_CONTEXT_MENU, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(ALARM_SOUND_CONTEXT_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(SHARE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Item id -1 cannot be a row position, so it goes to the superclass.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only stores the item and shows the progress dialog; onPrepareDialog then
		// picks and starts the lookup for it.
		if (groupId == TRACK_INFO_CONTEXT_MENU)
		{
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					gettingTrackInfo = selected;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		// Set by the play-type actions so that one analytics event is sent after the switch.
		boolean logPlay = false;
		switch (groupId)
		{
			case RINGTONE_CONTEXT_MENU:
			{
				// The three sound actions share one flow. If the app may already write system
				// settings, it goes straight to the storage permission step; otherwise the action
				// is recorded and the user is sent to the write-settings screen, resuming in
				// onActivityResult. A disabled feature does nothing.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						saveWithPermission(PERMISSION_RINGTONE, itemId);
					}
					else
					{
						requestSettingsPermission(PERMISSION_RINGTONE, itemId);
					}
				}
				break;
			}
			case NOTIFICATION_SOUND_CONTEXT_MENU:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						saveWithPermission(PERMISSION_NOTIFICATION_SOUND, itemId);
					}
					else
					{
						requestSettingsPermission(PERMISSION_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			}
			case ALARM_SOUND_CONTEXT_MENU:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						saveWithPermission(PERMISSION_ALARM_SOUND, itemId);
					}
					else
					{
						requestSettingsPermission(PERMISSION_ALARM_SOUND, itemId);
					}
				}
				break;
			}
			case SHARE_CONTEXT_MENU:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
						{
							// The share text is the item's now-playing text, or "listening to"
							// with the app name when that text is empty.
							String shareText = getNowPlayingText(selected);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// When the intent stayed null a toast was shown instead, and nothing is
					// started.
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			// Builds a PLAY intent carrying the row, player type, playlist id, manager preference
			// prefix, title and a PendingIntent that reloads PLAYLIST_FILENAME, wraps it in a
			// PendingIntent, and hands it with the uri to the cache service, through the bound
			// instance or through a DOWNLOAD intent when unbound. Each PendingIntent takes its own
			// RequestCodes.next() code.
			case CONTEXT_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					// Live streams and items that are not downloadable are skipped without
					// feedback.
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71282_PlaylistManager.getPreferencePrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
						}
						Intent loadIntent = Radio71282_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selected.uri, false, true, service);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							logPlay = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case CONTEXT_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
					{
						// Without a bound cache service the download goes through a DOWNLOAD
						// intent with AUTOPLAY false; otherwise the bound instance is called
						// directly.
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selected.uri);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(selected.uri);
						}
					}
				}
				break;
			}
			case CONTEXT_CANCEL_DOWNLOAD:
			{
				// Cancelling needs a bound cache service; there is no intent path for it here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				break;
			}
			// Both play entries start the row the same way and count as a play for analytics.
			case CONTEXT_PLAY:
			case CONTEXT_PLAY_NOW:
			{
				playTrack(itemId);
				logPlay = true;
				break;
			}
			case CONTEXT_PAUSE:
			{
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; other rows are ignored.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case CONTEXT_STOP:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case CONTEXT_RESET:
			{
				// Reset rewinds a row. For the current track of the playing list, playback stops
				// and its saved progress is set to 0; for any other row only the progress is
				// cleared, which needs the cache service. Rows are redrawn only when one of these
				// happened.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CONTEXT_DELETE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						if (audioCacheService == null)
						{
							// Unbound: delete through a DELETE intent; bound: call deleteFile
							// directly.
							Intent intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", selected.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteFile(selected.uri);
						}
					}
				}
				break;
			}
			default:
			{
				// Group ids not handled here belong to the superclass.
				return super.onContextItemSelected(item);
			}
		}
		if (logPlay)
		{
			String event = getAnalyticsEvent();
			String screenName = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio71282");
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio71282_activity_title);

		// Inflates the controls layout into the music_controls stub. With the inflated id set to
		// NO_ID, the inflated root keeps the id from its own layout instead of taking the stub's.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and given this activity as listener;
		// updatePlayPauseButtons reuses the cached views.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not change the list view's own size, so RecyclerView can skip
		// re-measuring itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeId may already be set; it is resolved only while still -1.
		if (themeId == -1)
		{
			themeId = AppUtils.getThemeId(this);
		}

		// Restore state
		boolean restoringTrackInfo;
		// Keys match those written in onSaveInstanceState. restoringTrackInfo becomes true when
		// the details dialog was open or a lookup was in flight, which later makes the load pass 0
		// instead of the one-day maximum age.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title text back into the track title view.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Only a fresh launch reads the auto-play extra, so a recreation does not start the
			// row again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading, the playlist is set up now. An expandable list
		// is loaded from PLAYLIST_FILENAME and arrives later by broadcast, with a one-day maximum
		// age, or 0 while track info is being restored. Otherwise the list is built at once from
		// the four resource arrays, with repeat OFF and the saved shuffle mode, and shown.
		if (! Radio71282_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71282_track_types, R.array.Radio71282_track_files);
			if (playlistExpandable)
			{
				this.needRefreshAction = true;
				loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = CONTENT_LOCATION;
				builder = builder.fromResources(this, R.array.Radio71282_track_files, R.array.Radio71282_track_titles, R.array.Radio71282_track_descriptions, R.array.Radio71282_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// A load is already running, and its broadcast will supply the playlist. On a fresh
			// start the expandable flag is recomputed; after recreation the saved values stand.
			// While the manager is expanding, the refresh progress is shown.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71282_track_types, R.array.Radio71282_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio71282_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout topLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, topLinearLayout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: the framework builds each id here once until removeDialog is called,
		// and calls onPrepareDialog before every showing.
		Context context = this;
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear the flag, so saved state no longer reports the
						// dialog as showing.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(context);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog builds a fresh one and onPrepareDialog starts a new lookup. When
				// no task is set, cancelling leaves the state untouched.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				// Other ids go to the superclass.
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share entry is promoted to an always-shown action with its icon, or removed when the
		// share action is off.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only when needRefreshAction is set. Its reference is stored
		// for showRefreshAction, and a progress start requested before the menu existed is applied
		// now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Returns through the superclass overload that also receives the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the content ad into the same layout onCreate used.
		super.onDelayedAdLoad();
		LinearLayout topLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, topLinearLayout);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running info lookup and drops the pending item and the service reference as
		// the activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// True marks the item as handled here; the superclass is asked only while it stays false.
		// The shuffle entries leave it false, and the repeat entries set it only when a playlist
		// exists.
		boolean doDefaultBehavior = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// The current-track entry only shows a no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				doDefaultBehavior = true;
				break;
			}
			case R.id.refresh:
			{
				// Refresh stores the scroll position before rebuilding, so refreshList can return
				// to it once PLAYLIST_EXPANDED arrives.
				saveScrollPosition();
				expandPlaylist();

				String event = getAnalyticsEvent();
				String screenName = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71282");
				Analytics.trackEvent("Radio", "Refresh", null);

				doDefaultBehavior = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop behaves like the stop button and needs a service reference.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				doDefaultBehavior = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					// Menu selections pass null toast text, so no toast appears.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					doDefaultBehavior = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					doDefaultBehavior = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					doDefaultBehavior = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share:
			{
				// Uses the first source that yields text: the service's now-playing text (skipped
				// when it equals the no_track placeholder) plus the uri of a remote current item,
				// then this playlist's current item, then "listening to" with the app name. For
				// example, now-playing "Song" with a remote item gives the listening_to text for
				// "Song", a space and the uri.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem current = playlist.getCurrentItem();
					shareText = getNowPlayingText(current);
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);

				doDefaultBehavior = true;
				break;
			}
		}
		return (doDefaultBehavior || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is stored each time the screen leaves the foreground.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Filling runs only while showingTrackInfo is true and the view exists; otherwise
				// the dialog keeps its previous contents.
				if (showingTrackInfo && trackInfoView != null)
				{
					int visibility;

					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty or null title shows the track_has_no_title text.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						titleView.setText(title);
					}

					// Artist, album, year, status and description each have a heading, a divider
					// and a text view. A section shows with its text when the value is non-empty;
					// otherwise all three views are hidden, so an empty field leaves no gap.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						visibility = View.VISIBLE;
						if (artistHeading != null)
						{
							artistHeading.setVisibility(visibility);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(visibility);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (artistHeading != null)
						{
							artistHeading.setVisibility(visibility);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(visibility);
						}
						if (artistView != null)
						{
							artistView.setVisibility(visibility);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						visibility = View.VISIBLE;
						if (albumHeading != null)
						{
							albumHeading.setVisibility(visibility);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(visibility);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (albumHeading != null)
						{
							albumHeading.setVisibility(visibility);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(visibility);
						}
						if (albumView != null)
						{
							albumView.setVisibility(visibility);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						visibility = View.VISIBLE;
						if (yearHeading != null)
						{
							yearHeading.setVisibility(visibility);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(visibility);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (yearHeading != null)
						{
							yearHeading.setVisibility(visibility);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(visibility);
						}
						if (yearView != null)
						{
							yearView.setVisibility(visibility);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						visibility = View.VISIBLE;
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(visibility);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(visibility);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(visibility);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(visibility);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(visibility);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						visibility = View.VISIBLE;
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(visibility);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(visibility);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(visibility);
							// The scroll is posted so it runs after the new text is laid out;
							// ScrollView clamps scrollTo to its content, so an earlier call could
							// stop short.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						visibility = View.GONE;
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(visibility);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(visibility);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(visibility);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Picks a lookup for the stored item. With no item, the dialog is removed and a
				// toast shown; posting through the handler lets the removal happen after the
				// dialog finishes showing.
				final AudioItem item = gettingTrackInfo;
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio71282.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				// Live streams get a status lookup through ShoutcastInfoTask unless their uri is
				// the last one that failed; then the details dialog opens at once with empty info.
				if (item.type.isLiveStream())
				{
					if (isNewTrackInfo(item.uri))
					{
						gettingTrackInfo = item;
						ShoutcastInfoTask statusTask = new ShoutcastInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								// Remember a status page that could not be read
								if (info == null || info == StreamInfo.empty())
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						});
						trackInfoTask = statusTask;
						statusTask.execute(item.uri);
					}
					else
					{
						StreamInfo info = StreamInfo.empty();
						showTrackInfo(item, info);
					}
					break;
				}
				// The other item kinds share one listener that shows the details with whatever
				// info arrives.
				gettingTrackInfo = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(StreamInfo info)
					{
						showTrackInfo(item, info);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;

					// Asset items are read through an AssetFileDescriptor handed to AssetInfoTask.
					AssetFileDescriptor afd = null;
					try
					{
						String assetFilename = item.uri;
						String directoryName = (playlist != null ? playlist.folder : null);
						// The asset path is prefixed with the playlist folder when there is one.
						// For example, folder "songs" and uri "a.mp3" give "songs/a.mp3". Without
						// a playlist, the uri is used as is.
						if (directoryName != null && (! "".equals(directoryName)))
						{
							assetFilename = directoryName + "/" + assetFilename;
						}
						afd = getAssets().openFd(assetFilename);
						assetTask.execute(afd);
					}
					catch (IOException ex)
					{
						// If the asset cannot be opened, the lookup state is cleared and the
						// progress dialog is removed without a message.
						ex.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
				}
				else
				{
					// Items that are neither live nor assets are looked up from their uri by
					// StreamInfoTask.
					StreamInfoTask streamTask = new StreamInfoTask(listener);
					trackInfoTask = streamTask;
					streamTask.execute(item.uri);
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the PERMISSION_* value passed from saveWithPermission, so it selects
		// the sound type, while the row comes from pendingTrackIndex. A denied or cancelled
		// request leaves an empty or denied result and does nothing.
		switch (requestCode)
		{
			case PERMISSION_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending action is cleared after every result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable list, the ad is refreshed and the manager's stored status
		// decides: EXPANDED rebuilds the list from resources, SAVED reloads the file with the
		// one-day age, and any other status leaves the list as is.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio71282_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The in-flight item is written only when present; onCreate reads its absence as null.
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise none is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh progress, menu and title state, read back in onCreate under the same keys.
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The preferred player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start; the START intent carries player type 3, and
		// BIND_AUTO_CREATE creates the service when it is not running.
		if (! serviceBound && ! bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when none is held, since onStop nulls them
		// after unregistering. All three use LocalBroadcastManager, so they receive only
		// broadcasts sent inside this app's process.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls in line with any service reference still held; onServiceConnected
		// repeats this once the new binding is up.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager reports a save already
		// running.
		if (playlistExpandable && ! Radio71282_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Any cache sync task is cancelled and dropped.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Blinking and progress polling stop, and the time is left visible for the next start.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Unbinding when only a request is pending releases a binding that has not connected yet;
		// both flags reset so onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Collapses any refresh progress and clears a pending start.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int color)
	{
		// A title color of -1 means none; otherwise the controls background takes it. The swatch
		// color, -1 included, then goes to applyThemeColor, which resolves -1 from the theme.
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(color);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private static String getAnalyticsEvent()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the "listening to" text. A title with album "A", artist "B" and year "1999" gives
	 * "Song (A, B, 1999)", and artist alone gives "Song (B)". With no title, the uri is used. Web
	 * links get the uri appended. An empty text gives "".
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String playingText = "";
		if (item != null)
		{
			String trackTitle = item.title;
			// Without a title the uri stands in alone, with no details and no second uri.
			if (trackTitle == null || trackTitle.length() == 0)
			{
				String assetName = item.uri;
				if (assetName != null && assetName.length() > 0)
				{
					playingText = item.uri;
				}
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Details join album, artist and year with ", " in that order, skipping missing
				// ones; a year alone gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = "";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)
						{
							details += ", " + artist;
						}
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}
					trackTitle += " (" + details + ")";
				}
				// Remote items also get their uri after a space.
				if (item.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				playingText = trackTitle;
			}
		}
		// Non-empty text goes into the listening_to format string; empty text stays "" so callers
		// can supply their own fallback.
		String nowPlayingText = playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
		return nowPlayingText;
	}

	private boolean hasTelephony()
	{
		// A device reporting PHONE_TYPE_NONE has no telephony; a missing TelephonyManager is
		// counted as having it.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		// Compares the external storage state with MEDIA_MOUNTED, so read-only media do not count.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void saveWithPermission(int requestCode, int trackIndex)
	{
		// Second step of the sound actions: the write-storage permission. The pending action is
		// recorded first because the result can arrive later in onRequestPermissionsResult. When a
		// rationale is due, an explanatory dialog asks before the prompt; otherwise the prompt
		// appears at once.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The prompt uses pendingRequestCode, set above to the same code,
								// so onRequestPermissionsResult can select the sound type.
								ActivityCompat.requestPermissions(Radio71282.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission already held: the sound is set at once and the pending action cleared.
			switch (requestCode)
			{
				case PERMISSION_RINGTONE:
				{
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_NOTIFICATION_SOUND:
				{
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_ALARM_SOUND:
				{
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String permissionMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// OK and Cancel share one listener, which tells them apart by the which argument;
		// dismissing with back goes to the cancel listener.
		builder.setMessage(permissionMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

		Dialog dialog = builder.create();
		dialog.show();
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Settings.System.canWrite exists from API 23 (M); earlier releases are treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void requestSettingsPermission(int requestCode, int trackIndex)
	{
		// Records the pending action, then explains in a dialog before opening the system
		// write-settings screen for this package; the answer comes back through onActivityResult
		// with REQUEST_WRITE_SETTINGS. Declining or cancelling clears the pending action.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void setRingtoneFor(int contextTrackIndex, final int ringtoneType)
	{
		// Checks run in order: mounted external storage, a playlist, a valid row, not a live
		// stream, and a phone for the ringtone type; each failure shows a toast. Only then is
		// SetRingtoneService started with the item, the playlist folder and the RingtoneManager
		// type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(contextTrackIndex))
				{
					item = playlist.getItem(contextTrackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// ringtoneType is one of the three RingtoneManager types used by this
						// class, so the name lookup finds a string.
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies service broadcasts to the controls; every broadcast is ignored while the service is
	 * unbound or holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! isPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// The state extra is an AudioService.PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the pause button early, stops blinking and resets the seek
					// bar and time to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Playing refreshes time and buttons from the service, which also restarts
					// progress polling.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts the time blinking.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
					// Stopped resets the seek bar and time and shows the play button. A real title
					// is cleared to "", while the no_track placeholder is left in place.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && (! statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws all rows so per-track indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is both the seek progress and the input to TimeFormatter, so
					// the two share one unit.
					int currentTime = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));
				}
				else
				{
					int currentTime = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(currentTime));
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While the service is stopped, a
				// non-placeholder title is blanked instead, matching the Stopped handling.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title text; a null message changes nothing.
				String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int ringToneTypeNameResourceId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				ringToneTypeNameResourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				ringToneTypeNameResourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				ringToneTypeNameResourceId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		String ringtoneTypeName = getString(ringToneTypeNameResourceId);
		return ringtoneTypeName;
	}

	private void showToast(String title)
	{
		// One Toast is reused, so quick repeated toggles replace its text instead of queueing
		// several toasts.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(title);
			toast.show();
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True when a service is held and its playlist is the same as this one by isSameAs; it
		// says nothing about whether audio is running.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void updatePlaybackUi()
	{
		// Does nothing unless the service holds this playlist.
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				// The title is set here only when the title view is not cached, as after onStop or
				// playTrack drops it.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				// A position of -1 shows "0:00".
				int currentTime = audioService.getPosition();
				String formattedCurrentTime;
				if (currentTime != -1)
				{
					String currentTimeString = TimeFormatter.format(currentTime);
					formattedCurrentTime = currentTimeString;
				}
				else
				{
					formattedCurrentTime = "0:00";
				}
				setCurrentTime(formattedCurrentTime);
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Pending callbacks are removed before posting so only one progress poll
						// is scheduled; polling then repeats every 1000 ms.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing and the service holds this list; the play
		// button shows in every other case. Views are looked up if not yet cached.
		boolean shouldBePlaying = (playing && isPlaylistPlaying());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (shouldBePlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (shouldBePlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String text)
	{
		// Finds the time view on first use.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void savePlaylist()
	{
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// naming PLAYLIST_FILENAME starts the manager; PLAYLIST_SAVED reports the end.
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.action.SAVE", null, this, Radio71282_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio71282_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMs)
	{
		// Asks the manager to load PLAYLIST_FILENAME no older than maxAgeMs; the answer arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.action.LOAD", null, this, Radio71282_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares with the old
				// list: true when the service has no playlist or holds the old one.
				boolean hasPlayingList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Loaded lists get repeat OFF and the saved shuffle mode, whatever the file held.
				Playlist.RepeatMode activeRepeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode activeShuffleMode = getPlaylistMode();

				Playlist loadedList = Radio71282_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = activeRepeatMode;
					playlist.shuffleMode = activeShuffleMode;
					// The service's current track and state are carried over, the list is shown,
					// and the result is saved again.
					mergeWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (hasPlayingList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service on this list restarts the blinking after the swap.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file: the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean hasPlayingList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Same steps as a load but without saving here, since expandPlaylist asks the
				// manager to save after expanding; the refresh progress collapses whether or not a
				// list arrived.
				Playlist.RepeatMode activeRepeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode activeShuffleMode = getPlaylistMode();
				Playlist loadedList = Radio71282_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = activeRepeatMode;
					playlist.shuffleMode = activeShuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshList();
					if (hasPlayingList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The status extra is a PlaylistStatus name; only ERROR_EXPANDING is acted on,
					// by collapsing the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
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

	// Carry the current track and state of the service's playlist over to the loaded playlist
	private void mergeWithServicePlaylist(Playlist loadedList)
	{
		// Callers have already set the playlist field to the loaded list, so both names refer to
		// the same list here.
		if (audioService != null && loadedList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list does not match, it must still be the same playlist as
				// the loaded one, or the merge stops and the service keeps its list. The row comes
				// from the service's list when it still points at the service's current item;
				// otherwise that item is searched in the loaded list, first as an item, then by
				// uri. The row is applied only if valid.
				if (! servicePlaylist.matches(playlist))
				{
					if (! servicePlaylist.isSameAs(loadedList))
					{
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = loadedList.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = loadedList.indexOfUri(item.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (loadedList.isValidIndex(trackIndex))
					{
						loadedList.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes the service's playback state, and the service is then
				// given the loaded list.
				loadedList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedList);
			audioService.playerType = 3;
		}
	}

	private boolean isNewTrackInfo(String pageUrl)
	{
		// False for a null url or for the uri of the last failed status lookup.
		return pageUrl != null && (! pageUrl.equals(lastBadHtml));
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clears the lookup state at once, then posts the dialog work to the handler.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String streamInfoText = "";
					// With real info the title becomes the item title, two line separators and the
					// stream's song title when it has one. The status block has five lines: online
					// when status is non-zero, else offline; current and unique listeners; peak;
					// maximum; and bitrate.
					if (info != null && info != StreamInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						String title = item.title;

						String streamTitle = info.getSongTitle();
						if (streamTitle.length() > 0)
						{
							title += lineSeparator + lineSeparator + info.getSongTitle();
						}
						trackInfoTitle = title;
						streamInfoText = getString(info.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = streamInfoText;
					// Artist, album and year are cleared, so the dialog shows only the title, the
					// status block and the description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The label records whether the uri is now marked as failed; the live-stream
					// listener records a failure before calling here.
					String analyticsLabel = (isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
					Analytics.trackEvent("Radio", "Show Track Info", analyticsLabel);
				}
			});
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Private preferences under a fixed name, holding the shuffle and repeat modes.
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The saved preference wins; then this playlist's mode, then the service's, then
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		// Updates this list, the service's list and the stored preference; commit writes
		// synchronously. A toast appears only for non-empty text.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist = null;
		if (audioService != null)
		{
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
		}
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
				String modeString = mode.name();
				editor.putString(PLAYLIST_MODE_PREFERENCE, modeString);
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The service is told through its setter, the local list directly, and the mode is stored
		// under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
				String modeString = mode.name();
				editor.putString(REPEAT_MODE_PREFERENCE, modeString);
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText keeps the last title for saved state and for the placeholder checks in the
		// receiver.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void refreshList()
	{
		// Creates the adapter on first use and swaps its playlist afterwards, then restores the
		// saved scroll position.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71282));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		// Auto-play happens here when both the list and the service exist. An explicit row starts
		// only if the service is stopped, or paused on another list, and is consumed either way;
		// without one, row 0 starts under the same condition when autoPlayPending is set.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean hasPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! hasPlayingList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (! autoPlayPending)
				{
					return;
				}
				boolean hasPlayingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! hasPlayingList))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void playTrack(int position)
	{
		// The current index moves first; the item comes from the adapter, and a missing item ends
		// here with the index already moved.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}
		if (item == null)
		{
			return;
		}
		if (audioService != null)
		{
			// The service receives this playlist before the PLAY intent with the row.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view lets updatePlaybackUi set the new title.
			trackTitleView = null;
			// With no binding yet, the play intent is also used to bind; otherwise the controls
			// update at once.
			if (! serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void showRefreshAction()
	{
		// Expands the refresh entry's action view to show progress, or, when the menu is not built
		// yet, leaves progressStartPending set so onCreateOptionsMenu applies it.
		boolean waitForMenu;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			waitForMenu = false;
		}
		else
		{
			waitForMenu = true;
		}
		progressStartPending = waitForMenu;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	// Makes the current time blink while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time view between visible and invisible using titleVisible as
			// the toggle.
			if (currentTimeView != null)
			{
				if (titleVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = ! titleVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time text and reposts itself after 1000 ms
	 * while the service is playing, on the seek bar when present, otherwise on the time view; it
	 * stops rescheduling once playback ends.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					String formattedCurrentPosition;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						formattedCurrentPosition = TimeFormatter.format(currentPosition);
						setCurrentTime(formattedCurrentPosition);
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int currentPosition = audioService.getPosition();
					String formattedCurrentPosition;
					if (currentPosition != -1)
					{
						formattedCurrentPosition = TimeFormatter.format(currentPosition);
						setCurrentTime(formattedCurrentPosition);
					}
					else
					{
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder's serviceRef yields the service instance.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused service on this list restarts the blinking.
			if (audioService != null && isPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			// Reconciles lists: if the service holds a non-empty list that is the same as this
			// one, the activity adopts the service's instance so its current track and state show;
			// if the service has none or an empty one, it gets this list. A different non-empty
			// list is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist mergedList = audioService.getPlaylist();
				boolean mergeNeeded = true;
				if (mergedList != null && mergedList.size() != 0)
				{
					mergeNeeded = playlist.isSameAs(mergedList);
					if (mergeNeeded)
					{
						playlist = mergedList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(mergedList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Pending auto-play runs here too, an explicit row before row 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService stays set.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// On connect the cache service is pointed at "audio_cache.dat" and asked to merge and
			// delete the class-specific cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(CACHE_FILENAME);
			audioCacheService.requestMergeAndDelete("Radio71282_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	private TrackInfoTask cacheMonitor;

	private void saveScrollPosition()
	{
		// Stores the first fully visible row, 0 when none, plus the playlist's playback state name
		// and current index, in this activity's own preferences.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		// Scrolls to the stored row, 0 when none was saved.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null)
		{
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * On a background thread, compares each item's cache record with the files on disk and with
	 * current playback, corrects records through the cache service, and returns whether anything
	 * changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio71282 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			boolean dataChanged = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				// With unreadable storage every file counts as missing, so downloaded records are
				// reset.
				boolean syncEnabled = NetworkState.isStorageReadable();
				boolean queueEnabled = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, items are compared with
					// AudioItem.empty() instead of its current item.
					AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String positionFile = item.uri;
						boolean samePlaying = item.isSameAs(current);
						if (activity.audioCacheService.isDownloaded(positionFile))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(positionFile);
							// A record flagged downloaded whose file is gone is unflagged; a
							// DOWNLOADED state without the flag is flagged when the file exists
							// and reset to NONE otherwise.
							if (cacheItem.downloaded)
							{
								boolean fileExists = (syncEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
								if (! fileExists)
								{
									activity.audioCacheService.setDownloaded(positionFile, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = (syncEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
								if (fileExists)
								{
									activity.audioCacheService.setDownloaded(positionFile, true);
								}
								else
								{
									activity.audioCacheService.setStatus(positionFile, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued records start downloading when the network is up, for
							// downloadable non-live items; PLAYING or STREAMING records that are
							// not the current item become STOPPED.
							if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && (! item.type.isLiveStream()))
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								if (! (playlistPlaying && samePlaying))
								{
									activity.audioCacheService.setStatus(positionFile, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}
						// Mark the item that is currently playing
						if (playlistPlaying && samePlaying)
						{
							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves its record unchanged.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(positionFile, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(positionFile, CacheItem.CacheState.PLAYING);
								}
								dataChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(positionFile, CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String positionFile = item.uri;
						if (activity.audioCacheService.isDownloaded(positionFile))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(positionFile);
							if (cacheItem.downloaded)
							{
								boolean fileExists = (syncEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
								if (fileExists)
								{
									continue;
								}
								activity.audioCacheService.setDownloaded(positionFile, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								boolean fileExists = (syncEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
								if (fileExists)
								{
									activity.audioCacheService.setDownloaded(positionFile, true);
								}
								else
								{
									activity.audioCacheService.setStatus(positionFile, CacheItem.CacheState.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return dataChanged;
		}

		@Override
		protected void onPostExecute(Boolean dataChanged)
		{
			if (isCancelled())
			{
				return;
			}
			// Any change redraws all rows.
			if (dataChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Tint the playback controls and texts with the toolbar theme colors.
	private void applyThemeColor(int themeColor)
	{
		// -1 resolves the primary color from the toolbar theme; with no such theme the previous
		// primaryColor stays. The secondary color is derived from the theme and the primary color.
		if (themeColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				int toolbarTitleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = toolbarTitleColor;
				primaryColor = themeColor;
			}
		}
		else
		{
			primaryColor = themeColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			int toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
			secondaryColor = toolbarColor;
		}

		ImageView view;

		// Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color;
		// the title and time text use the same color.
		view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView viewText = (TextView)findViewById(R.id.track_title);
		if (viewText != null)
		{
			viewText.setTextColor(primaryColor);
		}
		viewText = (TextView)findViewById(R.id.time_current);
		if (viewText != null)
		{
			viewText.setTextColor(primaryColor);
		}
		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist()
	{
		// Seeds the manager through its static setter with a starting playlist carrying name,
		// source, modes and owner class, then sends EXPAND with the four resource array ids and
		// the file name, asking it to save afterwards. Progress shows until PLAYLIST_EXPANDED or
		// ERROR_EXPANDING arrives.
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71282_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = CONTENT_LOCATION;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist startingPoint = builder.build();
		Radio71282_PlaylistManager.setCurrentPlaylist(startingPoint);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71282_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71282_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71282_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71282_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		// Repeat mode given to every loaded or expanded list.
		return Playlist.RepeatMode.OFF;
	}

}
