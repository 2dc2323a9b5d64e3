/*
 * Tests WebViewActivity as the dashboard opens it. openFeed and openSdsrSite open it with a title
 * and url, and a tap on the hidden site view opens it with the handoff set. The AafMedia bridge
 * and finishing the activity reach the dashboard as script calls. Activities are taken from the
 * app's started-activity queue by AppHost.nextActivity.
 */
package com.alvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The activity sets its WebView as the content view, so it is child 0 of the content frame.
     */
    private static WebView pageOf(WebViewActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page finishes loading, as the WebView reports it; returns the last script run on it. */
    private static String finishLoading(WebView page) {
        // Calls the client's onPageFinished directly with the loaded url, then idles and returns
        // the last script.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return AppHost.lastJs(page);
    }

    @Test
    public void openFeedAndOpenSdsrSiteShowUrlAndTitleWithoutHandoff() throws Exception {
        AppHost host = new AppHost();
        String[][] calls = {
            {"openFeed", "https://scanner-feed.example/feeds/police.html", "Aberdeen Police"},
            {"openSdsrSite", "https://scanner-feed.example/", "SDSR Website & Archives"},
        };
        for (String[] call : calls) {
            // Clearing the queue makes nextActivity return this call's activity rather than the
            // permission request started at launch.
            shadowOf(host.app).clearNextStartedActivities();
            host.bridge(call[0], call[1], call[2]);
            WebViewActivity activity = host.nextActivity(WebViewActivity.class).get();
            assertEquals(call[2], activity.getSupportActionBar().getTitle().toString());
            assertEquals(call[1], shadowOf(pageOf(activity)).getLastLoadedUrl());
            // Without the handoff, the last script after loading is the media-events script.
            assertTrue(finishLoading(pageOf(activity)).contains("addEventListener('play'"));
        }
    }

    @Test
    public void siteViewClickStartsSiteLiveAudioOnceLoaded() {
        AppHost host = new AppHost();
        shadowOf(host.app).clearNextStartedActivities();
        WebView site = host.siteView();
        // Given its 2x2 frame as on a device (here a WebView lays out to nothing), the hidden view
        // takes a tap at its spot.
        site.setRight(2);
        site.setBottom(2);
        boolean[] touched = {false};
        site.setOnTouchListener((v, e) -> touched[0] = true);
        // A down event at (1, 1) dispatched through the root lands inside the site view's 2 by 2
        // frame.
        host.root().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(touched[0]);
        site.performClick();
        WebViewActivity activity = host.nextActivity(WebViewActivity.class).get();
        assertEquals("SDSR Website & Archives", activity.getSupportActionBar().getTitle().toString());
        assertEquals("https://scanner-feed.example/", shadowOf(pageOf(activity)).getLastLoadedUrl());
        // The handoff runs the login and play script after the media script, so it is the last one
        // evaluated.
        assertEquals(MainActivity.SDSR_LOGIN_PLAY_JS, finishLoading(pageOf(activity)));
    }

    @Test
    public void pageMediaAndClosingReachDashboard() throws Exception {
        AppHost host = new AppHost();
        shadowOf(host.app).clearNextStartedActivities();
        host.bridge("openFeed", "https://scanner-feed.example/feeds/police.html", "Aberdeen Police");
        ActivityController<WebViewActivity> controller = host.nextActivity(WebViewActivity.class);
        Object media = shadowOf(pageOf(controller.get())).getJavascriptInterface("AafMedia");
        // AppHost.call idles afterwards, so the broadcast has already reached the dashboard page
        // as a script.
        AppHost.call(media, "play");
        assertTrue(AppHost.lastJs(host.dashboard()).contains("window.onWebMediaPlay()"));
        AppHost.call(media, "pause");
        assertTrue(AppHost.lastJs(host.dashboard()).contains("window.onWebMediaPause()"));
        controller.get().finish();
        // Destroying the activity while it finishes sends "closed", which the dashboard receives
        // as onWebClosed.
        controller.pause().stop().destroy();
        assertTrue(AppHost.lastJs(host.dashboard()).contains("window.onWebClosed()"));
    }
}
