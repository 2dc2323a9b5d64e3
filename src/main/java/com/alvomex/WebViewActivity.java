package com.alvomex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a feed page or the state radio site full size, titled in the action bar. Media play and
 * pause in the page, and this activity closing, reach the dashboard as ACTION_WEB_EVENT broadcasts.
 */
public class WebViewActivity extends AppCompatActivity {

    // Reports the page's media play/pause to AafMedia; added once per loaded page.
    private static final String MEDIA_EVENTS_JS =
        "(function(){if(window.__aafMedia)return;window.__aafMedia=1;"+
        "document.addEventListener('play',function(){AafMedia.play();},true);"+
        "document.addEventListener('pause',function(){AafMedia.pause();},true);"+
        "})();";

    private WebView webView;
    /** True until the site's live audio has been started once after loading. */
    private boolean sdsrHandoff;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        sdsrHandoff = getIntent().getBooleanExtra("sdsrHandoff", false);
        if (title != null) setTitle(title);

        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String u) {
                try { view.evaluateJavascript(MEDIA_EVENTS_JS, null); } catch (Exception ignored) {}
                if (sdsrHandoff) {
                    sdsrHandoff = false;
                    try { view.evaluateJavascript(MainActivity.SDSR_LOGIN_PLAY_JS, null); } catch (Exception ignored) {}
                }
            }
        });
        webView.addJavascriptInterface(new MediaBridge(), "AafMedia");
        setContentView(webView);
        if (url != null) webView.loadUrl(url);
    }

    private void sendWebEvent(String event) {
        Intent i = new Intent(MainActivity.ACTION_WEB_EVENT);
        i.setPackage(getPackageName());
        i.putExtra("event", event);
        sendBroadcast(i);
    }

    private class MediaBridge {
        @JavascriptInterface
        public void play() { sendWebEvent("play"); }

        @JavascriptInterface
        public void pause() { sendWebEvent("pause"); }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) sendWebEvent("closed");
        // Blanking the page before destroy unloads its scripts and audio.
        try { webView.loadUrl("about:blank"); webView.destroy(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
