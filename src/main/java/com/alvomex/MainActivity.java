/*
 * Hosts a full-screen dashboard page from app assets in one WebView and keeps a second,
 * transparent 2x2 px WebView loaded with a remote scanner site, whose LCD panel it rescales and
 * whose audio it starts and stops by injecting JavaScript. The dashboard calls native code through
 * the Bridge object, which sets the shared sdsrWantPlay and streamActive flags, takes or drops a
 * partial wake lock and sends command intents to AudioPlaybackService. Two broadcast receivers
 * carry player and web-page events back into dashboard JavaScript callbacks. Lifecycle methods
 * read the two flags to decide which WebViews keep running, and teardown happens only when the
 * activity is finishing.
 */
package com.alvomex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded into the hidden view and handed to WebViewActivity on tap; sdsrWebPlay checks the
     * current URL against this host to decide whether a reload is needed.
     */
    private static final String SDSR_URL = "https://scanner-feed.example/";
    /**
     * Action read by webEventReceiver; it is registered not-exported, so only this app's own
     * broadcasts reach it.
     */
    public static final String ACTION_WEB_EVENT = "com.alvomex.WEB_EVENT";

    /**
     * Polls every 500 ms until scannercontainer and panel both exist, hides page chrome, and moves
     * the listen and container blocks off-screen at 1 px so they stay rendered instead of using
     * display:none. It then fixes the 640x164 container and scales it to 80% of the fit into
     * window.__aafW by __aafH, centred. With the 320x120 floor from applySdsrCrop: s = min(0.5,
     * 0.73) x 0.8 = 0.4, ox = round((320-256)/2) = 32, oy = round((120-65.6)/2) = 27. A non-finite
     * or non-positive scale falls back to 0.45, and errors are swallowed inside the page.
     */
    private static final String SDSR_CROP_JS =
        "(function cropLcd(){"+
        "try{"+
        "var sc=document.getElementById('scannercontainer');"+
        "var panel=document.getElementById('panel');"+
        "if(!sc||!panel){setTimeout(cropLcd,500);return;}"+
        "document.documentElement.style.background='#000';"+
        "document.body.style.cssText='margin:0;padding:0;overflow:hidden;background:#000';"+
        "['div1','div_login','table2','buttons_wrapper'].forEach(function(id){var e=document.getElementById(id);if(e)e.style.display='none';});"+
        "var listen=document.getElementById('div_listen_Live');if(listen){listen.style.cssText='position:absolute;left:-9999px;width:1px;height:1px;opacity:0';}"+
        "var wrap=document.getElementById('div_container');if(wrap){wrap.style.cssText='position:absolute;left:-9999px;width:1px;height:1px';}"+
        "var ib=document.getElementById('innerbody');if(ib){ib.style.cssText='margin:0;padding:0;background:#000;overflow:hidden';}"+
        "var w=window.__aafW||360,h=window.__aafH||148;"+
        "var s=Math.min(w/640,h/164)*0.80;if(!isFinite(s)||s<=0)s=0.45;"+
        "var ox=Math.round((w-640*s)/2);var oy=Math.round((h-164*s)/2);"+
        "sc.style.cssText='position:fixed;margin:0;border:0;overflow:hidden;background:#000;width:640px;height:164px;z-index:99999';"+
        "sc.style.left=ox+'px';sc.style.top=oy+'px';"+
        "sc.style.transformOrigin='top left';sc.style.transform='scale('+s+')';"+
        "panel.style.position='relative';panel.style.left='0';panel.style.top='0';"+
        "var d=document.getElementById('display1'); if(d) d.style.visibility='visible';"+
        "}catch(e){}"+
        "})();";

    // Unmutes the site's audio_player and clicks its Listen/Play controls, retried a few times
    static final String SDSR_LOGIN_PLAY_JS =
        "(function(){try{function go(){"+
        "  var a=document.getElementById('audio_player');"+
        "  if(a){try{a.muted=false; a.volume=1; var p=a.play(); if(p&&p.catch)p.catch(function(){});}catch(e){}}"+
        "  var nodes=document.querySelectorAll('button,[role=button],input[type=button],.play,#play');"+
        "  for(var i=0;i<nodes.length;i++){"+
        "    var el=nodes[i]; var tx=((el.innerText||el.textContent||el.value||el.getAttribute('aria-label')||'')+'').toLowerCase();"+
        "    if(tx.indexOf('listen')>=0||tx.indexOf('play')>=0){try{el.click();break;}catch(e){}}"+
        "  }"+
        "}setTimeout(go,700); setTimeout(go,1800); setTimeout(go,3200);"+
        "}catch(e){}})();";

    /**
     * Pauses audio_player, then clicks only the first button whose text contains pause or stop;
     * page errors are caught inside the script.
     */
    private static final String SDSR_STOP_JS =
        "(function(){try{var a=document.getElementById('audio_player');if(a){try{a.pause();}catch(e){}} "+
        "var nodes=document.querySelectorAll('button,[role=button]');"+
        "for(var i=0;i<nodes.length;i++){var tx=((nodes[i].innerText||nodes[i].textContent||'')+'').toLowerCase();"+
        "if(tx.indexOf('pause')>=0||tx.indexOf('stop')>=0){try{nodes[i].click();break;}catch(e){}}}"+
        "}catch(e){}})();";

    private WebView webView;          // Dashboard
    private WebView sdsrSiteView;     // Hidden: real SDSR site (audio + LCD source)
    /**
     * Set by sdsrWebPlay and cleared by sdsrWebStop; onPageFinished reads it to start audio after
     * each load, and onPause and onStop read it to keep the hidden view resumed.
     */
    private boolean sdsrWantPlay = false;
    /**
     * Written by every Bridge play and stop path; onPause and onStop read it to decide whether to
     * keep the dashboard running and to re-send START.
     */
    private boolean streamActive = false; // true while any stream is playing (keeps WebView alive)
    /**
     * Site volume in 0..1, pushed into the page by applySdsrVolume; a muted play stores 0 here.
     */
    private float sdsrVol = 0.85f;

    /**
     * Made non-reference-counted, so one release frees it however many acquires ran; every acquire
     * is guarded by isHeld and carries a 12-hour timeout (12 x 60 x 60 x 1000 = 43,200,000 ms).
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Main-looper handler for the delayed volume and crop re-applies.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Order: window setup, permission and battery prompts, wake lock, views, WebView setup,
     * receivers, then the dashboard load; each optional step is wrapped so its failure does not
     * stop the ones after it.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // All window tweaks share one try, so a failure skips only the tweaks after it and
            // never blocks startup.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Black status and navigation bars.
            getWindow().setStatusBarColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        } catch (Exception ignored) {}

        // Android 13+ requires runtime notification permission for the
        // playback notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (ContextCompat.checkSelfPermission(
                        this, android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                            1001);
                }
            } catch (Exception ignored) {}
        }

        // Ask for a battery-optimization exemption so background playback
        // isn't cut off.
        try {
            PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null &&
                !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent i =
                    new Intent(
                        android.provider.Settings
                            .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                // resolveActivity guards startActivity: with no settings screen to handle the
                // request, starting it would throw.
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i);
                }
            }
        } catch (Exception ignored) {}

        try {
            // A missing PowerManager or a failure here leaves wakeLock null, which every later use
            // checks.
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AAF:ActivityLock");
            wakeLock.setReferenceCounted(false);
        } catch (Exception ignored) {}

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0A0A0A"));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#0A0A0A"));
        // The dashboard fills the root; the hidden view is added after it, so it sits above the
        // dashboard in the FrameLayout's drawing order.
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Hidden site WebView: never rendered, but DOM/JS alive at 2x2 px
        sdsrSiteView = new WebView(this);
        sdsrSiteView.setBackgroundColor(Color.BLACK);
        // Transparent rather than INVISIBLE or GONE, so the view keeps its layout size and still
        // receives the taps that reach its click listener.
        sdsrSiteView.setAlpha(0f);
        // A click opens the real site in a full WebViewActivity.
        sdsrSiteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(
                            MainActivity.this, WebViewActivity.class);
                    i.putExtra("url", SDSR_URL);
                    i.putExtra("title", "SDSR Website & Archives");
                    // sdsrHandoff is true only for this tap; the Bridge's open helpers pass false.
                    i.putExtra("sdsrHandoff", true);
                    startActivity(i);
                } catch (Exception ignored) {}
            }
        });
        // 2x2 px, but stays in the layout tree so its JS/DOM stays alive
        root.addView(sdsrSiteView, new FrameLayout.LayoutParams(2, 2));

        // Set before both setup calls and any load, so both WebViews are attached when their pages
        // start.
        setContentView(root);

        setupDashboard();
        setupSdsrSiteView();

        // Player and web events -> dashboard JS
        try {
            // Events that arrive before the dashboard page defines its callbacks are dropped by
            // the window.on... checks in the injected scripts.
            IntentFilter f = new IntentFilter("com.alvomex.PLAYER_EVENT");
            IntentFilter w = new IntentFilter(ACTION_WEB_EVENT);
            // Android 13 and later take the platform not-exported flag directly; older releases
            // register through ContextCompat with its equivalent flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(playerEventReceiver, f, Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(webEventReceiver, w, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(this, playerEventReceiver, f,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(this, webEventReceiver, w,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception ignored) {}

        // The hidden view stays empty until sdsrWebPlay first loads the site.
        webView.loadUrl("file:///android_asset/index.html");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupDashboard() {
        // Enables JavaScript, DOM storage, playback without a tap, asset and content access, mixed
        // content and pinch zoom without on-screen controls; the user agent keeps the stock string
        // and appends an app tag.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setUserAgentString(s.getUserAgentString() + " AlvoMex/1.1.31");

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        // Exposes Bridge to page scripts as window.Android.
        webView.addJavascriptInterface(new Bridge(), "Android");
    }

    /**
     * Same page settings as the dashboard minus zoom; no chrome client and no Bridge are attached
     * to this view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupSdsrSiteView() {
        WebSettings s = sdsrSiteView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false);

        sdsrSiteView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The crop runs at once and again after 1200 ms, because the site may build its
                // panel late; the script also polls on its own.
                applySdsrCrop();
                if (sdsrWantPlay) {
                    try { view.evaluateJavascript(SDSR_LOGIN_PLAY_JS, null); } catch (Exception ignored) {}
                    // apply volume after the site's own JS has bound controls
                    ui.postDelayed(MainActivity.this::applySdsrVolume, 900);
                }
                ui.postDelayed(MainActivity.this::applySdsrCrop, 1200);
            }
        });
    }

    // Scales the site's 640x164 LCD panel to fit the hidden view's size.
    private void applySdsrCrop() {
        // Returns early once onDestroy has nulled the view, so delayed posts that land after
        // teardown do nothing.
        if (sdsrSiteView == null) return;
        // The view is laid out at 2x2 px, or 0x0 before layout, so the floors normally decide: w =
        // 320, h = 120. They reach SDSR_CROP_JS as window globals.
        int w = Math.max(sdsrSiteView.getWidth(), 320);
        int h = Math.max(sdsrSiteView.getHeight(), 120);
        String js = "window.__aafW="+w+";window.__aafH="+h+";" + SDSR_CROP_JS;
        try { sdsrSiteView.evaluateJavascript(js, null); } catch (Exception ignored) {}
    }

    private void applySdsrVolume() {
        if (sdsrSiteView == null) return;
        try {
            // sdsrVol is concatenated as a Java float, so 0.85 gives volume=0.85; any value at or
            // below 0.001 also sets muted=true, so a muted play at 0 stays silent.
            sdsrSiteView.evaluateJavascript(
                "(function(){try{var a=document.getElementById('audio_player');" +
                "if(a){a.volume=" + sdsrVol + ";a.muted=" + (sdsrVol <= 0.001f ? "true" : "false") + ";}}catch(e){}})();", null);
        } catch (Exception ignored) {}
    }

    // --- JS -> native bridge ------------------
    private class Bridge {

        @JavascriptInterface
        public void setSdsrLcdRect(double left, double top, double width, double height) {}

        /**
         * JavascriptInterface methods run on a WebView background thread; those touching the
         * window or a view hop to the main thread with runOnUiThread, while service-only ones send
         * intents directly.
         */
        @JavascriptInterface
        public void setKeepScreenOn(boolean on) {
            runOnUiThread(() -> {
                try {
                    if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public void sdsrWebPlay(double volume, int muted) {
            runOnUiThread(() -> {
                try {
                    // Set first because, when the site is not yet loaded, audio starts only from
                    // onPageFinished, which reads this flag.
                    sdsrWantPlay = true;
                    // Muted playback is stored as volume 0 rather than a separate flag;
                    // applySdsrVolume turns 0 back into muted=true.
                    sdsrVol = (muted != 0) ? 0f : (float) volume;
                    streamActive = true;
                    if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(12L * 60L * 60L * 1000L);
                    // Resumes the view and WebView timers before scripting it, so the play
                    // script's setTimeout retries can fire.
                    try { sdsrSiteView.onResume(); sdsrSiteView.resumeTimers(); } catch (Exception ignored) {}
                    String cur = sdsrSiteView.getUrl();
                    // A URL containing the site host means the page is present: only the play
                    // script and a volume re-apply at 700 ms run. Any other URL, including null
                    // before the first load, triggers a full load.
                    boolean siteLoaded = cur != null && cur.contains("scanner-feed.example");
                    if (siteLoaded) {
                        try { sdsrSiteView.evaluateJavascript(SDSR_LOGIN_PLAY_JS, null); } catch (Exception ignored) {}
                        ui.postDelayed(MainActivity.this::applySdsrVolume, 700);
                    } else {
                        sdsrSiteView.loadUrl(SDSR_URL);
                        // onPageFinished -> SDSR_LOGIN_PLAY_JS
                    }
                    // Every site play also starts the foreground service with START and a fixed
                    // title.
                    Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                    svc.setAction("START");
                    svc.putExtra("title", "SD State Radio \u00b7 Live");
                    ContextCompat.startForegroundService(MainActivity.this, svc);
                } catch (Throwable ignored) {}
            });
        }

        @JavascriptInterface
        public void sdsrWebStop() {
            runOnUiThread(() -> {
                try {
                    sdsrWantPlay = false;
                    try { sdsrSiteView.evaluateJavascript(SDSR_STOP_JS, null); } catch (Exception ignored) {}
                    streamActive = false;
                    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                    Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                    svc.setAction("STOP");
                    startService(svc);
                } catch (Throwable ignored) {}
            });
        }

        @JavascriptInterface
        public void sdsrWebVolume(double volume) {
            // Clamps to 0..1, so 1.4 gives 1.0 and -0.2 gives 0, then scripts the view on the main
            // thread.
            sdsrVol = (float) Math.max(0, Math.min(1, volume));
            runOnUiThread(MainActivity.this::applySdsrVolume);
        }

        @JavascriptInterface
        public void playStream(String id, String url, String label, double volume, int muted) {
            try {
                // Native streams play in the service: null id and url become empty strings, a null
                // label becomes the default title, and muted sends volume 0.
                streamActive = true;
                if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(12L * 60L * 60L * 1000L);
                Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                svc.setAction("PLAY_URL");
                svc.putExtra("stream_id", id != null ? id : "");
                svc.putExtra("url", url != null ? url : "");
                svc.putExtra("title", label != null ? label : "Aberdeen Audio Feeds");
                svc.putExtra("volume", (muted != 0) ? 0f : (float) volume);
                ContextCompat.startForegroundService(MainActivity.this, svc);
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface
        public void stopStream(String id) {
            try {
                streamActive = false;
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                svc.setAction("STOP");
                // Only START and PLAY_URL go through startForegroundService; STOP, SET_VOLUME,
                // META and SHUTDOWN use plain startService.
                startService(svc);
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface
        public void setStreamVolume(String id, double volume) {
            try {
                Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                svc.setAction("SET_VOLUME");
                // Forwards the volume as a float with SET_VOLUME.
                svc.putExtra("volume", (float) volume);
                startService(svc);
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface
        public void setPlaying(boolean playing, String label) {
            try {
                // streamActive mirrors the page's state: true acquires the lock and sends START
                // with the label, false releases it and sends STOP.
                streamActive = playing;
                if (playing) {
                    if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(12L * 60L * 60L * 1000L);
                    Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                    svc.setAction("START");
                    svc.putExtra("title", label != null ? label : "Aberdeen Audio Feeds");
                    ContextCompat.startForegroundService(MainActivity.this, svc);
                } else {
                    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                    Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                    svc.setAction("STOP");
                    startService(svc);
                }
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface
        public void setPlaying(boolean playing) {
            // Overload for pages that pass no label; uses the default title.
            setPlaying(playing, "Aberdeen Audio Feeds");
        }

        @JavascriptInterface
        public void updateMetadata(String meta) {
            try {
                Intent svc = new Intent(MainActivity.this, AudioPlaybackService.class);
                svc.setAction("META");
                // Null metadata is sent as an empty string, so the META intent always carries the
                // extra.
                svc.putExtra("meta", meta != null ? meta : "");
                startService(svc);
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface
        public void openFeed(String url, String title) {
            runOnUiThread(() -> {
                try {
                    // Opens the given URL and title in WebViewActivity without the handoff flag;
                    // openSdsrSite below builds the same intent.
                    Intent i = new Intent(MainActivity.this, WebViewActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("title", title);
                    i.putExtra("sdsrHandoff", false);
                    startActivity(i);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public void openSdsrSite(String url, String title) {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(MainActivity.this, WebViewActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("title", title);
                    i.putExtra("sdsrHandoff", false);
                    startActivity(i);
                } catch (Exception ignored) {}
            });
        }

    }

    /**
     * Turns player broadcasts into window.onNativePlayerEvent(id, event, detail); missing extras
     * become empty strings, and nothing runs if the page defines no handler.
     */
    private final BroadcastReceiver playerEventReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            if (webView == null) return;
            String id = s(intent.getStringExtra("stream_id"));
            String event = s(intent.getStringExtra("event"));
            // Line breaks are flattened to spaces because a raw newline would end the
            // single-quoted JS string.
            String detail = s(intent.getStringExtra("detail")).replace("\n", " ");
            String js = "try{if(window.onNativePlayerEvent)window.onNativePlayerEvent('"+e(id)+"','"+e(event)+"','"+e(detail)+"');}catch(e){}";
            webView.post(() -> { try { webView.evaluateJavascript(js, null); } catch (Exception ignored) {} });
        }
        private String s(String v){ return v == null ? "" : v; }
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for each quote would be doubled too. Example: a'b\c becomes a\'b\\c.
        private String e(String v){ return v.replace("\\", "\\\\").replace("'", "\\'"); }
    };

    /**
     * Maps the event extra to a dashboard callback: play to onWebMediaPlay, pause to
     * onWebMediaPause, any other non-null value to onWebClosed; a missing extra does nothing.
     */
    private final BroadcastReceiver webEventReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            if (webView == null) return;
            String ev = intent.getStringExtra("event");
            if (ev == null) return;
            String js;
            if ("play".equals(ev)) js = "try{if(window.onWebMediaPlay)window.onWebMediaPlay();}catch(e){}";
            else if ("pause".equals(ev)) js = "try{if(window.onWebMediaPause)window.onWebMediaPause();}catch(e){}";
            else js = "try{if(window.onWebClosed)window.onWebClosed();}catch(e){}";
            webView.post(() -> { try { webView.evaluateJavascript(js, null); } catch (Exception ignored) {} });
        }
    };

    @Override
    public void onBackPressed() {
        // Back first walks the dashboard's own history and only leaves the activity when there is
        // none.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Keep the WebViews alive while streams play; only pause the
        // dashboard when nothing is playing.
        if (!streamActive && webView != null) {
            try { webView.onPause(); } catch (Exception ignored) {}
        } else if (webView != null) {
            // resumeTimers is process-wide for WebView, so while a stream plays this keeps
            // JavaScript timers running in both views.
            try { webView.resumeTimers(); } catch (Exception ignored) {}
        }
        // While site audio is wanted the hidden view is kept resumed even as the activity pauses,
        // so its page keeps playing.
        if (sdsrWantPlay && sdsrSiteView != null) {
            try { sdsrSiteView.onResume(); sdsrSiteView.resumeTimers(); } catch (Exception ignored) {}
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Re-assert the foreground service so background playback continues.
        if (streamActive) {
            try {
                Intent svc = new Intent(
                        MainActivity.this, AudioPlaybackService.class);
                svc.setAction("START");
                // Re-sent with the generic title whenever any stream is active.
                svc.putExtra("title", "Aberdeen Audio Feeds");
                ContextCompat.startForegroundService(
                        MainActivity.this, svc);
            } catch (Exception ignored) {}
        }

        // Repeated here for the same reason as in onPause.
        if (sdsrWantPlay && sdsrSiteView != null) {
            try { sdsrSiteView.onResume(); sdsrSiteView.resumeTimers(); } catch (Exception ignored) {}
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Always wake everything back up when returning to the screen.
        if (webView != null) {
            // Both views are resumed unconditionally, undoing any dashboard pause from onPause.
            try { webView.onResume(); webView.resumeTimers(); } catch (Exception ignored) {}
        }
        if (sdsrSiteView != null) {
            try { sdsrSiteView.onResume(); sdsrSiteView.resumeTimers(); } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered on every destroy, including recreation, because onCreate registers both
        // receivers again.
        try { unregisterReceiver(playerEventReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(webEventReceiver); } catch (Exception ignored) {}
        // Only tear everything down when the activity is really finishing.
        if (isFinishing()) {
            // Only a finishing activity sends SHUTDOWN, releases the wake lock and destroys the
            // views; a recreated activity leaves playback running.
            try {
                Intent svc = new Intent(this, AudioPlaybackService.class);
                svc.setAction("SHUTDOWN");
                startService(svc);
            } catch (Exception ignored) {}
            try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
            if (sdsrSiteView != null) {
                // about:blank is loaded before destroy to stop the page; nulling the field makes
                // applySdsrCrop, applySdsrVolume and the lifecycle null checks return early
                // afterwards.
                try { sdsrSiteView.loadUrl("about:blank"); sdsrSiteView.destroy(); } catch (Exception ignored) {}
                sdsrSiteView = null;
            }
            if (webView != null) {
                try { webView.loadUrl("about:blank"); webView.destroy(); } catch (Exception ignored) {}
                webView = null;
            }
        }
        super.onDestroy();
    }
}
