/*
 * Drives the AndroidMediaPlayer Cordova plug-in as the page would, through a fresh Page per test,
 * and checks the callback scripts the bridge sends back over stretches of the main looper's clock.
 * Each call in a test takes the next callback id, starting at 1, so the expected scripts name each
 * callback by the position of the call that registered or made it. The plug-in's players, its
 * media session and the service it starts are read through reflection and Robolectric's shadows,
 * to check playback state, volume, the notification and audio focus handling.
 */
package ai.belvitor.androidmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ai.belvitor.app.MainActivity;
import ai.belvitor.app.Page;

@RunWith(RobolectricTestRunner.class)
public class AndroidMediaPlayerTest {

    /**
     * Two chimes, 1 s each as the first test's timing shows, fill the 2 s play; fadeOut 1 puts the
     * fade in its last second.
     */
    private static final String TWO_CHIMES = "{mediaTitle: 'Evening', mediaSubtitle: 'Chimes', duration: 2, fadeOut: 1,"
            + " minimumWaitingInSeconds: 0.5, channels: [{duration: 2, sequences: [{fileName: 'sounds/chime.wav'}, {fileName: 'sounds/chime.wav'}]}]}";

    /**
     * JUnit builds a new instance per test, so each test starts the activity afresh and its
     * callback ids restart at 1.
     */
    private final Page page = new Page();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The callback id is 'AndroidMediaPlayer' plus the count; the scripts returned are those sent
     * without advancing the looper's clock.
     */
    private List<String> call(String action, Object... args) throws Exception {
        return page.cordova("AndroidMediaPlayer", action, args);
    }

    /**
     * Advances the main looper's clock by this much and returns only what was sent during that
     * stretch.
     */
    private List<String> after(long millis) {
        return page.sent(Duration.ofMillis(millis));
    }

    /** What the page receives: callbackFromNative(callbackId, success, status, [message], keepCallback). */
    private static List<String> result(int call, String message, boolean keep) {
        // Status 1 is Cordova's OK; being a one-element list, the expectation also asserts that
        // exactly this script, and nothing more, was sent.
        return Collections.singletonList("cordova.callbackFromNative('AndroidMediaPlayer" + call + "',true,1,[" + message + "]," + keep + ");");
    }

    /**
     * The plug-in's own list of players, one per channel as these tests read it; it is null once a
     * play has finished.
     */
    private List<MediaPlayer> players() {
        return ReflectionHelpers.getField(page.cordovaPlugin("AndroidMediaPlayer"), "mMediaPlayers");
    }

    /** Listens to these events, one call each, then plays the two chimes as the next call. */
    private void playChimes(String... events) throws Exception {
        for (String event : events) {
            call("on", event);
        }
        // The play comes after the listeners, so with n events its callback id is n + 1.
        call("play", new JSONObject(TWO_CHIMES));
    }

    /**
     * Only the first channel's player is checked.
     */
    private boolean playing() {
        return players().get(0).isPlaying();
    }

    @Test
    public void playsEachChannelsItemsInTurnAndFinishesWithTheProgressChannel() throws Exception {
        // Ids: action 1, played 2, play 3, finished 4. On start, the intro item's action goes to
        // the action listener, then each channel's first item is announced as played, echoed as
        // JSON.
        call("on", "action");
        call("on", "played");
        List<String> started = call("play", new JSONObject("{duration: 2, channels: ["
                + "{duration: 2, sequences: [{fileName: 'sounds/chime.wav', action: 'intro'}, {fileName: 'file:///android_asset/www/sounds/chime.wav'}]},"
                + "{duration: 1, sequences: [{fileName: '/android_asset/www/sounds/tone.wav'}, {fileName: 'sounds/tone.wav'}]}]}"));
        call("on", "finished");
        assertEquals(Arrays.asList(result(1, "\"intro\"", true).get(0),
                result(2, "{\"fileName\":\"sounds\\/chime.wav\",\"action\":\"intro\"}", true).get(0),
                result(2, "{\"fileName\":\"\\/android_asset\\/www\\/sounds\\/tone.wav\"}", true).get(0)), started);
        // The second tone starts 0.5 s in and the second chime 1 s in, so the test counts on
        // tone.wav lasting 0.5 s and chime.wav 1 s, as Page reads from their WAV headers.
        assertEquals(result(2, "{\"fileName\":\"sounds\\/tone.wav\"}", true), after(500));
        assertEquals(result(2, "{\"fileName\":\"file:\\/\\/\\/android_asset\\/www\\/sounds\\/chime.wav\"}", true), after(500));
        // At the 2 s duration the play call itself, id 3, is answered with Finished and not kept,
        // although a finished listener was added as call 4.
        assertEquals(result(3, "\"Finished\"", false), after(1000));
        List<MediaPlayer> ranOut = players();
        // A new play, even one with no channels, ends the players left from the play that ran out.
        call("play", new JSONObject("{channels: []}"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ranOut.get(1)).getState());
    }

