/*
 * Runs audio as a foreground service driven by intent actions. START and PLAY_URL put up the
 * ongoing notification, and PLAY_URL also streams a url through a MediaPlayer. SET_VOLUME and META
 * adjust the live player or the notification text, while STOP and SHUTDOWN tear playback down. The
 * player, stream id, title and metadata text are fields shared across commands, and each play
 * releases the previous player first, so at most one player is held. Progress goes out as
 * package-limited broadcasts tagged with the current stream id.
 */
package com.alvomex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service behind the dashboard's audio: plays a feed's url with MediaPlayer, or only
 * holds the notification while a page plays its own audio. Actions and extras are the ones
 * MainActivity sends; player events go back to it as app-internal PLAYER_EVENT broadcasts.
 */
public class AudioPlaybackService extends Service {

    /**
     * onCreate registers this channel and buildNotification posts on it; from Android O a
     * notification needs an existing channel.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * startForeground and the META notify share this id, so a metadata update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set by play and nulled by releasePlayer; SET_VOLUME and releasePlayer both check it for
     * null.
     */
    private MediaPlayer player;
    /**
     * Stamped on every event, including the error for an empty url; it is "" before the first
     * play.
     */
    private String streamId = "";
    private String title = "Aberdeen Audio Feeds";
    private String meta = "";
    /**
     * Keeps META from re-posting the notification after STOP has taken it down.
     */
    private boolean notificationUp = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and only returns START_NOT_STICKY, so every branch below
        // can read extras safely.
        String action = intent != null ? intent.getAction() : null;
        if ("START".equals(action)) {
            showNotification(intent.getStringExtra("title"));
        } else if ("PLAY_URL".equals(action)) {
            showNotification(intent.getStringExtra("title"));
            play(intent.getStringExtra("stream_id"), intent.getStringExtra("url"),
                    intent.getFloatExtra("volume", 1f));
        } else if ("STOP".equals(action)) {
            stopPlayback();
        } else if ("SET_VOLUME".equals(action)) {
            float v = intent.getFloatExtra("volume", 1f);
            // With no player the volume is dropped, not stored; a new stream takes its volume from
            // PLAY_URL instead.
            try { if (player != null) player.setVolume(v, v); } catch (Exception ignored) {}
        } else if ("META".equals(action)) {
            String m = intent.getStringExtra("meta");
            meta = m != null ? m : "";
            // The text is kept either way, so the next showNotification displays it.
            if (notificationUp) {
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
            }
        } else if ("SHUTDOWN".equals(action)) {
            stopPlayback();
            // STOP keeps the service alive for later commands; SHUTDOWN also ends it.
            stopSelf();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(String id, String url, float volume) {
        releasePlayer();
        // The id is set before the url check, so an empty url reports, for example,
        // ('none','error','empty url') under the new id.
        streamId = id != null ? id : "";
        if (url == null || url.isEmpty()) {
            sendEvent("error", "empty url");
            return;
        }
        sendEvent("loading", "");
        MediaPlayer mp = new MediaPlayer();
        // The field is set before setup, so the catch block and the error listener can find and
        // release this player.
        player = mp;
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // The volume from the intent is applied only once the player is prepared; 0.6 sets
            // both channels to 0.6.
            mp.setOnPreparedListener(p -> {
                p.setVolume(volume, volume);
                p.start();
                sendEvent("playing", "");
            });
            mp.setOnCompletionListener(p -> sendEvent("ended", ""));
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mp.setOnErrorListener((p, what, extra) -> {
                sendEvent("error", "player error " + what + "/" + extra);
                releasePlayer();
                return true;
            });
            mp.setDataSource(url);
            // The call returns at once, and the result arrives later through the prepared or error
            // listener.
            mp.prepareAsync();
        } catch (Exception e) {
            // A failing setDataSource lands here; an IOException "not found" yields the detail
            // "can't open <url>: not found".
            releasePlayer();
            sendEvent("error", "can't open " + url + ": " + e.getMessage());
        }
    }

    /**
     * The stopped event is sent only if a player existed. The foreground state is dropped in every
     * case, so STOP after a START alone just removes the notification.
     */
    private void stopPlayback() {
        if (player != null) {
            releasePlayer();
            sendEvent("stopped", "");
        }
        stopForeground(true);
        notificationUp = false;
    }

    private void releasePlayer() {
        if (player == null) return;
        // Release errors are ignored so that the field is still cleared.
        try { player.release(); } catch (Exception ignored) {}
        player = null;
    }

    private void showNotification(String t) {
        // A null title keeps the previous one.
        if (t != null) title = t;
        startForeground(NOTIFICATION_ID, buildNotification());
        notificationUp = true;
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(meta)
                .setOngoing(true)
                .build();
    }

    private void sendEvent(String event, String detail) {
        Intent i = new Intent("com.alvomex.PLAYER_EVENT");
        // Limits delivery to this app's own receivers.
        i.setPackage(getPackageName());
        i.putExtra("stream_id", streamId);
        i.putExtra("event", event);
        i.putExtra("detail", detail);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // Releases the player without sending a stopped event.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
