package com.alvomex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Test helper: starts the app as the launcher does and hands what it starts on as the host would. */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    ServiceController<AudioPlaybackService> service;
    private int startId;

    AppHost() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    WebView dashboard() { return (WebView) root().getChildAt(0); }

    WebView siteView() { return (WebView) root().getChildAt(1); }

    /** Calls window.Android.name(args) as the dashboard page does. */
    void bridge(String name, Object... args) throws Exception {
        call(shadowOf(dashboard()).getJavascriptInterface("Android"), name, args);
    }

    /** Calls a JavaScript interface's method as a page script does, then lets the main looper run. */
    static void call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                idle();
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Hands every intent started for the service since the last call to one service; returns their actions. */
    List<String> deliver() {
        List<String> actions = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            actions.add(i.getAction());
            if (service == null) service = Robolectric.buildService(AudioPlaybackService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
            idle();
        }
        return actions;
    }

    /** The next activity the app started, launched as the host would. */
    <T extends android.app.Activity> ActivityController<T> nextActivity(Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
    }

    static String lastJs(WebView view) {
        idle();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
