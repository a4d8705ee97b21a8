/*
 * Shared helpers for starting MainActivity, reaching its WebView and shadow, calling the page
 * bridge by reflection and building the event scripts the app is expected to evaluate. Every
 * helper relies on the WebView being the first child of the content view.
 */
package com.aldazo.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, with the updater's last check set to now so it stays idle. */
final class Pages {
    static final String POST = "https://social-app.example/orion/publicacao/foto/123e4567-e89b-12d3-a456-426614174000";

    private Pages() {
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // The current time is stored as the last update check so no check is due. commit writes at
        // once, so the activity reads the value when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("orion_social_native", Activity.MODE_PRIVATE)
                .edit().putLong("updater_v2_last_check", System.currentTimeMillis()).commit();
        // setup drives create, start, post-create, resume and visible, so the first page has been
        // loaded when the controller is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    /** Calls the page bridge "OrionSocial" as the page's script would. */
    static void bridge(Activity activity, String method, String argument) throws Exception {
        Object bridge = web(activity).getJavascriptInterface("OrionSocial");
        // The method is looked up by name with a single String parameter. setAccessible lets the
        // call go through even if the bridge class itself is not public.
        Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(bridge, argument);
    }

    static String event(String name, String detail) {
        // The detail is inserted as is between double quotes. For example, event("a", "b") gives
        // window.dispatchEvent(new CustomEvent("a", {detail:"b"}));
        return "window.dispatchEvent(new CustomEvent(\"" + name + "\", {detail:\"" + detail + "\"}));";
    }
}
