package com.mivorio.dev396765.app385832;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * The SoundboardService class is the audio service used by the soundboard. It
 * handles the soundboard's playback action intents and pauses playback when
 * the audio output becomes noisy.
 */
public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;

    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning if already playing
        if (state == PlaybackState.Playing) {
            // If the player cannot seek, play continues from where it is instead of restarting.
            if (player != null && player.supports(AudioPlayer.PlaybackCapability.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    protected final void onPlaybackStarted() {}
    @Override
    protected final void onPlaybackStopped() {}
    @Override
    protected final void onPlaybackCompleted() {}
    @Override
    protected final void onPlaybackPaused() {}
    @Override
    protected final void onTrackUpdate(String title, long duration) {}

    @Override final int getIdleState() { return 1; }

    @Override final int getPlayingState() { return 2; }

    @Override
    public final String getPlayAction() { return "com.mivorio.dev396765.app385832.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.mivorio.dev396765.app385832.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "com.mivorio.dev396765.app385832.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "com.mivorio.dev396765.app385832.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.mivorio.dev396765.app385832.soundboard.action.REWIND"; }

    @Override
    final AudioFocusRequest buildFocusRequest(){
        // The request is built once and cached. Abandoning focus on Android O and later must pass
        // the same request object that was used to request it.
        if (focusRequest == null){
            // Because it will pause when ducked, the focus listener is notified to pause instead
            // of the system lowering the volume. Delayed gain lets focus arrive later.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(audioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void abandonAudioFocus(){
        // AudioFocusRequest exists only from API 26, so older versions use the stream-based calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The state changes to NoFocus only when abandoning succeeds, so a failed abandon can
            // be tried again.
            if(focusState == FocusState.Focused && focusListener != null
                    && focusListener.abandonFocus(buildFocusRequest())){
                focusState = FocusState.NoFocus;
            }
        }else{
            if(focusState == FocusState.Focused && focusListener != null
                    && focusListener.abandonFocus()){
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    final void requestAudioFocus(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The request is skipped while focus is already held, so repeated play calls do not
            // ask for focus again.
            if(focusState != FocusState.Focused && focusListener != null
                    && focusListener.requestFocus(buildFocusRequest())){
                focusState = FocusState.Focused;
            }
        }else{
            if(focusState != FocusState.Focused && focusListener != null
                    && focusListener.requestFocus(AudioManager.STREAM_MUSIC)){
                focusState = FocusState.Focused;
            }
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The pause is run through onStartCommand directly, so it uses the same dispatch
                // as external intents. The extra flag stops a stopped player from being moved to
                // paused.
                Intent audioIntent = new Intent(getPauseAction(), null, context, AudioService.class);

                // The audio output is becoming noisy (for example, the headset
                // was unplugged), so pause playback unless already stopped.
                audioIntent.putExtra("com.mivorio.dev396765.app385832.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(audioIntent, 0, 0);
            }
        }
    };

    /**
     * This method is called when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Register the noisy receiver
        try {
            // The receiver is registered on the application context, and onDestroy must unregister
            // it on that same context.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {}

    }

    /**
     * Required override.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister noisy receiver
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // Any exception is ignored here so shutdown continues.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {}
    }

    /**
     * Required override.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Called when the player is prepared. Marks the service as playing and
     * updates the notification text.
     *
     * @param mp The prepared player.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification is rebuilt, so the notification shows the
        // playing state.
        setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * Receive intents via startService() and act on them.
     * @param intent The intent to process.
     * @param flags Start flags.
     * @param startId Start id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

 		// Get the intent
		if (intent != null) {
            // Actions that match none of the branches below are ignored.
            String action = intent.getAction();
    		if (getPlayAction().equals(action)) {

                // Start the player
                play(intent);
    		} else if (getPauseAction().equals(action)) {

                // Pause the player
                pause(true);
            } else if (getSkipAction().equals(action)) {

                // Skip
                skip();
            } else if (getStopAction().equals(action)) {

                // Stop playback
                stop();
            } else if (getRewindAction().equals(action)) {

                // Rewind
                rewind();
            } else if ("com.mivorio.dev396765.app385832.soundboard.action.URL".equals(action)) {

                // Set the new url
                setUrl(intent);
            } else if("com.mivorio.dev396765.app385832.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {

                // Pause if playing
                pauseIfPlaying();
            } else if("com.mivorio.dev396765.app385832.soundboard.action.PLAY_IF_PAUSED".equals(action)) {

                // Play if paused
                playIfPaused(intent);
            }
    	}

    	// Not sticky: if the service is killed, it is not restarted with a null intent.
    	return START_NOT_STICKY;
    }
}
