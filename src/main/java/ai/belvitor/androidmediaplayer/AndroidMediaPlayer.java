/*
 * Plays several audio channels at once from APK assets, each channel being a list of files played
 * one after another, and reports progress and state changes to JavaScript through registered event
 * callbacks. A "play" call reads timing options and builds one MediaPlayer per channel. Each
 * player prepares its first item asynchronously, starts in onPrepared, and prepares the next item
 * when it completes. The channel whose duration matches the total drives a 100 ms timer that adds
 * up progress, fades the volume and emits progress events. Pause, resume and stop come from
 * JavaScript, from intents and from the media session, and all go through doPlay, doPause and
 * doStop, which share the player list and the mMediaPlayerInitialized flag.
 */
package ai.belvitor.androidmediaplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the prepared listener for every channel player and as the audio focus listener, so
 * both system callbacks land on this one instance.
 */
public class AndroidMediaPlayer extends CordovaPlugin implements MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "ai.belvitor.androidmediaplayer.AndroidMediaPlayer";

    /**
     * Prefix under the APK assets folder for every audio file, so a fileName of "audio/a.mp3" is
     * opened as "public/audio/a.mp3".
     */
    private static String WWW_FOLDER = "public/";
    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat mPlayingState;
    private PlaybackStateCompat mPausedState;
    private AudioManager audioManager;
    private MediaSessionManager mediaSessionManager;
    private MediaPlayer progressMediaPlayer;
    /**
     * Elapsed playback of the progress channel in milliseconds, summed across its finished items
     * plus the current position.
     */
    private float currentProgress;
    private String mMediaTitle;
    private String mMediaSubtitle;
    private CallbackContext mCallbackContext;

    private Handler mHandler = new Handler();
    /**
     * One player per channel, in the order of the channels array, so index i of this list belongs
     * to channel i.
     */
    private List<MediaPlayer> mMediaPlayers;
    private boolean mMediaPlayerInitialized = false;
    /**
     * Only these names are accepted by "on"; any other name gets an error result and is not
     * stored.
     */
    private List allowedEvents = Arrays.asList("progress", "action", "played", "paused", "resumed", "finished");
    /**
     * Each event keeps one callback, so a second "on" for the same event replaces the first.
     * Results are sent with keepCallback so one callback receives many events.
     */
    private Map<String, CallbackContext> successEventsCallbacks = new HashMap<>();
    private Map<String, CallbackContext> errorEventsCallbacks = new HashMap<>();
    /**
     * Total length of the session in seconds, as given in the play options; 0 when the option is
     * missing.
     */
    private Float totalDuration = 0.0f;
    private Float fadeOut = 0.0f;
    /**
     * When above 0, a pause that lasts long enough ends the session with a "finished" event; 0
     * turns this off.
     */
    private Float minimumWaitingInSeconds = 0.0f;
    /**
     * Time of the last pause, or null while playing; the timer uses it to measure how long
     * playback has been paused.
     */
    private Date lastTimePaused = null;

    // Lock on this object to avoid issues with play/pause/stop being called before the
    // result of a request is processed.
    final Object focusLock = new Object();
    /**
     * True between a delayed focus grant and the focus gain that follows it.
     */
    boolean playbackDelayed = false;
    /**
     * Only this flag gates starting a player that has just prepared; bulk starts through
     * doPlay(null, …) do not check it.
     */
    boolean playbackNowAuthorized = false;

    private AudioFocusRequest focusRequest = null;
    private AudioAttributes playbackAttributes = null;
    /**
     * Starts true, so the first AUDIOFOCUS_GAIN clears the flags and authorizes playback even
     * without a delayed request.
     */
    private boolean resumeOnFocusGain = true;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intentHandler(intent);
    }

    /**
     * Handles intents delivered to the activity; a "stop" intent pauses rather than stops, so the
     * session and players are kept.
     */
    private void intentHandler(Intent intent) {
        if (intent==null || intent.getAction()==null) {
            return;
        }

        String action = intent.getAction();

        switch(action) {
            case "br.com.belvitor.play":
                doPlay(null, true);
                break;
            case "br.com.belvitor.stop":
                doPause();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the players and stopping the service before the plugin goes away keeps audio
        // from outliving the web view.
        doStop();
        super.onDestroy();
    }

    /**
     * Entry point for JavaScript calls; returning false tells Cordova the action is unknown. An
     * IOException from play is logged and also yields false.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            if (action.equals("play")) {
                // The final "Finished" result goes to the most recent play caller.
                mCallbackContext = callbackContext;
                this.play(callbackContext, args.optJSONObject(0));
                return true;
            } else if (action.equals("stop")) {
                doStop();
                return true;
            } else if (action.equals("pause")) {
                doPause();
                return true;
            } else if (action.equals("resume")) {
                doPlay(null, true);
                return true;
            } else if (action.equals("on")) {
                on(args.optString(0), callbackContext);
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers the same callback context for success and error of an event, replacing any earlier
     * registration for that name.
     */
    private void on(String event, CallbackContext callbackContext) {
        if (!allowedEvents.contains(event)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Event " + event + " not supported"));
            return;
        }
        successEventsCallbacks.put(event, callbackContext);

        errorEventsCallbacks.put(event, callbackContext);
    }

    /**
     * The first call of a session reads the options and builds the players; while a session is
     * active, a later call only restarts paused players and ignores the new options.
     */
    public void play(CallbackContext callbackContext, JSONObject options) throws IOException {
        if (!mMediaPlayerInitialized) {
            mMediaTitle = options.optString("mediaTitle");
            mMediaSubtitle = options.optString("mediaSubtitle");

            // optDouble yields NaN for a missing key, which becomes 0. For example {"duration":
            // 180.5} gives totalDuration 180.5.
            totalDuration = Double.isNaN(options.optDouble("duration")) ? 0 : BigDecimal.valueOf(options.optDouble("duration")).floatValue();
            fadeOut = Double.isNaN(options.optDouble("fadeOut")) ? 0 : BigDecimal.valueOf(options.optDouble("fadeOut")).floatValue();
            minimumWaitingInSeconds = Double.isNaN(options.optDouble("minimumWaitingInSeconds")) ? 0 : BigDecimal.valueOf(options.optDouble("minimumWaitingInSeconds")).floatValue();
            this.initMediaPlayers(options.optJSONArray("channels"));

        } else {
            doPlay(null, false);
        }
    }

    public void pause(CallbackContext callbackContext) {
        doPause();
    }

    /**
     * With m set, only that player may start; with m null, all players in the list restart.
     * shouldTriggerResume is true for user-driven resumes, so only those send the "resumed" event.
     */
    private void doPlay(MediaPlayer m, Boolean shouldTriggerResume) {
        if (mMediaPlayerInitialized) {
            // Playing again ends the pause that the progress task measures.
            lastTimePaused = null;
            // A freshly prepared player is started on its own, and only once audio focus was
            // granted. Otherwise every player in the list that is not playing is started.
            if (m != null) {
                if (!m.isPlaying() && playbackNowAuthorized)
                    m.start();
            } else if (mMediaPlayers != null) {
                for (MediaPlayer mp : mMediaPlayers) {
                    if (mp != null && !mp.isPlaying()) {
                        mp.start();
                    }
                }
            }
            // Tells the system media controls that playback is running, whether or not a player
            // actually started.
            mediaSession.setPlaybackState(mPlayingState);
            if (shouldTriggerResume && successEventsCallbacks.containsKey("resumed")) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "resumed");
                pluginResult.setKeepCallback(true);
                successEventsCallbacks.get("resumed").sendPluginResult(pluginResult);
            }
        }
    }

    /**
     * Builds a new session from the channels array; the players start later, one by one, as their
     * first items finish preparing.
     */
    private void initMediaPlayers(JSONArray channels) {
        // Players left over from a session whose progress channel ran out are released, and the
        // progress task of that session is cancelled before a new progress player is chosen.
        if (mMediaPlayers != null) {
            for (MediaPlayer mediaPlayer : mMediaPlayers) {
                mediaPlayer.release();
            }
        }
        // Cancelling first keeps an old timer from reading the new progress player before its
        // counters are reset.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mMediaPlayers = new ArrayList<>();
        progressMediaPlayer = null;
        currentProgress = 0;
        totalProgress = 0;
        lastItemDuration = 0;
        lastTimePaused = null;

        // Creates the media session only when none exists; doStop clears mediaSessionManager so
        // the next session builds a new one.
        initMediaSession();

        requestAudioFocus();

        // Set before the players are created, so onPrepared and doPlay, which check this flag, act
        // on the new players.
        mMediaPlayerInitialized = true;

        for (int i = 0; i < channels.length(); i++) {

            MediaPlayer mp = new MediaPlayer();
            // Our service MUST be able to continue working when the device is in Idle.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setVolume(1.0f, 1.0f);
            mp.setWakeMode(cordova.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayers.add(mp);
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null) {
                // Picks the progress channel by whole seconds: 180.5 and 180.2 both floor to 180
                // and match. If several channels match, the last one wins; a channel without a
                // duration gives NaN and never matches.
                if (Math.floor(channel.optDouble("duration")) == Math.floor(totalDuration)) {
                    progressMediaPlayer = mp;
                }
                JSONArray sequences = channel.optJSONArray("sequences");

                if (sequences != null) {
                    // Starts the channel at its first item; each later item is chained from the
                    // completion listener.
                    prepareAndStartMediaPlayer(mMediaPlayers.get(i), sequences, 0);
                }
            }
        }
    }

    private void initMediaSession() {
        // Guard that makes the session, its callback and the service start happen once per
        // session.
        if (mediaSessionManager != null) {
            return;
        }

        // Both states report position 0 and speed 0; they only switch the play/pause state shown
        // by system controls.
        mPlayingState = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING,
                        0,
                        0,
                        0)
                .build();
        mPausedState = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PAUSED,
                        0,
                        0,
                        0)
                .build();


        // Only used as a marker that a session exists; doStop sets it back to null.
        mediaSessionManager = (MediaSessionManager) cordova.getActivity().getSystemService(Context.MEDIA_SESSION_SERVICE);
        mediaSession = new MediaSessionCompat(cordova.getContext(), "AudioPlayer");
        mediaSession.setActive(true);
        // Share the session token with the notification service
        AndroidMediaPlayerService.mToken = mediaSession.getSessionToken();
        // You can access the MediaController for a session via getController()

        mediaSession.getController().getTransportControls();

        // Tapping the session in system UI reopens this activity class.
        Intent intent = new Intent(cordova.getActivity(), cordova.getActivity().getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(cordova.getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setSessionActivity(pendingIntent);

        // Media buttons and transport controls resume or pause all players, like the JavaScript
        // resume and pause actions.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                doPlay(null, true);
            }

            @Override
            public void onPause() {
                doPause();
            }
        });
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackState(mPlayingState);
        updateMetaData();

        Activity activity = cordova.getActivity();
        Intent audioPlayerService = new Intent(activity, AndroidMediaPlayerService.class);
        // getIdentifier returns 0 when the app has no drawable with this name; the id is passed to
        // the service as is.
        int notificationRes = activity.getResources().getIdentifier("ic_notification", "drawable", activity.getPackageName());
        audioPlayerService.putExtra("mediaTitle", mMediaTitle);
        audioPlayerService.putExtra("mediaSubtitle", mMediaSubtitle);
        audioPlayerService.putExtra("notificationRes", notificationRes);
        audioPlayerService.setAction("start");
        // The service is started with the title and subtitle read in play, so play must set them
        // before initMediaPlayers runs.
        activity.getApplicationContext().startService(audioPlayerService);
    }

    /**
     * Publishes the subtitle as artist and the title as title for system media controls.
     */
    private void updateMetaData() {

        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mMediaSubtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mMediaTitle)
                .build());

    }


    /**
     * Loads item index of a channel into player and prepares it asynchronously. onPrepared then
     * starts it and its completion calls this again with index + 1. Past the last item,
     * optJSONObject returns null and the chain ends.
     */
    private void prepareAndStartMediaPlayer(MediaPlayer player, JSONArray sequences, int index) {
        try {
            JSONObject item = sequences.optJSONObject(index);
            if (item != null) {
                // The "action" event carries the item's action string and is sent only for items
                // that have a non-empty one.
                if (successEventsCallbacks.containsKey("action") && !item.optString("action").isEmpty()) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, item.optString("action"));
                    pluginResult.setKeepCallback(true);
                    successEventsCallbacks.get("action").sendPluginResult(pluginResult);
                }

                // The "played" event carries the whole item object when its file begins loading,
                // before it actually starts playing.
                if (successEventsCallbacks.containsKey("played")) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, item);
                    pluginResult.setKeepCallback(true);
                    successEventsCallbacks.get("played").sendPluginResult(pluginResult);
                }

                String fileName = item.optString("fileName");
                if (fileName != null && fileName.contains("/android_asset/www/")) {
                    // This removes everything up to and including "/android_asset/www/" (19
                    // characters), a scheme such as "file://" too. The rest is then resolved under
                    // WWW_FOLDER inside the APK assets.
                    fileName = fileName.substring(fileName.indexOf("/android_asset/www/") + 19);
                }

                AssetFileDescriptor fd = loadAudioAsset(WWW_FOLDER + fileName);
                // reset returns a used player to its idle state so a new data source can be set
                // for the next item.
                player.reset();
                player.setOnPreparedListener(this);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

                // Chaining by completion plays the channel's items back to back on the same
                // player.
                player.setOnCompletionListener(mp -> prepareAndStartMediaPlayer(player, sequences, index + 1));
                player.prepareAsync();
                // Closing the asset descriptor right after prepareAsync relies on the player
                // holding its own reference to the data source.
                fd.close();
            } else {
                // Only the end of the progress channel ends the session; other channels simply go
                // quiet when their lists run out.
                if (player == progressMediaPlayer) {
                    // Clearing the flag stops the timer from rescheduling itself and makes the
                    // next play call build a new session.
                    mMediaPlayerInitialized = false;
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "Finished");
                    // Sent without keepCallback, so this is the last result the play caller
                    // receives.
                    mCallbackContext.sendPluginResult(pluginResult);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Position of the progress player at the previous tick, used to detect when it moves on to a
     * new item.
     */
    private float lastItemDuration = 0.0f;
    private long totalProgress = 0;
    /**
     * Timer body run every 100 ms on mHandler while a session is active. While playing, it
     * advances progress, fades the volume and emits "progress". While paused with a recorded pause
     * time, it checks whether the pause has lasted long enough to finish the session.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mMediaPlayerInitialized && progressMediaPlayer.isPlaying()) {
                float currentDuration = progressMediaPlayer.getCurrentPosition();
                // A position more than 100 ms below the last tick means the player moved on to a
                // new item. For example, last 59950 and now 20 adds 59950 to totalProgress.
                if (currentDuration + 100 < lastItemDuration) {
                    totalProgress += lastItemDuration;
                }
                lastItemDuration = currentDuration;
                currentProgress = totalProgress + currentDuration;
                setMediaPlayerVolume();

                if (successEventsCallbacks.containsKey("progress")) {
                    // Progress is reported in seconds as a float, e.g. 125400 ms gives 125.4.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, currentProgress / 1000);
                    pluginResult.setKeepCallback(true);
                    successEventsCallbacks.get("progress").sendPluginResult(pluginResult);
                }
            } else if (lastTimePaused != null && mMediaPlayerInitialized && !progressMediaPlayer.isPlaying()) {
                // Seconds of content left; with totalDuration 300 and currentProgress 240000,
                // timeToFinish is 60.
                float timeToFinish = totalDuration - (currentProgress / 1000);
                // The millisecond difference is a long, so the division drops the fraction: 4999
                // ms counts as 4 seconds.
                float pausedTime = (new Date().getTime() - lastTimePaused.getTime()) / 1000;
                // The pause must outlast both the minimum wait and the remaining content. With
                // minimumWaitingInSeconds 30 and 60 seconds left, finishing needs a pause of more
                // than 60 seconds.
                if (minimumWaitingInSeconds > 0 && successEventsCallbacks.containsKey("finished") && pausedTime > Math.max(minimumWaitingInSeconds, timeToFinish)) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                    pluginResult.setKeepCallback(true);
                    successEventsCallbacks.get("finished").sendPluginResult(pluginResult);
                    // doStop clears mMediaPlayerInitialized, so the check below does not schedule
                    // another tick.
                    doStop();
                }
            }

            if (mMediaPlayerInitialized)
                // Run again after 100 milliseconds
                mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Removing the pending run first keeps a single timer chain alive when the progress player
     * prepares each new item.
     */
    private void updateProgressBar() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Applies the same volume to every playing channel, driven by the progress channel's elapsed
     * time.
     */
    private void setMediaPlayerVolume() {
        if (fadeOut > 0 && mMediaPlayers != null && mMediaPlayerInitialized) {
            for (MediaPlayer mp : mMediaPlayers) {
                if (mp != null && mp.isPlaying()) {
                    // Volume is the remaining seconds divided by fadeOut, capped at 1 and floored
                    // at 0. With totalDuration 300, fadeOut 10 and 295 seconds played, the volume
                    // is 0.5.
                    float volume = Math.max(0, Math.min(totalDuration - (currentProgress / 1000), fadeOut) / fadeOut);
                    mp.setVolume(volume, volume);
                }
            }
        }
    }


    /**
     * Pauses every playing channel and marks the session paused. This also runs when no session is
     * active, and it still sends the "paused" event.
     */
    private void doPause() {
        // Recorded before anything else, so the timer's pause-length check has a start time even
        // when nothing was playing.
        lastTimePaused = new Date();
        if (mMediaPlayers != null && mMediaPlayerInitialized) {
            for (MediaPlayer player : mMediaPlayers) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
            }
        }
        // Before the first play there is no session to update.
        if (mediaSession != null)
            mediaSession.setPlaybackState(mPausedState);
        if (successEventsCallbacks.containsKey("paused")) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "paused");
            pluginResult.setKeepCallback(true);
            successEventsCallbacks.get("paused").sendPluginResult(pluginResult);
        }

    }

    /**
     * Ends the session: releases the players, drops the list and stops the service. Clearing the
     * flag also ends the timer chain and makes the next play build a new session.
     */
    private void doStop() {
        if (mMediaPlayers != null && mMediaPlayerInitialized) {
            mMediaPlayerInitialized = false;
            // Clearing this lets initMediaSession build a new media session on the next play.
            mediaSessionManager = null;
            for (MediaPlayer mediaPlayer : mMediaPlayers) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                // Every player is released, including those that had finished or been paused; the
                // list is then dropped.
                mediaPlayer.release();
            }
        }

        mMediaPlayers = null;
        Activity activity = cordova.getActivity();
        Intent audioPlayerService = new Intent(activity, AndroidMediaPlayerService.class);
        audioPlayerService.setAction("stop");
        activity.getApplicationContext().stopService(audioPlayerService);
    }


    /**
     * Opens an uncompressed asset as a descriptor; a missing file throws IOException, which
     * prepareAndStartMediaPlayer catches.
     */
    private AssetFileDescriptor loadAudioAsset(String fileName) throws IOException {
        return cordova.getActivity().getResources().getAssets().openFd(fileName);

    }


    /**
     * Called for every prepared item of every channel. doPlay(mp, false) starts it only when audio
     * focus has authorized playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The progress timer is tied to the progress channel. It is restarted each time that player
        // prepares an item.
        if (mp == progressMediaPlayer) {
            updateProgressBar();
        }

        doPlay(mp, false);

    }

    /**
     * Turns focus changes into flag updates and playback changes. The flags are changed under
     * focusLock, while doPlay and doPause are called outside it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Focus that arrives after a delayed request authorizes playback and starts the
                // players. Otherwise regaining focus only clears the flags.
                if (playbackDelayed || resumeOnFocusGain) {
                    // Read before the flags are cleared so the decision to start players uses the
                    // value that held when focus arrived.
                    boolean delayed = playbackDelayed;
                    synchronized(focusLock) {
                        playbackDelayed = false;
                        resumeOnFocusGain = false;
                        playbackNowAuthorized = true;
                    }
                    if (delayed)
                        doPlay(null, false);
                }
                break;

            // A permanent loss pauses all players when the progress channel is playing. Clearing
            // resumeOnFocusGain means a later gain does not restart them.
            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized(focusLock) {
                    resumeOnFocusGain = false;
                    playbackDelayed = false;
                }
                // can't resume playback
                if (mMediaPlayerInitialized && progressMediaPlayer!=null && progressMediaPlayer.isPlaying()) {
                    doPause();
                }
                break;

            // Only marks that a later gain should clear the flags; the players keep playing here.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // lost focus for a short time; playback is likely to resume
                synchronized(focusLock) {
                    resumeOnFocusGain = true;
                    playbackDelayed = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lost focus for a short time; playback continues unchanged
                break;
        }
    }

    /**
     * Asks for media focus once per session. On API 26 and above the result sets the authorization
     * flags, and a delayed grant is completed later in onAudioFocusChange.
     */
    private void requestAudioFocus() {
        // Request audio focus for playback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager = (AudioManager)cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
            playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Accepting a delayed gain lets the request return AUDIOFOCUS_REQUEST_DELAYED instead
            // of failing while another app holds focus.
            focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(this)
                            .build();
            int res = audioManager.requestAudioFocus(focusRequest);
            synchronized(focusLock) {
                if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    playbackNowAuthorized = false;
                } else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    playbackNowAuthorized = true;
                } else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                    // A delayed grant leaves playbackNowAuthorized false until onAudioFocusChange
                    // receives the focus.
                    playbackDelayed = true;
                    playbackNowAuthorized = false;
                }
            }
        } else {
            audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);

            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            // Below API 26 the request result is ignored and playback is always authorized.
            playbackNowAuthorized = true;
        }
    }


}
