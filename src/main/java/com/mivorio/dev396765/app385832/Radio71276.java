/*
 * Shows a radio track list, drives playback through a bound AudioService and reflects the
 * service's state in on-screen controls. onCreate builds or requests the playlist, and onStart
 * binds the service and registers three local broadcast receivers. Those receivers then deliver
 * playlist loads, playback state changes and ringtone results, and onStop saves the playlist,
 * unbinds and unregisters them again. Context-menu actions start the ringtone, cache and
 * playlist-manager services with intents, or call a bound cache service directly when one is held.
 * Track details are fetched by async tasks behind a progress dialog and then shown in a second
 * dialog whose contents survive recreation through the saved instance state.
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
 * One instance serves as the click listener for the transport buttons and as the row-click and
 * context-menu listener for TrackListAdapter, so every user action on the list and controls is
 * routed back into this class.
 */
public class Radio71276 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {

	/**
	 * Lowercases the fixed word and appends a suffix, so the value is always "radio_event"; the
	 * call sites below discard it.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The value -1 means the theme has not been resolved yet; onCreate then fills it from
	 * AppUtils.getThemeId, and the share actions pass it to AppUtils.getAppName for their fallback
	 * text.
	 */
	int themeId = -1;

	private static boolean sInitialized = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable queries
	 * it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id to pick the action,
	 * while each item's own id carries the track position in the playlist.
	 */
	private static final int CONTEXT_RINGTONE = 1;
	private static final int CONTEXT_NOTIFICATION = 2;
	private static final int CONTEXT_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_PLAY_OFFLINE_IMMEDIATE = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_DELETE = 13;
	private static final int CONTEXT_PLAY_OFFLINE = 14;
	private static final int CONTEXT_PLAY_ONLINE = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_CANCEL = 18;
	private static final int CONTEXT_DELETEFILE = 19;

	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult; the same value
	 * also tells handleStoragePermission which RingtoneManager type to apply once permission is
	 * already held.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int INTENT_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the legacy showDialog flow: GET_TRACK_INFO is the indeterminate progress dialog
	 * shown while fetching, and TRACK_INFO is the result dialog that replaces it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Hold one pending ringtone request across the permission dialogs and the settings screen; -1
	 * marks no request. permissionRingtoneType actually receives the track position from
	 * onContextItemSelected, which setRingtone later uses as its position argument. Every outcome
	 * resets both fields to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionRingtoneType = -1;

	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is available. Saved and restored with
	 * the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;

	/**
	 * One Toast is reused by showToast, so repeated mode changes replace the text shown instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	private int accentColor = -536870913;
	private int accentColorDark = -536870913;

	/**
	 * Stored only when onToolbarSwatchReady receives a value other than -1, and painted onto the
	 * music controls background.
	 */
	private int toolbarSwatchColor;

	/**
	 * These flags gate the context-menu entries; onContextItemSelected checks them again, so a
	 * disabled action neither appears nor runs.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Obtained in onCreate. The three receivers below are registered with it in onStart and
	 * unregistered in onStop, and each receiver field is non-null only while it is registered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * serviceBound becomes true in onServiceConnected, and bindPending is set as soon as
	 * bindService is called. onStop unbinds when either flag is set, so a bind still in progress
	 * is released too, and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; every use below checks
	 * for null first, because clicks can arrive before the connection completes.
	 */
	private AudioService audioService;
	private Radio71276.CacheSyncTask cacheTask;

	private boolean cacheBound;
	/**
	 * Set only by cacheConnection. While it is null, the cache actions fall back to starting
	 * AudioCacheService with DOWNLOAD or DELETE intents.
	 */
	private AudioCacheService cacheService;

	/**
	 * Flipped on every blinker tick; its starting value of false makes the first tick hide the
	 * time label.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	// Toggles the elapsed time label while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flip happens after the visibility is applied, so ticks go invisible,
				// visible, invisible and so on, starting from hidden.
				blinkState = !blinkState;
			}
		}
	});
	private int lastRotation = -1;

	/**
	 * Inflated again each time onCreateDialog builds the info dialog. The trackInfo fields below
	 * hold the text that onPrepareDialog shows, and they are saved in the instance state so a
	 * recreated dialog shows the same data.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is saved as a parcelable, and when it comes
	 * back non-null onCreate reloads the playlist with a maximum age of zero.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the live stream whose last lookup returned no info. It is written from the task
	 * listener and read by isNewHtml, which skips a repeat lookup of that same URI.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the result dialog is up; the OK button and cancel both clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Whether the track list comes from resource arrays that the playlist manager expands and
	 * stores as JSON, rather than being built directly here.
	 */
	private boolean playlistExpandable;
	/**
	 * Read from the "AutoPlayTrack" intent extra only on a fresh create. It is used once, by
	 * refreshList or onServiceConnected, and then reset to -1 so the track does not start again.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Last text passed to setTrackTitle, kept so the title survives recreation and so the stop
	 * handling can compare it with the no-track text.
	 */
	private String statusText;

