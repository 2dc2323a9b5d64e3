/*
 * Loads the app's index.html into an HtmlUnit browser under its asset url and replaces
 * window.Android with a recorder. The tests then check the bridge calls and status text that
 * button clicks, checkbox changes and native callbacks produce. Each call is recorded as its name
 * followed by the JSON of its arguments. calls() drains the list, so each assertion sees only the
 * calls made since the previous one.
 */
package com.alvomex;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard page, read from the app's assets, with a window.Android that records the bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class DashboardPageTest {

    /**
     * One stub is made for each of the eleven bridge names, and each pushes, for example,
     * playStream["police",...,0.85,0]; a call to any other name would throw in the page.
     */
    private static final String RECORDER =
        "window.calls=[];window.Android={};"+
        "['playStream','stopStream','setStreamVolume','setPlaying','updateMetadata','openFeed','openSdsrSite',"+
        "'sdsrWebPlay','sdsrWebStop','sdsrWebVolume','setKeepScreenOn'].forEach(function(n){"+
        "Android[n]=function(){calls.push(n+JSON.stringify([].slice.call(arguments)));};});";

    private WebClient browser;
    private HtmlPage page;

    @Before
    public void openPage() throws Exception {
        String html;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        browser = new WebClient();
        // The base url makes relative references in the page resolve as they do in the app's
        // WebView.
        page = (HtmlPage) browser.loadWebResponseInto(
                new StringWebResponse(html, new URL("file:///android_asset/index.html")),
                browser.getCurrentWindow());
        page.executeJavaScript(RECORDER);
    }

    @After
    public void closePage() { browser.close(); }

    /** Clicks the button with this text in the row whose first bold text is label. */
    private void click(String row, String button) throws Exception {
        // Matches a div whose b child has exactly the row text and then its direct button child
        // with exactly the button text; a missing match returns null, so click fails with a
        // NullPointerException.
        page.<org.htmlunit.html.HtmlElement>getFirstByXPath(
                "//div[b='" + row + "']/button[.='" + button + "']").click();
    }

    private String calls() {
        // splice(0) empties the array and returns the removed entries, which are joined with
        // spaces.
        Object joined = page.executeJavaScript("calls.splice(0).join(' ')").getJavaScriptResult();
        return String.valueOf(joined);
    }

    private String status() { return page.getElementById("status").getTextContent(); }

    @Test
    public void controlsCallBridgeWithVolumeAndMute() throws Exception {
        click("Aberdeen Police", "Play");
        click("Aberdeen Police", "Open");
        // The page passes volume 0.85 and a last argument of 0 to playStream.
        assertEquals("playStream[\"police\",\"https://scanner-feed.example/feeds/police.mp3\",\"Aberdeen Police\",0.85,0]"
                + " openFeed[\"https://scanner-feed.example/feeds/police.mp3\",\"Aberdeen Police\"]", calls());

        ((HtmlCheckBoxInput) page.getElementById("mute")).setChecked(true);
        // Muting sends volume 0 to the playing feed and to the state radio.
        assertEquals("setStreamVolume[\"police\",0] sdsrWebVolume[0]", calls());

        click("SD State Radio", "Play");
        click("SD State Radio", "Stop");
        click("SD State Radio", "Website & Archives");
        click("Aberdeen Police", "Stop");
        ((HtmlCheckBoxInput) page.getElementById("keep-on")).setChecked(true);
        assertEquals("sdsrWebPlay[0.85,1] sdsrWebStop[] openSdsrSite[\"https://scanner-feed.example/\",\"SDSR Website & Archives\"]"
                + " stopStream[\"police\"] setKeepScreenOn[true]", calls());

        // no feed plays any more: only the state radio gets the volume
        ((HtmlCheckBoxInput) page.getElementById("mute")).setChecked(false);
        // Once the police feed is stopped, unmuting sends only the state radio volume.
        assertEquals("sdsrWebVolume[0.85]", calls());
    }

    @Test
    public void callbacksUpdateStatusAndNotification() throws Exception {
        // An error event becomes the status "label: error (detail)", and the same text is sent to
        // updateMetadata.
        page.executeJavaScript("onNativePlayerEvent('police','error','empty url')");
        assertEquals("Aberdeen Police: error (empty url)", status());
        assertEquals("updateMetadata[\"Aberdeen Police: error (empty url)\"]", calls());

        click("SD State Radio", "Website & Archives");
        // Drains the openSdsrSite call so the next assertion sees only the callback's calls.
        calls();
        page.executeJavaScript("onWebClosed()");
        // Closing the site with no web media playing sends nothing.
        assertEquals("", calls());
        page.executeJavaScript("onWebMediaPlay()");
        assertEquals("SDSR Website & Archives: playing", status());
        assertEquals("setPlaying[true,\"SDSR Website & Archives\"]", calls());
        page.executeJavaScript("onWebMediaPause()");
        assertEquals("SDSR Website & Archives: paused", status());
        page.executeJavaScript("onWebMediaPlay()");
        page.executeJavaScript("onWebClosed()");
        assertEquals("SDSR Website & Archives: closed", status());
        // Pause sends setPlaying[false], and closing after another play sends setPlaying[false]
        // again.
        assertEquals("setPlaying[false] setPlaying[true,\"SDSR Website & Archives\"] setPlaying[false]", calls());
    }
}
