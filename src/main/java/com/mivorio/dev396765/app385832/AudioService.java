package com.mivorio.dev396765.app385832;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The AudioService class plays the playlist that a screen hands to it with MediaPlayer. Screens
 * bind it (action START), start it with the play, pause, stop, next and previous actions, and
 * follow it through local broadcasts. While a track plays it runs in the foreground with a
 * notification whose tap reopens the app.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The playback states; STATE_CHANGED broadcasts carry their names. */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum FocusState { NoFocus, Focused }

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running AudioService for the playlist managers' hooks; only used on the main thread. */
	private static AudioService instance;

	PlaybackState state = PlaybackState.Stopped;
	AudioPlayer player;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper focusListener;
	/** The player type of the screen that last handed over its playlist; echoed in STATE_CHANGED. */
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	/** What the player plays: the current item's uri, or the url set by setUrl. */
	private String source;
	private boolean streaming;
	private String url;
	/** Whether a PLAY that waits for its playlist may still start once the playlist is loaded. */
	private boolean autoStart;
	private Intent pendingPlay;
	private String notificationText;
	private AudioFocusRequest gainRequest;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	/**
	 * Wraps the MediaPlayer of one track. It starts the track as soon as it is prepared, then
	 * tells the service, and it says what the track allows: a live stream cannot seek.
	 */
	static class AudioPlayer {

		enum PlaybackCapability { SEEK_TO }

		final MediaPlayer mediaPlayer = new MediaPlayer();
		private final boolean live;

		AudioPlayer(final AudioService service, boolean live) {
			this.live = live;
			mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mediaPlayer.setAudioAttributes(service.audioAttributes());
			} else {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					service.onPrepared(mp);
				}
			});
			mediaPlayer.setOnCompletionListener(service);
			mediaPlayer.setOnErrorListener(service);
		}

		boolean supports(PlaybackCapability capability) {
			return !live;
		}

		void seekTo(int ms) {
			mediaPlayer.seekTo(ms);
		}
	}

	/**
	 * Requests and abandons audio focus. A loss pauses playback; after a transient loss playback
	 * resumes when focus comes back.
	 */
	class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		private boolean resumeOnGain;

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
				if (resumeOnGain && state == PlaybackState.Paused && player != null) {
					resume();
				}
				resumeOnGain = false;
			} else {
				resumeOnGain = state == PlaybackState.Playing && focusChange != AudioManager.AUDIOFOCUS_LOSS;
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					// Focus lost for good must be requested again on the next play.
					focusState = FocusState.NoFocus;
				}
				pause(true);
			}
		}
	}

	/**
	 * Called by a playlist manager, on its worker thread, with a freshly loaded playlist. A PLAY
	 * that waits for this playlist plays it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.pendingPlay != null && service.autoStart && loaded != null
						&& loaded.id != null
						&& loaded.id.equals(service.pendingPlay.getStringExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID"))) {
					Intent intent = service.pendingPlay;
					service.pendingPlay = null;
					service.playlist = loaded;
					service.play(intent);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist as it was before its
	 * expansion. The service drops that playlist; the screen hands over the expanded one.
	 */
	public static void onPlaylistExpanded(final Playlist oldPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.playlist == oldPlaylist) {
					service.playlist = null;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The managers' hooks are for this class; a subclass such as the soundboard plays apart.
		if (getClass() == AudioService.class) {
			instance = this;
		}
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		focusListener = new AudioFocusHelper();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonAudioFocus();
		stopForeground(true);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(intent.getBooleanExtra("com.mivorio.dev396765.app385832.extra.IGNORE_PAUSE_IF_STOPPED", false));
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
				skip();
			} else if (getPreviousAction().equals(action)) {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					playlist.previous();
					onCursorMoved(index);
				}
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays item TRACK_INDEX of the playlist, or the url set by setUrl when there is no playlist.
	 * A paused track resumes and a track that plays or prepares goes on. The autoplay form names
	 * its playlist (PLAYLIST_ID): when the service holds another one, the intent waits, and its
	 * PLAYLIST_LOAD_INTENT asks the playlist manager for the playlist (see onPlaylistLoaded).
	 */
	void play(Intent intent) {
		playerType = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", playerType);
		String playlistId = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlay = intent;
			autoStart = true;
			PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT");
			try {
				if (loadIntent != null) {
					loadIntent.send();
				}
			} catch (PendingIntent.CanceledException e) {
				pendingPlay = null;
			}
			return;
		}
		AudioItem item = null;
		String next = url;
		if (playlist != null) {
			int index = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist.getCurrentIndex());
			if (!playlist.isValidIndex(index)) {
				return;
			}
			playlist.setCurrentIndex(index);
			item = playlist.getItem(index);
			next = item.uri;
		}
		if (next == null) {
			return;
		}
		if (state == PlaybackState.Stopped || player == null || !next.equals(source)) {
			start(item, next);
		} else if (state == PlaybackState.Paused) {
			resume();
		}
	}

	/**
	 * Prepares a new player for the item (null: the url); it starts playing once prepared.
	 */
	private void start(AudioItem item, String uri) {
		releasePlayer();
		currentItem = item;
		source = uri;
		streaming = item == null || !item.isAsset();
		player = new AudioPlayer(this, item != null && item.type.isLiveStream());
		try {
			if (!streaming) {
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(
						folder != null && !folder.isEmpty() ? folder + "/" + uri : uri);
				player.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.mediaPlayer.setDataSource(uri);
			}
			player.mediaPlayer.prepareAsync();
		} catch (Exception e) {
			playbackError();
			return;
		}
		requestAudioFocus();
		setNotificationText(getTitle());
		setPlaybackState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(new Intent("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED"));
		sendNowPlayingText();
	}

	private void resume() {
		player.mediaPlayer.start();
		requestAudioFocus();
		setPlaybackState(PlaybackState.Playing);
	}

	/**
	 * Plays the playlist's current item after the cursor moved from oldIndex; a stopped service
	 * only tells that the track changed. A cursor that stayed (at an end) changes nothing.
	 */
	private void onCursorMoved(int oldIndex) {
		AudioItem item = playlist.getCurrentItem();
		if (playlist.getCurrentIndex() == oldIndex) {
			return;
		}
		if (state == PlaybackState.Stopped || item == null) {
			broadcastManager.sendBroadcast(new Intent("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED"));
		} else {
			start(item, item.uri);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.mediaPlayer.release();
			player = null;
		}
	}

	/**
	 * Pauses playback. A track that still prepares is dropped, so play starts it again. A stopped
	 * service becomes paused unless ignoreIfStopped is set.
	 */
	void pause(boolean ignoreIfStopped) {
		if (state == PlaybackState.Playing) {
			player.mediaPlayer.pause();
		} else if (state == PlaybackState.Preparing) {
			releasePlayer();
		} else if (state != PlaybackState.Stopped || ignoreIfStopped) {
			return;
		}
		setPlaybackState(PlaybackState.Paused);
	}

	void pauseIfPlaying() {
		if (state == PlaybackState.Playing) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		if (state == PlaybackState.Paused) {
			play(intent);
		}
	}

	/**
	 * Stops playback, releases the player and leaves the foreground.
	 */
	void stop() {
		releasePlayer();
		abandonAudioFocus();
		setPlaybackState(PlaybackState.Stopped);
		sendNowPlayingText();
		stopSelf();
	}

	/**
	 * Moves to the playlist's next track.
	 */
	void skip() {
		if (playlist != null) {
			int index = playlist.getCurrentIndex();
			playlist.next(Playlist.AdvanceMode.MANUAL);
			onCursorMoved(index);
		}
	}

	/**
	 * Moves the track back to its start, where the track can seek.
	 */
	void rewind() {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				&& player.supports(AudioPlayer.PlaybackCapability.SEEK_TO)) {
			player.seekTo(0);
			Intent intent = new Intent("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			intent.putExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sets the url to play when the service has no playlist; the intent's data is the url.
	 */
	void setUrl(Intent intent) {
		url = intent.getDataString();
		onUrlChanged(url);
	}

	protected void onUrlChanged(String url) {
	}

	/**
	 * Stops the current track; it starts again from 0.
	 */
	public void stopPlayback() {
		rewind();
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		onTrackUpdate(getTitle(), mp.getDuration());
	}

	/**
	 * Moves on when a track ends, by the playlist's repeat and shuffle modes; playback stops
	 * when the playlist leaves no next track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
		AudioItem item = null;
		if (playlist != null) {
			playlist.next(Playlist.AdvanceMode.AUTOMATIC);
			item = playlist.getCurrentItem();
		}
		if (item == null) {
			stop();
		} else {
			start(item, item.uri);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playbackError();
		return true;
	}

	/**
	 * Stops and broadcasts ERROR with a message that names the track.
	 */
	private void playbackError() {
		stop();
		Intent intent = new Intent("com.mivorio.dev396765.app385832.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play_track, getTitle()));
		broadcastManager.sendBroadcast(intent);
	}

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	protected void onPlaybackPaused() {
	}

	/**
	 * Called when a track is prepared, with its title and its duration in ms.
	 */
	protected void onTrackUpdate(String title, long duration) {
	}

	/** The media-session state code of an idle player. */
	int getIdleState() {
		return android.media.session.PlaybackState.STATE_STOPPED;
	}

	/** The media-session state code of a playing player. */
	int getPlayingState() {
		return android.media.session.PlaybackState.STATE_PLAYING;
	}

	/**
	 * Sets the state (its own and its playlist's), runs its hook, updates the notification and broadcasts STATE_CHANGED.
	 */
	void setPlaybackState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		if (newState == PlaybackState.Playing) {
			onPlaybackStarted();
		} else if (newState == PlaybackState.Paused) {
			onPlaybackPaused();
		} else if (newState == PlaybackState.Stopped) {
			onPlaybackStopped();
		}
		updateNotification();
		Intent intent = new Intent("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev396765.app385832.extra.STATE", newState.name());
		intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	/**
	 * Shows the notification: in the foreground while a track prepares or plays, dismissable
	 * while paused, and gone once stopped. Its tap reopens the app with fromNotification.
	 */
	void updateNotification() {
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused
						? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(state != PlaybackState.Paused);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		Notification notification = builder.build();
		if (state == PlaybackState.Paused) {
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	AudioAttributes audioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/**
	 * The request used to gain audio focus; abandoning focus must pass the same object.
	 */
	AudioFocusRequest buildFocusRequest() {
		if (gainRequest == null) {
			gainRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(audioAttributes())
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return gainRequest;
	}

	void requestAudioFocus() {
		if (focusState != FocusState.Focused && focusListener != null
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? focusListener.requestFocus(buildFocusRequest())
						: focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
			focusState = FocusState.Focused;
		}
	}

	void abandonAudioFocus() {
		if (focusState == FocusState.Focused && focusListener != null
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? focusListener.abandonFocus(buildFocusRequest())
						: focusListener.abandonFocus())) {
			focusState = FocusState.NoFocus;
		}
	}

	/** The current item's title, or the url that plays without a playlist. */
	String getTitle() {
		return currentItem != null ? currentItem.title : source;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Keeps the playlist; playback begins only through a PLAY intent. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether a track is loaded, so its now-playing text can be shown. */
	public boolean hasTrack() {
		return state != PlaybackState.Stopped && source != null;
	}

	/** Whether the current track comes over the network rather than from the app's assets. */
	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** The position in ms of the loaded track, or -1 when there is none. */
	public int getPosition() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? player.mediaPlayer.getCurrentPosition() : -1;
	}

	/** The current track's title, or the no_track text when nothing plays. */
	public String getNowPlayingText() {
		return hasTrack() ? getTitle() : getString(R.string.no_track);
	}

	/**
	 * A screen that hands over its playlist sets false: a PLAY still waiting for its playlist
	 * then does not start by itself.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getPlayAction() {
		return "com.mivorio.dev396765.app385832.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev396765.app385832.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev396765.app385832.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev396765.app385832.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev396765.app385832.audio.action.PREVIOUS";
	}

	public String getSkipAction() {
		return "com.mivorio.dev396765.app385832.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.mivorio.dev396765.app385832.audio.action.REWIND";
	}
}