	/**
	 * Non-null only when the menu was created with needRefresh set; the refresh animation methods
	 * check it before expanding or collapsing the action view.
	 */
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TrackInfoTask activeTask;

	/**
	 * Builds the text "title (year, artist, album)" using only the parts that are present. For
	 * example, title "Song", year "1999", no artist and album "X" gives "Song (1999, X)". A remote
	 * item also gets its URI appended after a space, and an item with no title falls back to its
	 * URI alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";

		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				// The parentheses are added only when at least one of the three details exists;
				// otherwise the bare title is used.
				if(hasYear || hasArtist || hasAlbum) {
					String details = "(";
					// A comma goes before every present part except the first. With no year, an
					// artist "A" and an album "B", the result is "(A, B)".
					if(hasYear) {
						details += year;
						if(hasArtist) {
							details += ", " + artist;
						}
						if(hasAlbum) {
							details += ", " + album;
						}
					}
					else {
						if(hasArtist) {
							details += artist;
							if(hasAlbum) {
								details += ", " + album;
							}
						}
						else {
							if(hasAlbum) {
								details += album;
							}
						}
					}
					details += ")";
					result += item.title + " " + details;
				}
				else {
					result += item.title;
				}
				// The URI of a remote item is appended so that shared text carries a playable
				// link.
				if(item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
			else {
				// An untitled item uses its URI whether or not it is remote, and an empty URI
				// leaves the result empty.
				String fileName = item.uri;
				if(fileName != null && fileName.length() > 0) {
					result += item.uri;
				}
			}
		}

		// A non-empty result is passed through the listening_to format; an empty one is returned
		// as "".
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71276_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * A swatch of -1 means no swatch and leaves the controls background unchanged. textColor goes
	 * to applyThemeColors, which treats -1 as a request to take the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if(swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The settings screen's result code is not used; the permission is checked again. When write
	 * access is now granted and a request is pending, the flow continues to the storage permission
	 * step; otherwise the pending request is dropped. super always runs afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case INTENT_REQUEST_WRITE_SETTINGS:
				if(canWriteSettings()) {
					if(permissionRequestCode != -1 && permissionRingtoneType != -1) {
						handleStoragePermission(permissionRequestCode, permissionRingtoneType);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionRingtoneType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// The service is handed this playlist before the play action, so the
					// TRACK_INDEX extra is resolved against this list. The index is the playlist's
					// current one, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					// The same player type value is set on the service field and sent as the
					// PLAYER_TYPE extra; every play path in this class uses this one value.
					audioService.playerType = 3;

					Intent serviceIntent = new Intent(
								audioService.getPlayAction(), null, this, audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
					serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71276");
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent serviceIntent = new Intent(
								audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.prev) {
				if(isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(
								audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null) {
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
			else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(
								audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null) {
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
			else if(id == R.id.indicator_shuffle) {
				// Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL. The new mode is also persisted, and a toast confirms it.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist
				// or a null mode counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored, so a row with no valid adapter position starts nothing.
		if(position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio71276");
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu theMenu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				theMenu.setHeaderTitle(item.title);
				theMenu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				theMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasPhoneService()) {
				theMenu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				theMenu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				theMenu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				theMenu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stores the request first and then takes one of three paths. If permission is already held,
	 * the ringtone is set at once and the pending state is cleared. If a rationale is due, a
	 * dialog is shown whose OK button requests the permission. Otherwise the permission is
	 * requested directly, and onRequestPermissionsResult completes the request using the stored
	 * position.
	 */
	private void handleStoragePermission(int requestCode, int ringtoneType) {
		permissionRequestCode = requestCode;
		permissionRingtoneType = ringtoneType;

		if(ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The field holds the same code as the requestCode parameter,
								// because the method stored it on entry; the click listener reads
								// the field since it runs later.
								ActivityCompat.requestPermissions(Radio71276.this,
											new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							requestCode);
			}
		}
		else {
			// Here ringtoneType carries the track position passed down from the context menu, and
			// the request code selects which RingtoneManager type is applied to that track.
			switch(requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionRingtoneType = -1;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id != -1) {
			int groupId = item.getGroupId();
			switch(groupId) {
				case CONTEXT_RINGTONE:
					// Write-settings access is needed before storage. On Android M and later
					// without it, the flow is: rationale dialog, then the system settings screen,
					// then onActivityResult, then handleStoragePermission, then the runtime
					// permission, and finally setRingtone.
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_RINGTONE, id);
						}
						else {
							showWriteSettingsRationale(PERMISSION_REQUEST_RINGTONE, id);
						}
					}
					break;
				case CONTEXT_NOTIFICATION:
					if(notificationEnabled) {
						if(canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION, id);
						}
						else {
							showWriteSettingsRationale(PERMISSION_REQUEST_NOTIFICATION, id);
						}
					}
					break;
				case CONTEXT_ALARM:
					if(alarmEnabled) {
						if(canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_ALARM, id);
						}
						else {
							showWriteSettingsRationale(PERMISSION_REQUEST_ALARM, id);
						}
					}
					break;
				// Uses the same text builder as the options-menu share. When the item yields
				// nothing, the text falls back to the listening_to format filled with the app
				// name.
				case CONTEXT_SHARE: {
					if(shareEnabled) {
						Intent intent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if(audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								if(message.length() == 0) {
									message = getString(R.string.listening_to,
												AppUtils.getAppName(this, themeId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this,
											R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
											.show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
				}
				break;
				// Only records the item and opens the progress dialog; the fetch itself starts in
				// onPrepareDialog for DIALOG_GET_TRACK_INFO.
				case CONTEXT_TRACK_INFO:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_PLAY_OFFLINE:
				case CONTEXT_PLAY_ONLINE: {
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio71276");
				}
				break;
				// Downloads the item and plays it when the download finishes. The cache service
				// gets a PendingIntent for AudioService's play action, carrying the track index,
				// playlist id, manager prefix, title and a nested PendingIntent that reloads the
				// playlist JSON first. Live streams and items that are not downloadable are
				// skipped.
				case CONTEXT_PLAY_OFFLINE_IMMEDIATE: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent takes its own request code from
							// RequestCodes.next, so the play and load intents, which target
							// services with different extras, do not replace one another.
							int offlineRequest = RequestCodes.next();

							Playlist theList = playlist;
							String theTitle = audioItem.title;

							Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null,
										this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
							if(theList != null) {
								playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", theList.id);
							}
							playIntent.putExtra(
										"com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
										Radio71276_PlaylistManager.getActionPrefix());
							if(theTitle != null && !theTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", theTitle);
							}

							Intent updateIntent =
										Radio71276_PlaylistManager.createLoadIntent(
													this,
													"Radio71276_playlist.json"
										);
							playIntent.putExtra(
										"com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
													this, RequestCodes.next(), updateIntent, 0
										)
							);

							PendingIntent playPending = PendingIntent.getService(
										this, offlineRequest, playIntent, 0
							);

							// With a bound cache service the download is requested directly.
							// Otherwise the same request is sent as a DOWNLOAD intent whose
							// AUTOPLAY extra is true and whose AUTOPLAY_INTENT extra carries the
							// play intent.
							if(playPending != null) {
								if(cacheService != null) {
									cacheService.download(audioItem.uri, false, true,
												playPending);
								}
								else {
									Intent cacheIntent = new Intent(
												"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
													audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
												playPending);

									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio71276");
							}
							else {
								Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG
								).show();
							}
						}
					}
				}
				break;
				// A plain download: it goes to the same cache paths as the immediate-play
				// download, but with AUTOPLAY false and no play intent. Live streams are excluded.
				case CONTEXT_DOWNLOAD:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// This path needs a bound cache service and has no intent fallback, so nothing
				// happens while cacheService is null.
				case CONTEXT_DELETE:
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Acts only when the service is playing this playlist and the selected row is the
				// current track. Autostart is turned off before the pause action is sent.
				case CONTEXT_PAUSE: {
					if(audioService != null && playlist != null) {
						boolean isPlayingThisPlaylist =
									playlist.isSameAs(audioService.getPlaylist());

						if(isPlayingThisPlaylist && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent serviceIntent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
				case CONTEXT_STOP: {
					if(audioService != null && playlist != null) {
						boolean isPlayingThisPlaylist =
									playlist.isSameAs(audioService.getPlaylist());

						if(isPlayingThisPlaylist && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent serviceIntent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
				// For the current track in this playlist, playback is stopped and the cached
				// progress is reset to 0. For any other track only the progress is reset, which
				// needs a bound cache service. Rows are redrawn only when one of these happened.
				case CONTEXT_CANCEL: {
					if(audioService != null && playlist != null) {
						boolean changed = false;
						boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if(isPlayingThisPlaylist && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if(cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
							}
							changed = true;
						}
						else if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							changed = true;
						}

						if(changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				// Deletes the cached file, through the bound cache service or else through a
				// DELETE intent carrying the item's URI.
				case CONTEXT_DELETEFILE:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
										audioItem.uri);
								startService(cacheIntent);
							}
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71276_activity_title);

		ViewStub music_controls =
					(ViewStub) findViewById(R.id.music_controls);
		if(music_controls != null) {
			music_controls.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id declared in its own layout. A null
			// inflation result hides the stub instead.
			music_controls.setInflatedId(android.view.ViewStub.NO_ID);
			View inflated = music_controls.inflate();
			if(inflated == null) {
				music_controls.setVisibility(View.GONE);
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		boolean playlistFromIntent = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
						"GettingTrackInfo");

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

			startProgressWhenReady = savedInstanceState.getBoolean(
						"StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
						"PlaylistIsExpandable");

			// A track-info request that was in progress at save time forces the cached playlist to
			// be reloaded with a maximum age of zero below.
			playlistFromIntent = pendingTrackItem != null;
		}

		Intent packageIntent = getIntent();
		if(packageIntent != null) {
			// The autoplay extra is honoured only on a fresh launch; after recreation it stays -1,
			// so rotating the screen does not restart playback.
			autoPlayTrackIndex = savedInstanceState == null ? packageIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			packageIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is not already loading, an expandable list is loaded from its JSON
		// cache and any other list is built directly from the resource arrays. When a load is
		// under way, only the flags are set, and the PLAYLIST_LOADED broadcast delivers the list
		// later.
		if(!Radio71276_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio71276_track_types,
						R.array.Radio71276_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				// Normally a cached file up to one day old (86,400,000 ms) is accepted; while
				// track info is shown or pending, the maximum age is 0.
				long maxAge = showingTrackInfo || playlistFromIntent
							? 0L
							: DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio71276/radio_playlist_24";
				builder = builder.fromResources(this, R.array.Radio71276_track_files,
							R.array.Radio71276_track_titles,
							R.array.Radio71276_track_descriptions,
							R.array.Radio71276_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				Playlist p = builder.build();

				playlist = p;
				refreshList();
			}
		}
		else {
			// After recreation these flags come from the saved state, so they are recomputed only
			// on a fresh create.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
							this,
							R.array.Radio71276_track_types,
							R.array.Radio71276_track_files);
				needRefresh = playlistExpandable;
			}

			if(Radio71276_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout =
					(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take the accent color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
							new AlertDialog.Builder(this)
										.setTitle(R.string.track_info_dialog_title)
										.setView(trackInfoView)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showingTrackInfo = false;
											}
										}).setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
										});
				dialog = builder.create();
			}
			break;
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel acts only while a task exists; once showTrackInfo has cleared
						// trackInfoTask, cancelling leaves the state alone.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(
									MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(
									MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean theResult = super.onCreateOptionsMenu(
					inflater, menu, true);

		return theResult;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout =
					(LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, layout);
	}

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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean theResult = false;
		switch(item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				theResult = true;
			}
			break;
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					theResult = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					theResult = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					theResult = true;
				}
			}
			break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.refresh: {
				// The scroll position is saved before the list is rebuilt, so refreshList can
				// return to the same row afterwards.
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio71276");
				Analytics.trackEvent("Radio", "Refresh", null);

				theResult = true;
			}
			break;
			case R.id.stop: {
				if(audioService != null) {
					Intent serviceIntent = new Intent(
								audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				theResult = true;
			}
			break;
			// Prefers the service's now-playing text unless it equals the no-track text, and
			// appends the URI of a remote item. Without a loaded track, the text is built from the
			// playlist's current item, and when nothing is available the app-name text is used.
			case R.id.share: {
				String message = "";
				if(audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if(trackName != null && trackName.length() > 0 &&
								!trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isRemote()) {
						if(message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
				else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						message = buildNowPlayingText(audioItem);
					}
				}

				if(message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			theResult = true;
			break;
		}

		return theResult || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO: {
				if(!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					titleView.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0
											? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section's heading, divider and text are shown only when the value is
				// non-empty and hidden otherwise; the same pattern repeats for album, year, stream
				// statistics and description.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							final ScrollView finalScrollView = scrollView;
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before layout would have no content height to move
							// within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									finalScrollView.scrollTo(0, trackInfoScrollY);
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
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
			case DIALOG_GET_TRACK_INFO: {
				// A null item closes the progress dialog through a posted runnable, so the removal
				// runs after the current preparation instead of during it.
				final AudioItem audioItem = pendingTrackItem;
				if(audioItem == null) {
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}

					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");

					break;
				}

				// A live stream is looked up only when its URI differs from the last one that
				// failed; a repeat of that URI shows empty info at once without any network
				// request.
				if(audioItem.type.isLiveStream()) {
					boolean hasNewHtml = isNewHtml(audioItem.uri);

					if(hasNewHtml) {
						pendingTrackItem = audioItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								// Remember stream pages that gave no info so they are not fetched again.
								if(info == null || info == StreamInfo.empty()) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, info);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else {
						StreamInfo info = StreamInfo.empty();
						showTrackInfo(audioItem, info);
					}
					break;
				}

				// File tracks share one listener. Asset tracks are read through an asset file
				// descriptor, and every other track is fetched by URI with StreamInfoTask.
				pendingTrackItem = audioItem;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamInfo info) {
						showTrackInfo(audioItem, info);
					}
				};
				if(audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String asset = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder is prefixed to the asset path; folder
						// "radio" and URI "a.mp3" give "radio/a.mp3".
						if(folder != null && !"".equals(folder)) {
							asset = folder + "/" + asset;
						}
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
					}
					catch(IOException e) {
						e.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
					}
				}
				else {
					StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { audioItem.uri });
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
				int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case PERMISSION_REQUEST_NOTIFICATION: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case PERMISSION_REQUEST_ALARM: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
						Radio71276_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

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

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
					startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !bindPending) {
			bindPending = true;

			Intent serviceIntent = new Intent(
						"com.mivorio.dev396765.app385832.audio.action.START", null,
						this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent, audioConnection,
						BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			String name = "com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED";
			IntentFilter filter = new IntentFilter(name);
			name = "com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED";
			filter.addAction(name);
			name = "com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED";
			filter.addAction(name);
			name = "com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED";
			filter.addAction(name);
			name = "com.mivorio.dev396765.app385832.broadcast.ERROR";
			filter.addAction(name);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver =
						new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
							audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			String name = "com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET";
			IntentFilter filter = new IntentFilter(name);
			name = "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR";
			filter.addAction(name);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver =
						new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
							ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			String name = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter filter = new IntentFilter(name);
			name = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			filter.addAction(name);
			name = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_SAVED";
			filter.addAction(name);
			name = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			filter.addAction(name);
			name = "com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.ERROR";
			filter.addAction(name);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver =
						new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(
							playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		boolean saved = false;
		// The playlist is saved unless the manager is already saving or expanding it. The cache
		// task is cancelled and the service unbound, and then the receivers, blinker and progress
		// callbacks are all stopped. The time label is left visible, so it does not stay hidden
		// from a blink.
		if(playlistExpandable) {
			saved = Radio71276_PlaylistManager.isSavingOrExpanding(this);
			if(!saved) {
				savePlaylist();
			}
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if(blinker != null) {
			blinker.stop();
		}

		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}

		if(seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clearing the title view makes the next updatePlaybackUi rewrite the title from the
		// service, because that method sets the title only while this field is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * Private Members
	 */

	private void showWriteSettingsRationale(final int requestCode, final int ringtoneType) {
		permissionRequestCode = requestCode;
		permissionRingtoneType = ringtoneType;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(settingsIntent, INTENT_REQUEST_WRITE_SETTINGS);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRingtoneType = -1;
			}
		});
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument; the
	 * cancel listener covers the back key and touches outside the dialog.
	 */
	private void showPermissionDialog(String displayText,
				DialogInterface.OnClickListener clickListener,
				DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
					new AlertDialog.Builder(this);
		builder.setMessage(displayText)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setNegativeButton(android.R.string.cancel, clickListener)
					.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A true argument counts only while the service is playing this playlist. Exactly one of play
	 * or pause is visible afterwards, as far as the buttons exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// A stream URL is only looked up again if it is not the one that last failed.
	private boolean isNewHtml(String uri) {
		// A null URI also returns false, so a stream without a URI is never looked up.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The task fields are cleared straight away. The dialog work is posted to the handler, which
	 * was created with the activity, so it runs on that thread. Non-empty info adds the song title
	 * two line breaks below the item title and builds the stream statistics lines. Artist, album
	 * and year are always cleared, and the description comes from the item.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					String shoutcast = "";
					if(info != null && info != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");

						String title;
						if(info.getSongTitle().length() > 0) {
							title = item.title + newLine + newLine + info.getSongTitle();
						}
						else {
							title = item.title;
						}
						trackInfoTitle = title;

						String status =
									getString(info.status != 0
														? R.string.metadata_status_online
														: R.string.metadata_status_offline);
						String currentListeners =
									getString(R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners);
						String peakListeners =
									getString(R.string.metadata_peak_listeners,
												info.peakListeners);
						String maxListeners =
									getString(R.string.metadata_max_listeners,
												info.maxListeners);
						String bitrate =
									getString(R.string.metadata_bitrate, info.bitrate);
						shoutcast = status + newLine
													+ currentListeners + newLine
													+ peakListeners + newLine
													+ maxListeners + newLine
													+ bitrate;
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The label depends on whether the item's URI equals lastBadHtml. The
					// live-stream listener records a failure before calling this method, so an
					// empty result is reported under the second label.
					String label = isNewHtml(item.uri)
								? "Valid 7.html"
								: "Invalid 7.html";
					Analytics.trackEvent("Radio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the service, keeping the playing track selected. When the service's
	 * list differs from the current playlist but is the same list as newPlaylist, the playing
	 * index is found again: first from the service list, then by item, then by URI in newPlaylist.
	 * When the service's list is unrelated, the method returns without handing anything over.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist playerList = audioService.getPlaylist();
			if(playerList != null) {
				Playlist.prepare();
				if(!playerList.matches(playlist)) {
					if(!playerList.isSameAs(newPlaylist)) {
						return;
					}
					int playingIndex = playerList.getCurrentIndex();
					// The service list's own index is trusted only when its item there is the one
					// the service reports as current; otherwise the track is searched for in the
					// new list.
					if(playingIndex == -1
								|| !AudioItem.areSame(playerList.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							playingIndex = newPlaylist.indexOf(audioItem);
							if(playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							playingIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to both this playlist and the service's playlist, persists it as the enum
	 * name that getPlaylistMode reads back, and shows the feedback only when it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if(serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if(feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Same pattern as the shuffle mode: the mode is set on the service and on the local list, and
	 * then persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if(feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Empty messages are ignored; otherwise the shared toast's text is replaced and the toast is
	 * shown again.
	 */
	private void showToast(final String message) {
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

	/**
	 * With -1, the accent is the primary color of the toolbar theme; when that theme attribute is
	 * not resolved, accentColor keeps its previous value. The dark variant comes from the theme's
	 * secondary color. The accent tints play, pause, stop, the title and the elapsed time.
	 */
	private void applyThemeColors(int basePrimaryColor) {
		if(basePrimaryColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				Context darkColor = ThemeUtils.getThemedContext(this, toolbarTheme);
				basePrimaryColor = ThemeUtils.getPrimaryColor(darkColor);
				accentColor = basePrimaryColor;
			}
		}
		else {
			accentColor = basePrimaryColor;
		}

		accentColorDark = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			Context darkColor = ThemeUtils.getThemedContext(this, toolbarTheme);
			accentColorDark = ThemeUtils.getSecondaryColor(darkColor, accentColor);
		}

		ImageView imageView =
					(ImageView) findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView =
					(TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the playlist manager to load the JSON file if it is no older than the given age. The
	 * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the list from resources.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent serviceIntent = new Intent(
					"com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.action.LOAD",
					null, this, Radio71276_PlaylistManager.class);
		serviceIntent.putExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
					"Radio71276_playlist.json");
		serviceIntent.putExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAgeMillisecs);
		startService(serviceIntent);
	}

	/**
	 * The list is handed to the manager through its static setter before the service starts,
	 * because the SAVE intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
					"com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.action.SAVE",
					null, this, Radio71276_PlaylistManager.class);
		serviceIntent.putExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
					"Radio71276_playlist.json");

		Radio71276_PlaylistManager.setLoadedPlaylist(playlist);

		startService(serviceIntent);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and phone service is present for the ringtone type. Only then
	 * does SetRingtoneService get the item, folder and type; each failed check shows its own
	 * toast.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(
									this,
									getString(R.string.unable_to_set_live_stream,
												ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
									this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				}
				else {
					Toast.makeText(
								this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
									ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
			}
			break;
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * Before Android M no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasPhoneService() {
		boolean result;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null) {
			int phoneType = manager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			result = true;
		}
		return result;
	}

	private void setCurrentTimeText(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Works only while the service is playing this playlist. A position of -1 shows "0:00". While
	 * playing, the ticker is removed before being posted again, so at most one ticker stays queued
	 * on the time view.
	 */
	private void updatePlaybackUi() {
		if(audioService != null) {
			if(isPlayingThisPlaylist()) {
				boolean hasTrack = audioService.hasTrack();
				if(hasTrack) {
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String time = "0:00";
					int progress = audioService.getPosition();
					if(progress != -1) {
						time = TimeFormatter.format(progress);
					}
					setCurrentTimeText(time);
					if(audioService.isPlaying()) {
						if(currentTimeView != null) {
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else {
					setCurrentTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * LOADED takes the manager's list, resets repeat to OFF and shuffle to the saved mode, syncs
	 * it with the service, redraws it and saves it again. NOT_LOADED falls back to expanding from
	 * resources. EXPANDED adopts the list the same way without saving, since the expand request
	 * already asked for a save, and stops the animation.
	 */
	public class PlaylistManagerReceiver extends
				BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because isSameAs has to compare
				// the service's list with the old playlist.
				boolean isPlayingTheOldList = audioService != null
							&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist tempPlaylist = Radio71276_PlaylistManager.getLoadedPlaylist();
				if(tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshList();

					savePlaylist();

					if(isPlayingTheOldList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					boolean isPaused = audioService != null && isPlayingThisPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused;
					// A paused service gets the blinking time label back after the list is
					// replaced.
					if(isPaused && blinker != null) {
						blinker.start();
					}
				}
			}
			else if("com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if("com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingTheOldList = audioService != null
							&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist tempPlaylist = Radio71276_PlaylistManager.getLoadedPlaylist();
				if(tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshList();

					if(isPlayingTheOldList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if("com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws for a status name the enum does not define; only
					// ERROR_EXPANDING has a response, which stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends
				BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The adapter is created on the first call and has its playlist replaced on later calls; the
	 * saved scroll position is then restored. A pending autoplay index starts only when the
	 * service is stopped, or is paused on another list, and the index is used up either way.
	 */
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_radio71276);
			recyclerView.setAdapter(adapter);
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if(playlist != null && audioService != null) {
			if(autoPlayTrackIndex >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

				boolean shouldStart = audioService.isStopped()
							|| (audioService.isPaused() && !isSameList);

				if(shouldStart) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else {
				// Without an index and without the autoPlayFirst flag nothing starts; the flag is
				// reset after any attempt.
				if(!autoPlayFirst) {
					return;
				}

				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

				boolean shouldStart = audioService.isStopped()
							|| (audioService.isPaused() && !isSameList);

				if(shouldStart) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Gives the manager an empty playlist that carries the current modes and owner, plus the
	 * resource array ids from which it builds the tracks. SAVE_AFTER_EXPANDING makes the manager
	 * write the JSON file afterwards; the spinner runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
					"com.mivorio.dev396765.app385832.Radio71276.PlaylistManager.action.EXPAND",
					null, getApplicationContext(),
					Radio71276_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio71276/radio_playlist_24";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist p = builder.build();

		Radio71276_PlaylistManager.setLoadedPlaylist(p);

		serviceIntent.putExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio71276_track_files);
		serviceIntent.putExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio71276_track_titles);
		serviceIntent.putExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio71276_track_descriptions);
		serviceIntent.putExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio71276_track_types);

		serviceIntent.putExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
					"Radio71276_playlist.json");
		serviceIntent.putExtra(
					"com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshAnimation();
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, with 0 as the default.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) stored as 0, and also the
	 * playlist's playback state and current index.
	 */
	private void saveScrollPosition() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = listIndex != -1 ? listIndex : 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					if(playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Selects the track in the playlist and takes the item from the adapter; nothing plays without
	 * both an item and a bound service. When the connection has dropped, the play intent is also
	 * used to bind again, and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}

		TrackListAdapter adapter =
					(TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if(audioItem != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
				startService(serviceIntent);

				trackTitleView = null;

				if(!serviceBound) {
					bindPending = true;
					bindService(serviceIntent, audioConnection,
								BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * While playing, it reads the position each second and schedules itself again on the seek bar
	 * when one exists, or on the time view otherwise; it stops rescheduling once playback stops.
	 * onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int progress = audioService.getPosition();
					String time = "";
					if(progress != -1) {
						time = TimeFormatter.format(progress);
					}
					else {
						time = "0:00";
					}
					seekBar.setProgress(progress);
					setCurrentTimeText(time);
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int progress = audioService.getPosition();
					if(progress != -1) {
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Takes the service from the binder's serviceRef. An empty service list receives this
	 * playlist. A list that isSameAs this one replaces the local instance, so the screen and the
	 * service then share one object. Pending autoplay runs here because playTrack needs a bound
	 * service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if(audioService != null) {
				if(isPlayingThisPlaylist()) {
					if(audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if(playlist != null && audioService != null) {
				Playlist otherList = audioService.getPlaylist();
				if(otherList == null || otherList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					boolean notifyAdapter = playlist.isSameAs(otherList);

					if(notifyAdapter) {
						playlist = otherList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						TrackListAdapter adapter =
									(TrackListAdapter) recyclerView.getAdapter();

						if(adapter != null) {
							adapter.setPlaylist(otherList);
						}
					}
				}

				if(autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);

					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The shared cache file is selected first, and then the per-screen file is merged into it and
	 * deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Radio71276_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			activeTask = null;
		}
	};

	/**
	 * True only when the service is bound, a playlist exists and the service's list isSameAs it;
	 * most UI updates and every service broadcast depend on this.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist());
		return isPlaying;
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so the saved state still
	 * keeps the latest title.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The saved preference takes precedence, then the current playlist, then the service, and
	 * finally SEQUENTIAL. valueOf throws for a stored name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPlayerPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if(savedMode != null) {
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			}
			else {
				if(audioService != null) {
					result = audioService.getShuffleMode();
				}
				else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	public class AudioServiceReceiver extends
				BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this playlist, so another
			// screen's playback does not change these controls.
			final boolean isPlayingTheOldList = isPlayingThisPlaylist();
			if(!isPlayingTheOldList) {
				return;
			}

			if("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

				// Preparing resets the time and shows pause, and Playing does the same through a
				// full refresh. Paused shows play and starts blinking. Stopped resets the seek bar
				// and time, and clears the title unless it already shows the no-track text. Every
				// state change then redraws the rows.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState) {
					case Preparing: {
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						boolean isPlaying = true;
						updatePlayPauseButtons(isPlaying);

						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					case Playing: {
						updatePlaybackUi();
						boolean isPlaying = true;
						updatePlayPauseButtons(isPlaying);

						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					case Paused: {
						boolean isPlaying = false;
						updatePlayPauseButtons(isPlaying);

						if(blinker != null) {
							blinker.start();
						}
					}
					break;
					case Stopped: {
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						boolean isPlaying = false;
						updatePlayPauseButtons(isPlaying);

						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position =
								intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				}
			}
			else if("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text is shown as the no-track text. Text that arrives while the service is
				// stopped blanks the title, unless the no-track text is already shown.
				String message = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				if(message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				}
				else {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							message = "";
						}
					}
				}

				setTrackTitle(message);
			}
			else if("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				// Error text replaces the title only when the broadcast carries a message.
				String errorMessage =
							intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends
				BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache records for every playlist item with the files on disk and with the
	 * service's now-playing item, and returns whether the rows need redrawing. The activity field
	 * must be assigned before execute, because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends
				AsyncTask {
		Radio71276 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean notifyAdapter = false;
			if(activity.playlist != null && activity.cacheService != null) {
				boolean hasNetwork = NetworkState.isStorageReadable();
				boolean isWifi = NetworkState.isConnected();
				if(activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, the comparison item is
					// AudioItem.empty(), so no row counts as the one now playing.
					AudioItem item = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// between items.
					for(int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null) {
							String uri = audioItem.uri;
							boolean isNowPlayingItem = audioItem.isSameAs(item);
							if(activity.cacheService.isDownloaded(uri)) {
								CacheItem ci = activity.cacheService.getCacheItem(uri);
								// A record marked downloaded whose file is missing is cleared. A
								// DOWNLOADED state without the flag gets the flag when the file
								// exists, or is reset to NONE when it does not. hasTheFile also
								// requires hasNetwork to be true.
								if(ci.downloaded) {
									boolean hasTheFile = hasNetwork && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
									if(!hasTheFile) {
										activity.cacheService.setDownloaded(uri, false);
										notifyAdapter = true;
									}
								}
								else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasTheFile = hasNetwork && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
									if(hasTheFile) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									notifyAdapter = true;
								}
								CacheItem.CacheState state = ci.state;
								// A QUEUED item is downloaded when isWifi is true. A PLAYING or
								// STREAMING mark on any item other than the one now playing is
								// changed to STOPPED.
								if(isWifi && state == CacheItem.CacheState.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								}
								else {
									if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isNowPlayingItem)) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										notifyAdapter = true;
									}
								}
							}

							// The now-playing item is marked STREAMING or PLAYING according to how
							// the service plays it, or PAUSED when the service is paused.
							if(isPlayingThisPlaylist && isNowPlayingItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									notifyAdapter = true;
								}
								else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									notifyAdapter = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound service only the file reconciliation runs; the playing
					// states are left unchanged.
					int count = activity.playlist.size();
					for(int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null) {
							String uri = audioItem.uri;
							if(activity.cacheService.isDownloaded(uri)) {
								CacheItem ci = activity.cacheService.getCacheItem(uri);
								if(ci.downloaded) {
									boolean hasTheFile = hasNetwork && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
									if(!hasTheFile) {
										activity.cacheService.setDownloaded(uri, false);
										notifyAdapter = true;
									}
								}
								else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasTheFile = hasNetwork && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
									if(hasTheFile) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									notifyAdapter = true;
								}
							}
						}
					}
				}
			}

			return notifyAdapter;
		}

		@Override
		protected void onPostExecute(Object status) {
			// The rows are redrawn only when the task was not cancelled and reported a change.
			if(!isCancelled()) {
				if((Boolean) status && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view as the spinner. Without the item, the request is kept
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// Started later, once the refresh action exists.
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared even when no item exists, so a stopped refresh is not started
	 * later by onCreateOptionsMenu.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
}
