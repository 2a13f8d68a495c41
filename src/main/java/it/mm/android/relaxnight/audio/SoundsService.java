/*
 * A bound service that owns the active sounds, each a SoundPlayer keyed by its raw resource id. It
 * gets each player from PlayerFactory, which picks the MediaPlayer or ExoPlayer implementation
 * from the power-saving setting. Clients obtain it through LocalBinder and add, replace, remove,
 * pause or resume players. The shared paused flag is passed to each new player and decides the
 * notification button. A foreground media notification appears when the first player is added, is
 * rebuilt on pause and resume, and is removed with the last player. The sleep timer lowers volumes
 * step by step on the main thread.
 */
package it.mm.android.relaxnight.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import it.mm.android.relaxnight.MainActivity;
import it.mm.android.relaxnight.R;

import java.util.Timer;
import java.util.TimerTask;

public class SoundsService extends Service {

    public class LocalBinder extends Binder {
        public SoundsService getService() {
            return SoundsService.this;
        }
    }

    /**
     * One binder instance, returned on every bind.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Set to null only in onDestroy, which is why several methods check for null.
     */
    private SparseArray<SoundPlayer> players = new SparseArray<>();

    private boolean timerActive = false;
    /**
     * Gives new players their starting state and decides whether the notification offers Play or
     * Pause.
     */
    private boolean paused;
    private Timer sleepTimer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns 0 when there are no players; for example, volumes 30 and 70 give 70.
     */
    private int maxVolume() {
        int maxVolume = 0;

        if (players != null && players.size() != 0) {
            for (int i = 0; i < players.size(); i++) {
                int volume = players.get(players.keyAt(i)).getVolume();

                if (volume > maxVolume) {
                    maxVolume = volume;
                }
            }
        }
        return maxVolume;
    }

    /**
     * True on Android 5.0 and 5.1 for that manufacturer; showNotification then skips MediaStyle.
     */
    private boolean isLegacyHuawei() {
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
    }

    private void showNotification() {
        final String NOTIFICATION_CHANNEL_ID = "default";

        Intent contentIntent = new Intent(this, MainActivity.class);
        // The request codes 0, 1 and 2 keep the three PendingIntents separate, and the two
        // broadcasts also differ by action.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, 0);

        Intent pauseIntent = new Intent(this, NotificationBroadcastReceiver.class);
        pauseIntent.setAction("pausePlayRelaxNight");
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 1, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, NotificationBroadcastReceiver.class);
        stopIntent.setAction("stopRelaxNight");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 2, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int playPauseIcon;
        String playPauseLabel;

