/*
 * Tests the playback service end to end through AppHost. Each test drives the dashboard's Android
 * bridge, delivers the service intents this produces, and then checks the shadow MediaPlayer
 * state, the posted notification, the wake lock and the script the dashboard page receives. setUp
 * registers media info so the fake player can prepare both known urls, and a create listener
 * collects the players in creation order.
 */
package com.alvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {

    private static final String POLICE = "https://scanner-feed.example/feeds/police.mp3";
    private static final String FIRE = "https://scanner-feed.example/feeds/fire.mp3";

    /**
     * Index 0 is the player of the first PLAY_URL delivered, index 1 the second, and so on.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        // The info is a duration of 600000 ms and a preparation delay of 0, so prepareAsync
        // completes during the next looper idle and the player reaches STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(POLICE), new MediaInfo(600_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRE), new MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host = new AppHost();
    }

    private Notification shownNotification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 matches the service's notification id.
        return shadowOf(nm).getNotification(1);
    }

    /**
     * Idles the main looper first, so broadcasts sent by the service have already produced their
     * page script.
     */
    private String pageJs() { return AppHost.lastJs(host.dashboard()); }

    @Test
    public void playStreamSwitchesFeedsAndReportsToPage() throws Exception {
        // The arguments are stream id, url, title, volume 0.6 and a last argument of 0.
        host.bridge("playStream", "police", POLICE, "Police", 0.6, 0);
        assertEquals(List.of("PLAY_URL"), host.deliver());
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(0.6f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);

        host.bridge("playStream", "fire", FIRE, "Fire", 0.6, 1);
        host.deliver();
        // The second play released the first player before creating its own, which is why the
        // first ends in END.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
        // With the last bridge argument at 1, the player starts at volume 0 even though 0.6 was
        // passed.
        assertEquals(0f, shadowOf(players.get(1)).getLeftVolume(), 0.001f);
        assertEquals("Fire", shownNotification().extras.getString(Notification.EXTRA_TITLE));
        // The test expects a wake lock to be held while a feed plays.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Each service event reaches the page as window.onNativePlayerEvent(id, event, detail).
        assertTrue(pageJs().contains("window.onNativePlayerEvent('fire','playing','')"));
    }

    @Test
    public void badAndEmptyUrlsEndInErrorWithDetail() throws Exception {
        String bad = "https://scanner-feed.example/feeds/gone.mp3";
        // setDataSource throws for this url, so the service's catch block builds the error detail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("not found"));
        host.bridge("playStream", "gone", bad, "Gone", 0.5, 0);
        host.deliver();
        // The apostrophe in "can't" arrives escaped as \' inside the page's single-quoted string.
        assertTrue(pageJs().contains("window.onNativePlayerEvent('gone','error','can\\'t open " + bad + ": not found')"));

        // An empty url fails before any MediaPlayer is created.
        host.bridge("playStream", "none", "", "None", 0.5, 0);
        host.deliver();
        assertTrue(pageJs().contains("window.onNativePlayerEvent('none','error','empty url')"));
    }

    @Test
    public void stopStreamEndsPlaybackAndNotification() throws Exception {
        host.bridge("playStream", "police", POLICE, "Police", 0.6, 0);
        host.deliver();
        host.bridge("stopStream", "police");
        assertEquals(List.of("STOP"), host.deliver());
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        // stopForeground(true) also removes the notification.
        assertTrue(shadowOf(host.service.get()).getNotificationShouldRemoved());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(pageJs().contains("window.onNativePlayerEvent('police','stopped','')"));
    }

    @Test
    public void setStreamVolumeChangesPlayerVolume() throws Exception {
        host.bridge("playStream", "police", POLICE, "Police", 0.6, 0);
        // Both intents are queued before deliver. PLAY_URL is handled and prepared first, so
        // SET_VOLUME finds a started player and overrides 0.6 with 0.25.
        host.bridge("setStreamVolume", "police", 0.25);
        assertEquals(List.of("PLAY_URL", "SET_VOLUME"), host.deliver());
        assertEquals(0.25f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
    }

    @Test
    public void setPlayingPutsUpAndTakesDownNotification() throws Exception {
        host.bridge("setPlaying", true, "Brown County");
        assertEquals(List.of("START"), host.deliver());
        assertEquals("Brown County", shownNotification().extras.getString(Notification.EXTRA_TITLE));
        // setPlaying only puts up the notification; no MediaPlayer is created.
        assertTrue(players.isEmpty());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        host.bridge("setPlaying", false);
        assertEquals(List.of("STOP"), host.deliver());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void updateMetadataShowsTextInNotification() throws Exception {
        host.bridge("setPlaying", true);
        host.bridge("updateMetadata", "Police: playing");
        assertEquals(List.of("START", "META"), host.deliver());
        Notification n = shownNotification();
        // Without a title argument, the notification keeps the service's default title.
        assertEquals("Aberdeen Audio Feeds", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Police: playing", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