    @Test
    public void reportsProgressAcrossItemsAndFadesOutOverTheLastSeconds() throws Exception {
        playChimes("progress");
        // Progress arrives as seconds played, one report per 100 ms stretch; the other stretches
        // are read only to move the clock on.
        assertEquals(result(1, "0.1", true), after(100));
        after(300);
        assertEquals(result(1, "0.5", true), after(100));
        assertEquals(1.0f, shadowOf(players().get(0)).getLeftVolume(), 0.001f);
        after(600);
        // From the second chime on, the reported progress is 0.1 s behind the looper's clock: 1.1
        // at 1.2 s, and 1.6 at 1.7 s.
        assertEquals(result(1, "1.1", true), after(100));
        after(400);
        assertEquals(result(1, "1.6", true), after(100));
        // With a 2 s duration and a 1 s fade-out, 1.6 s played leaves 0.4 s, so the volume is
        // expected at 0.4; at 0.5 s it was still full.
        assertEquals(0.4f, shadowOf(players().get(0)).getLeftVolume(), 0.001f);
    }

    @Test
    public void pausesAndResumesThePlayers() throws Exception {
        // A pause before any play sends nothing back but still takes callback id 1, so the
        // listeners here are 2 and 3.
        assertEquals(Collections.emptyList(), call("pause"));
        playChimes("paused", "resumed");
        after(300);
        assertEquals(result(2, "\"paused\"", true), call("pause"));
        assertTrue(!playing());
        assertEquals(result(3, "\"resumed\"", true), call("resume"));
        assertTrue(playing());
    }

    @Test
    public void playWhileInitialisedRestartsThePlayersWithoutAResumedEvent() throws Exception {
        playChimes("resumed");
        after(300);
        call("pause");
        // Playing while the players exist just restarts them: no resumed event, no new player, and
        // the empty channel list is not applied.
        assertEquals(Collections.emptyList(), call("play", new JSONObject("{channels: []}")));
        assertTrue(playing());
        assertEquals(1, players().size());
    }