        // The button offers the opposite of the current state: Play while paused.
        if (paused) {
            playPauseIcon = R.drawable.ic_play;
            playPauseLabel = getText(R.string.label_action_play).toString();

        } else {
            playPauseIcon = R.drawable.ic_pause;
            playPauseLabel = getText(R.string.label_action_pause).toString();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(getText(R.string.notification_title));
        notificationBuilder.setContentText(getText(R.string.notification_text));
        notificationBuilder.setTicker(getText(R.string.notification_ticker));
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.notificationBackground));
        notificationBuilder.setColorized(true);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setContentIntent(contentPendingIntent);
        notificationBuilder.addAction(playPauseIcon, playPauseLabel, pausePendingIntent);
        notificationBuilder.addAction(R.drawable.ic_stop, getText(R.string.label_action_stop), stopPendingIntent);

        if (!isLegacyHuawei()) {
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            // Indices follow the order of addAction: 0 is play/pause and 1 is stop.
            mediaStyle.setShowActionsInCompactView(0, 1);
            notificationBuilder.setStyle(mediaStyle);
        }

        Notification notification = notificationBuilder.build();
        // The fixed id 1 makes each call replace the existing notification, which is how pause and
        // resume refresh the button.
        startForeground(1, notification);
    }

    private void removeNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /* Used for Sleep timer */

    private void adjustVolumes(int step) {
        // Adds step to every player's volume and clamps at 0, so a volume of 0 stays 0 under step
        // -1. An exception is swallowed and ends the loop for that tick. The null check matters
        // because a step posted before onDestroy can run after players is set to null.
        int volume;

        try {
            if (players != null && players.size() > 0) {

                for (int i = 0; i < players.size(); i++) {

                    volume = players.get(players.keyAt(i)).getVolume();
                    volume += step;

                    if (volume < 0) {
                        volume = 0;
                    }

                    players.get(players.keyAt(i)).setVolume(volume);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Does nothing, and adds nothing, when oldSoundResId is not present; otherwise the new player
     * starts in the current paused state.
     */
    public void replacePlayer(int oldSoundResId, int soundResId, int volume) {
        if (players.get(oldSoundResId) != null) {
            players.get(oldSoundResId).stop();
            players.remove(oldSoundResId);
            SoundPlayer player = PlayerFactory.create(getApplicationContext(), MainActivity.appSettings.isPowerSavingEnabled(), soundResId, volume, paused);
            players.append(soundResId, player);
        }
    }

    public SparseArray<SoundPlayer> getPlayers() {
        return players;
    }

    public boolean isTimerActive() {
        return timerActive;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * With false, playback stops but the flag does not change, so the rebuilt notification still
     * offers Pause.
     */
    public void pause(boolean setPausedFlag) {
        for (int i = 0; i < players.size(); i++) {
            players.get(players.keyAt(i)).pause();
        }

        if (setPausedFlag) {
            paused = true;
        }

        showNotification();
    }

    /**
     * With false the flag stays as it was, so the notification keeps its current button.
     */
    public void resume(boolean setResumedFlag) {
        for (int i = 0; i < players.size(); i++) {
            players.get(players.keyAt(i)).play();
        }

        if (setResumedFlag) {
            paused = false;
        }

        showNotification();
    }

    /**
     * timerActive is cleared only here, and only when a timer object exists.
     */
    public void cancelTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer.purge();
            sleepTimer = null;
            timerActive = false;
        }
    }

    /**
     * Changes only the flag; the players and the notification are not touched.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void addPlayer(int soundResId, int volume) {
        SoundPlayer player = PlayerFactory.create(getApplicationContext(), MainActivity.appSettings.isPowerSavingEnabled(), soundResId, volume, paused);

        // The notification is shown only on the change from no players to one.
        if (players.size() == 0) {
            players.append(soundResId, player);

            showNotification();
        } else {
            players.append(soundResId, player);
        }
    }

    /**
     * Removing an absent id does nothing, but the notification is still removed if the array is
     * empty.
     */
    public void removePlayer(int soundResId) {
        if (players.get(soundResId) != null) {
            players.get(soundResId).stop();
        }

        players.remove(soundResId);

        if (players.size() == 0) {
            removeNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called on later binds.
        return false;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        cancelTimer();

        if (players != null && players.size() != 0) {
            for (int i = 0; i < players.size(); i++) {
                players.get(players.keyAt(i)).stop();

            }

            players.clear();
            players = null;
        }

        removeNotification();

        super.onDestroy();
    }


    /**
     * Each step lowers every volume by 1, and period is duration divided by the loudest volume, so
     * that player reaches 0 at the end. For example, 600000 ms with a maximum of 60 gives 60 steps
     * of 10000 ms. A period of 0 falls back to 1 ms. With no audible player the timer is created
     * but nothing is scheduled.
     */
    public void startSleepTimer(int durationMs) {
        int minPeriod = 1;

        timerActive = true;

        if (durationMs > 0) {
            // true makes the timer thread a daemon.
            sleepTimer = new Timer(true);

            TimerTask timerTaskAdjustVolume = new TimerTask() {
                @Override
                public void run() {
                    // The players are driven from the main thread: ExoPlayer refuses calls from others.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adjustVolumes(-1);
                        }
                    });
                }
            };

            int maxVolume = maxVolume();

            if (maxVolume > 0) {
                int period = durationMs / maxVolume;
                sleepTimer.schedule(timerTaskAdjustVolume, (period != 0) ? period : minPeriod, (period != 0) ? period : minPeriod);
            }
        }
    }

    /**
     * Unknown ids, and a call after onDestroy, are ignored.
     */
    public void setPlayerVolume(int resId, int volume) {
        if (players != null && players.size() != 0 && players.get(resId) != null) {
            players.get(resId).setVolume(volume);
        }
    }
}
