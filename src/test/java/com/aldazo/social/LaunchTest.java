/*
 * Checks how MainActivity picks its first page and how it treats incoming links. The launcher
 * intent must open the home URL in a WebView with JavaScript on, mixed content never allowed and
 * the OrionSocial bridge attached. ACTION_VIEW links are loaded only when they have the exact
 * post-link shape; other links fall back to home at launch and are ignored while running. Each
 * case launches through Pages.launch and reads the URL the shadow WebView last loaded.
 */
package com.aldazo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String HOME = "https://social-app.example/orion";

    @Test
    public void launcherOpensHomeInConfiguredWebView() {
        // The Application built from the manifest must be OrionSocialApplication and must have
        // initialised a FirebaseApp before any activity starts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof OrionSocialApplication);
        assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.aldazo.social");
        MainActivity activity = Pages.launch(launcher).get();
        assertEquals(HOME, Pages.web(activity).getLastLoadedUrl());
        WebSettings settings = Pages.webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertNotNull(Pages.web(activity).getJavascriptInterface("OrionSocial"));
    }

    @Test
    public void postLinkOpensPostAtLaunchAndWhileRunning() {
        // Both the uppercase UUID and the comentarios=1 query are expected to be accepted for a
        // recado link.
        String note = "https://social-app.example/orion/publicacao/recado/123E4567-E89B-12D3-A456-426614174000?comentarios=1";
        assertEquals(Pages.POST, Pages.web(Pages.launch(view(Pages.POST)).get()).getLastLoadedUrl());
        ActivityController<MainActivity> running = Pages.launch(new Intent(Intent.ACTION_MAIN));
        // newIntent delivers a link to the activity that is already running, and the page switches
        // to it.
        running.newIntent(view(note));
        assertEquals(note, Pages.web(running.get()).getLastLoadedUrl());
    }

    @Test
    public void otherLinksFallBackHomeAtLaunchAndAreIgnoredWhileRunning() {
        String id = "/orion/publicacao/foto/123e4567-e89b-12d3-a456-426614174000";
        // Each variant breaks one part of an accepted post link: the host, the scheme, an explicit
        // port, a fragment, user info, a trailing slash, the post type, or a comentarios value
        // other than 1.
        String[] refused = {
            "https://other.example" + id,
            "http://social-app.example" + id,
            "https://social-app.example:443" + id,
            "https://social-app.example" + id + "#x",
            "https://user@social-app.example" + id,
            "https://social-app.example" + id + "/",
            "https://social-app.example/orion/publicacao/video/123e4567-e89b-12d3-a456-426614174000",
            "https://social-app.example" + id + "?comentarios=2",
        };
        for (String link : refused) {
            // The link is passed as the assertion message so a failure names it. At launch a
            // refused link loads HOME instead.
            assertEquals(link, HOME, Pages.web(Pages.launch(view(link)).get()).getLastLoadedUrl());
            ActivityController<MainActivity> running = Pages.launch(view(Pages.POST));
            running.newIntent(view(link));
            // While running, a refused link is ignored, so the page opened from POST stays.
            assertEquals(link, Pages.POST, Pages.web(running.get()).getLastLoadedUrl());
        }
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }
}