    @Test
    public void stopEndsThePlayersAndTheNextPlayStartsAfresh() throws Exception {
        playChimes("played");
        // Drops the first play's start intent so that the later read finds the second play's.
        shadowOf(app).getNextStartedService();
        after(300);
        MediaPlayer first = players().get(0);
        call("stop");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(AndroidMediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The played listener, call 1, outlives the stop and hears about the new play's only item.
        assertEquals(result(1, "{\"fileName\":\"sounds\\/tone.wav\"}", true),
                call("play", new JSONObject("{mediaTitle: 'Morning', channels: [{sequences: [{fileName: 'sounds/tone.wav'}]}]}")));
        assertEquals("Morning", shadowOf(app).getNextStartedService().getStringExtra("mediaTitle"));
        after(100);
        assertTrue(playing());
    }

    @Test
    public void anUnsupportedEventIsAnError() throws Exception {
        // Status 9 is Cordova's ERROR, and the callback is not kept.
        assertEquals(Collections.singletonList("cordova.callbackFromNative('AndroidMediaPlayer1',false,9,[\"Event volume not supported\"],false);"),
                call("on", "volume"));
    }

    @Test
    public void aPauseLongerThanTheMinimumAndTheTimeLeftFinishes() throws Exception {
        call("on", "finished");
        call("play", new JSONObject("{duration: 1, minimumWaitingInSeconds: 0.5,"
                + " channels: [{duration: 1.5, sequences: [{fileName: 'sounds/chime.wav'}, {fileName: 'sounds/tone.wav'}]}]}"));
        shadowOf(app).getNextStartedService();
        after(300);
        call("pause");
        // Thread.sleep lets real time pass while the looper's clock stands still, so only a clock
        // read outside the looper sees these pauses as 1 s long.
        Thread.sleep(1000);
        call("resume");
        // After a 1 s pause, above the 0.5 s minimum, playback goes on: another second of looper
        // time brings nothing.
        assertEquals(Collections.emptyList(), after(1000));
        call("pause");
        assertEquals(Collections.emptyList(), after(500));
        Thread.sleep(1000);
        // The second long pause ends the play: the finished listener, call 1, gets OK and stays
        // kept, the players are dropped and the service is stopped.
        assertEquals(Collections.singletonList("cordova.callbackFromNative('AndroidMediaPlayer1',true,1,[\"OK\"],true);"), after(100));
        assertNull(players());
        assertTrue(shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    public void theNotificationFollowsThePlayersAndItsButtonsReachThem() throws Exception {
        playChimes("paused", "resumed");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("Chimes", start.getStringExtra("mediaSubtitle"));
        carryTransportControlsToTheSession();
        ServiceController<AndroidMediaPlayerService> service =
                Robolectric.buildService(AndroidMediaPlayerService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(306);
        assertEquals("Evening", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getResources().getIdentifier("ic_notification", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
        assertEquals("Pause", shown.actions[0].title);
        assertTrue(shadowOf(shown.actions[0].actionIntent).isImmutable());
        // FLAG_NO_CREATE returns only an existing PendingIntent, so this checks that an immutable
        // one for MainActivity was already made.
        assertNotNull(PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        // The Pause button reaches the plug-in through the session: it pauses with a paused event
        // on call 1, and the notification is redrawn with a Play button.
        shown.actions[0].actionIntent.send();
        assertEquals(result(1, "\"paused\"", true), after(0));
        assertTrue(!playing());
        shown = shadowOf(notifications).getNotification(306);
        assertEquals("Play", shown.actions[0].title);
        shown.actions[0].actionIntent.send();
        assertEquals(result(2, "\"resumed\"", true), after(0));
        assertTrue(playing());

        call("stop");
        // Destroying the service after stop leaves no notification behind.
        service.destroy();
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Robolectric has no MediaSessionService, which hands a controller's play and pause to the
     * session that the token names: this plays its part for the player's session.
     */
    private void carryTransportControlsToTheSession() {
        MediaSessionCompat session = ReflectionHelpers.getField(page.cordovaPlugin("AndroidMediaPlayer"), "mediaSession");
        MediaSession.Token token = (MediaSession.Token) session.getSessionToken().getToken();
        // Keeps the token's original binder, so every call except play and pause still reaches it.
        Object system = ReflectionHelpers.getField(token, "mBinder");
        Object sessionCallback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // play and pause go to the session callback's onPlay and onPause, with the caller's
        // package from args[0] and 0 for the pid and uid.
        ReflectionHelpers.setField(token, "mBinder", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ISessionController.class},
                (proxy, method, args) -> method.getName().equals("play") || method.getName().equals("pause")
                        ? ReflectionHelpers.callInstanceMethod(sessionCallback, method.getName().equals("play") ? "onPlay" : "onPause",
                        ClassParameter.from(String.class, args[0]), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0))
                        : method.invoke(system, args)));
    }

    @Test
    public void theAppsPlayAndStopIntentsResumeAndPause() throws Exception {
        playChimes("paused", "resumed");
        after(300);
        // The app's stop intent only pauses and its play intent resumes, each answering on its own
        // listener.
        page.controller.newIntent(new Intent(AndroidMediaPlayerService.ACTION_STOP));
        assertEquals(result(1, "\"paused\"", true), after(0));
        page.controller.newIntent(new Intent(AndroidMediaPlayerService.ACTION_PLAY));
        assertEquals(result(2, "\"resumed\"", true), after(0));
    }

    @Test
    public void aPermanentLossOfAudioFocusPausesAndATransientOneDoesNot() throws Exception {
        playChimes("paused");
        after(300);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss is ignored: nothing is sent and playing goes on; only AUDIOFOCUS_LOSS
        // pauses.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Collections.emptyList(), after(0));
        assertTrue(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(result(1, "\"paused\"", true), after(0));
        assertTrue(!playing());
    }

    @Test
    public void aDelayedFocusStartsThePlayersOnlyOnceItArrives() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With focus only promised, the players of both channels exist but neither plays until
        // AUDIOFOCUS_GAIN reaches the focus listener.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        call("play", new JSONObject("{duration: 1, channels: [{duration: 1, sequences: [{fileName: 'sounds/chime.wav'}]},"
                + " {sequences: [{fileName: 'sounds/tone.wav'}]}]}"));
        after(100);
        assertTrue(!playing() && !players().get(1).isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing() && players().get(1).isPlaying());
    }

    @Test
    public void anUnknownActionIsReportedAsInvalid() throws Exception {
        // Status 7 is Cordova's INVALID_ACTION.
        assertEquals(Collections.singletonList("cordova.callbackFromNative('AndroidMediaPlayer1',false,7,[\"Invalid action\"],false);"),
                call("shuffle"));
    }
}
