/*
 * Tests MainActivity through AppHost. It covers the launch layout and window state, the scripts
 * the hidden site WebView runs for state radio play, stop and volume, keep-screen-on, back
 * navigation, and how backgrounding and finishing drive the service. The wake lock is read as
 * ShadowPowerManager's latest lock, and the service is reached through AppHost.deliver.
 */
package com.alvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A lock that was never created counts as not held.
     */
    private static boolean wakeLockHeld() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    @Test
    public void launchShowsDashboardWithBridgeAndHiddenSiteView() throws Exception {
        AppHost host = new AppHost();
        int flags = host.activity.getWindow().getAttributes().flags;
        // The test expects a fullscreen window with an opaque black status bar.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0xFF000000, host.activity.getWindow().getStatusBarColor());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // the permission request is the only screen started: none resolves the battery request here
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(host.app).getNextStartedActivity().getAction());
        // Apart from the permission request, no activity was started.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals("file:///android_asset/index.html", shadowOf(host.dashboard()).getLastLoadedUrl());
        assertNotNull(shadowOf(host.dashboard()).getJavascriptInterface("Android"));
        try (InputStream page = host.activity.getAssets().open("index.html")) {
            assertTrue(page.read() > 0);
        }
        WebView site = host.siteView();
        // The site view is invisible, with alpha 0, and only 2 by 2 pixels in size.
        assertEquals(0f, site.getAlpha(), 0f);
        assertEquals(2, site.getLayoutParams().width);
        assertEquals(2, site.getLayoutParams().height);
        // Exactly two broadcast receivers are registered at launch.
        assertEquals(2, shadowOf(host.app).getRegisteredReceivers().size());
    }

    @Test
    public void sdsrWebPlayLoadsSiteThenCropsPlaysAndStartsService() throws Exception {
        AppHost host = new AppHost();
        WebView site = host.siteView();
        // The page-load callbacks run before sdsrWebPlay, so the site counts as already loaded.
        shadowOf(site).performSuccessfulPageLoadClientCallbacks();
        // The arguments are volume 0.5 and a last argument of 0.
        host.bridge("sdsrWebPlay", 0.5, 0);
        assertEquals("https://scanner-feed.example/", shadowOf(site).getLastLoadedUrl());
        assertTrue(wakeLockHeld());
        assertEquals(List.of("START"), host.deliver());
        // The notification title contains a middle dot (U+00B7).
        assertEquals("SD State Radio \u00b7 Live",
                shadowOf(host.service.get()).getLastForegroundNotification()
                        .extras.getString("android.title"));
        // the page has finished loading: crop, then play
        assertEquals(MainActivity.SDSR_LOGIN_PLAY_JS, AppHost.lastJs(site));
        // After another 900 ms the volume script sets 0.5 and unmutes; 300 ms later the crop
        // script runs with a width of 320 and a height of 120.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertTrue(AppHost.lastJs(site).contains("a.volume=0.5;a.muted=false"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(AppHost.lastJs(site).startsWith("window.__aafW=320;window.__aafH=120;(function cropLcd()"));

        // already on the site: the play script runs again without a page load
        shadowOf(site).performNoPageLoadClientCallbacks();
        host.bridge("sdsrWebPlay", 0.5, 0);
        assertEquals(MainActivity.SDSR_LOGIN_PLAY_JS, AppHost.lastJs(site));
    }

    @Test
    public void sdsrWebStopRunsStopScriptAndStopsService() throws Exception {
        AppHost host = new AppHost();
        host.bridge("sdsrWebPlay", 0.5, 0);
        host.deliver();
        host.bridge("sdsrWebStop");
        // The stop script pauses the audio and releases the wake lock before the service sees
        // STOP.
        assertTrue(AppHost.lastJs(host.siteView()).contains("a.pause()"));
        assertFalse(wakeLockHeld());
        assertEquals(List.of("STOP"), host.deliver());
    }

    @Test
    public void sdsrWebVolumeIsClampedAndMutesAtZero() throws Exception {
        AppHost host = new AppHost();
        // A volume of 1.4 is clamped to 1.0 and stays unmuted; -0.2 is clamped to 0.0 and mutes.
        host.bridge("sdsrWebVolume", 1.4);
        assertTrue(AppHost.lastJs(host.siteView()).contains("a.volume=1.0;a.muted=false"));
        host.bridge("sdsrWebVolume", -0.2);
        assertTrue(AppHost.lastJs(host.siteView()).contains("a.volume=0.0;a.muted=true"));
    }

    @Test
    public void setKeepScreenOnSetsAndClearsTheFlag() throws Exception {
        AppHost host = new AppHost();
        host.bridge("setKeepScreenOn", true);
        assertTrue((host.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        host.bridge("setKeepScreenOn", false);
        assertEquals(0, host.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void backWalksDashboardHistoryBeforeLeaving() {
        AppHost host = new AppHost();
        shadowOf(host.dashboard()).setCanGoBack(true);
        host.activity.onBackPressed();
        // With history available, back goes back once and leaves the activity running.
        assertEquals(1, shadowOf(host.dashboard()).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());
        shadowOf(host.dashboard()).setCanGoBack(false);
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void playbackGoesOnInBackgroundAndFinishingShutsServiceDown() throws Exception {
        AppHost host = new AppHost();
        host.bridge("setPlaying", true, "Police");
        host.deliver();
        host.controller.pause().stop();
        // The dashboard WebView is not paused when the activity stops, so its page keeps running
        // in the background.
        assertFalse(shadowOf(host.dashboard()).wasOnPauseCalled());
        // Stopping the activity sends one more START, which carries the default title.
        assertEquals(List.of("START"), host.deliver());
        assertEquals("Aberdeen Audio Feeds",
                shadowOf(host.service.get()).getLastForegroundNotification()
                        .extras.getString("android.title"));

        host.activity.finish();
        host.controller.destroy();
        // Finishing and destroying the activity sends SHUTDOWN, which removes the notification,
        // stops the service and releases the wake lock.
        assertEquals(List.of("SHUTDOWN"), host.deliver());
        assertFalse(wakeLockHeld());
        assertTrue(shadowOf(host.service.get()).getNotificationShouldRemoved());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }
}
