/*
 * Tests Google sign-in as the page asks for it through the bridge. Each test builds a
 * MainActivity, with or without a registered credential provider, and calls requestGoogleSignIn.
 * It then idles the main looper so the result is delivered, and compares the last script the
 * WebView evaluated with the expected CustomEvent. Expected tokens come from
 * GoogleSignInStandIn.idToken with the same client string and nonce, so a match shows the nonce
 * reached the provider unchanged.
 */
package com.aldazo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.aldazo.social.stubs.GoogleSignInStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * Must match the client id the app requests with, because token() builds the expected id token
     * from this string.
     */
    private static final String CLIENT = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
    private static final String NONCE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String OTHER_NONCE = "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210";

    @Test
    public void pageGetsGoogleIdTokenForItsNonce() throws Exception {
        MainActivity activity = device(true);
        signIn(activity, NONCE);
        assertEquals(token(NONCE), Pages.web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void requestRules() throws Exception {
        MainActivity activity = device(true);
        // These are the same hex characters in upper case, and the app is expected to refuse them
        // as invalid-nonce, so the nonce check is case-sensitive.
        signIn(activity, NONCE.toUpperCase());
        assertEquals(error("invalid-nonce"), Pages.web(activity).getLastEvaluatedJavascript());

        // This first request is not idled, so it is still pending when the next one arrives. That
        // next request, for OTHER_NONCE, is answered with the token for NONCE: a second request
        // made while one is in flight does not replace it.
        Pages.bridge(activity, "requestGoogleSignIn", NONCE);
        signIn(activity, OTHER_NONCE);
        assertEquals(token(NONCE), Pages.web(activity).getLastEvaluatedJavascript());
        // Once the first request has finished, a new request is served with its own nonce.
        signIn(activity, OTHER_NONCE);
        assertEquals(token(OTHER_NONCE), Pages.web(activity).getLastEvaluatedJavascript());

        // A page loaded from another host gets no answer at all, so nothing is evaluated in its
        // WebView.
        MainActivity untrusted = device(true);
        Pages.webView(untrusted).loadUrl("https://other.example/orion");
        signIn(untrusted, NONCE);
        assertNull(Pages.web(untrusted).getLastEvaluatedJavascript());
    }

    @Test
    public void deviceWithoutCredentialProviderReportsSelectionFailed() throws Exception {
        MainActivity activity = device(false);
        signIn(activity, NONCE);
        assertEquals(error("google-account-selection-failed"), Pages.web(activity).getLastEvaluatedJavascript());
    }

    /** A device without the framework credential service, with or without the stand-in provider. */
    private static MainActivity device(boolean withStandIn) {
        // The provider's metadata names GoogleSignInStandIn under the androidx credentials
        // provider key, so the credentials library can discover it through the package manager.
        if (withStandIn) {
            ServiceInfo provider = new ServiceInfo();
            provider.packageName = "com.aldazo.social";
            provider.name = "com.aldazo.social.stubs.GoogleSignInStandInService";
            provider.metaData = new Bundle();
            provider.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn.class.getName());
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(provider);
        }
        MainActivity activity = Pages.launch(new Intent(Intent.ACTION_MAIN)).get();
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService("credential");
        return activity;
    }

    private static void signIn(MainActivity activity, String nonce) throws Exception {
        Pages.bridge(activity, "requestGoogleSignIn", nonce);
        // Idling runs the callbacks that the sign-in posts to the main looper, so the evaluated
        // script can be read right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String token(String nonce) {
        return Pages.event("orion-native-google-token", GoogleSignInStandIn.idToken(CLIENT, nonce));
    }

    /**
     * Builds the failure script, for example error("invalid-nonce") gives an
     * orion-native-google-error event with that code as its detail.
     */
    private static String error(String code) {
        return Pages.event("orion-native-google-error", code);
    }
}
