/*
 * Runs a started foreground service that shows a media-style notification for a media session
 * whose token is read from the static mToken field. A "start" intent builds the pause, play and
 * stop broadcast PendingIntents and creates a controller for the session. It then posts the
 * notification with startForeground and registers both the controller callback and the in-app
 * receiver. Playback-state changes from the controller rebuild or remove the notification, while
 * taps on its buttons reach the receiver and become pause or play transport commands. Any other
 * intent, or destruction, tears the notification and both listeners down.
 */
package ai.belvitor.androidmediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class AndroidMediaPlayerService extends Service {
    /**
     * The three action strings are both the broadcast actions behind the notification buttons and
     * the actions the receiver's filter admits, so they must stay in step.
     */
    public final static String ACTION_PAUSE = "br.com.belvitor.pause";
    public final static String ACTION_PLAY = "br.com.belvitor.play";
    public static final String ACTION_STOP = "br.com.belvitor.stop";
    private static final String TAG = AndroidMediaPlayerService.class.getName();
    private static final String CHANNEL_ID = "br.com.belvitor.AudioPlayer";
    /**
     * Static session token consulted by updateSessionToken; it must hold a token before a start
     * intent arrives, because the controller is only created from it.
     */
    public static MediaSessionCompat.Token mToken;
    BroadcastReceiver mReceiver = new BelvitorReceiver();
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private MediaSessionCompat.Token mSessionToken;
    private PlaybackStateCompat mPlaybackState;
    private NotificationManager mNotificationManager;
    private PendingIntent mPauseIntent;
    private PendingIntent mPlayIntent;
    private PendingIntent mStopIntent;
    private String mMediaTitle;
    private String mMediaSubtitle;
    /**
     * One id is used for startForeground, notify and cancel, so each rebuilt notification replaces
     * the foreground one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 306;
    /**
     * Gates callback registration in updateSessionToken and the teardown in stopNotification;
     * setNotificationPlaybackState also drops foreground state when it is false.
     */
    private boolean mStarted = true;
    private static final int REQUEST_CODE = 302;
    private int mNotificationRes;

    //Componente que responde as ações do player
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // STOPPED and NONE tear the notification down; every other state, such as PAUSED or
            // BUFFERING, rebuilds it so its button switches between Play and Pause under the same
            // id.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                stopNotification();
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Re-reading the static token lets the service attach a new controller if another
                // session token has been stored there since.
                updateSessionToken();
            } catch (RemoteException e) {
                Log.e(TAG, "could not connect media controller");
            }
        }
    };

    public AndroidMediaPlayerService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Under START_STICKY a restarted service receives a null intent, which falls to the
            // else branch and stops the service rather than showing a notification without extras.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("start")) {
                initIntents();
                startPluginForegroundService(intent.getExtras());
            } else {
                stopNotification();
                stopSelf();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    private void initIntents() throws RemoteException {
        String pkg = getPackageName();

        //Botão pause
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The three broadcasts share one request code but differ in action, so Android treats them
        // as distinct PendingIntents; FLAG_CANCEL_CURRENT replaces any left from a previous start.
        mPauseIntent = PendingIntent.getBroadcast(this, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Botão play
        mPlayIntent = PendingIntent.getBroadcast(this, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Botão Stop
        mStopIntent = PendingIntent.getBroadcast(this, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Clears every notification this app has posted before the new one is shown.
        mNotificationManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        // Must run before startPluginForegroundService, which reads the playback state from the
        // controller created here.
        updateSessionToken();
    }

    private void startPluginForegroundService(Bundle extras) {
        mStarted = true;
        // Extras must be present, since getString and getInt are called on them directly; a
        // missing notificationRes yields 0 as the small icon.
        mMediaTitle = extras.getString("mediaTitle");
        mMediaSubtitle = extras.getString("mediaSubtitle");
        mNotificationRes = extras.getInt("notificationRes");

        mPlaybackState = mController.getPlaybackState();

        // The notification must be updated after setting started to true
        //A notificação deve ser atualizada depois de definir o início como verdadeiro
        Notification notification = createNotification();
        if (notification != null) {
            // Registering here, after the first notification is built, means later state changes
            // drive updates to it.
            mController.registerCallback(mCb);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_PAUSE);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_STOP);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which matches the
            // package set on each PendingIntent's intent.
            ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            mStarted = true;
        }

        startForeground(NOTIFICATION_ID, notification);
    }

    private Notification createNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // addActions runs first because its return value, the index of its one action, is what the
        // compact view shows.
        int actionToShowInCompact = addActions(notificationBuilder);

        notificationBuilder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(actionToShowInCompact)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(mStopIntent)
                        .setMediaSession(mSessionToken))
                .setDeleteIntent(mStopIntent)
                .setSmallIcon(mNotificationRes)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(mController.getSessionActivity())
                .setContentTitle(mMediaTitle)
                .setAutoCancel(true)
                .setContentText(mMediaSubtitle);


        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // Without a known playback state the service leaves the foreground and the notification is
        // not marked ongoing, so the user can swipe it away, which fires the stop intent.
        if (mPlaybackState == null || !mStarted) {
            stopForeground(true);
            return;
        }
        builder.setOngoing(true);
    }

    private int addActions(final NotificationCompat.Builder notificationBuilder) {
        String label;
        int icon;
        PendingIntent intent;
        // Play appears only when a state is known and it is not PLAYING; a null state shows Pause.
        // For example, PAUSED gives Play wired to mPlayIntent.
        if (mPlaybackState != null && mPlaybackState.getState() != PlaybackStateCompat.STATE_PLAYING) {
            label = "Play";
            icon = android.R.drawable.ic_media_play;
            intent = mPlayIntent;
        } else {
            label = "Pause";
            icon = android.R.drawable.ic_media_pause;
            intent = mPauseIntent;
        }
        notificationBuilder.addAction(new NotificationCompat.Action(icon, label, intent));
        // Zero is the index of the single action added above.
        return 0;
    }

    public void stopNotification() {
        if (mStarted) {
            if (mController != null)
                mController.unregisterCallback(mCb);
            try {
                // The manager is looked up again because this can run from onStartCommand's stop
                // branch before initIntents has ever set it.
                mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(NOTIFICATION_ID);
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, such as a stop before any start; the catch absorbs it so
                // stopForeground still runs.
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException ex) {
            }
            stopForeground(true);
        }
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Deleting first recreates the channel with these settings on each start, since creating
        // an existing channel again does not change its importance.
        notificationManager.deleteNotificationChannel(CHANNEL_ID);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID
                , "Belvitor Player", NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setDescription("Belvitor Audio Player notification");

        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and the controller callback however the service is stopped.
        stopNotification();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mToken;
        // The controller is replaced only when the token changed, including from null to a token;
        // an equal token leaves the current controller and its callback untouched.
        if ((mSessionToken == null && freshToken != null)
                || (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            // Unregistering from the old controller stops the callback from receiving state
            // changes from the replaced session.
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(this, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // With mStarted true, the callback is attached as soon as the new controller
                // exists.
                if (mStarted) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    //Provendo respostas as ações de play e pause
    public class BelvitorReceiver extends BroadcastReceiver {

        public BelvitorReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The receiver's filter admits only pause, play and stop, so the default branch only
            // logs. Stop, from the notification's cancel button or its dismissal, pauses.
            switch (action) {
                case AndroidMediaPlayerService.ACTION_STOP:
                case AndroidMediaPlayerService.ACTION_PAUSE:
                    // mTransportControls comes from the controller created in updateSessionToken,
                    // so these commands reach whichever session token was last attached.
                    mTransportControls.pause();
                    break;
                case AndroidMediaPlayerService.ACTION_PLAY:
                    mTransportControls.play();
                    break;
                default:
                    Log.w(TAG, "Unknown intent ignored. Action=" + action);
            }
        }
    }
}
