/*
 * Requests a Google ID token through Credential Manager and hands the result to a Callback as
 * either the token or a short error code. start first checks the client ID suffix and the nonce
 * and reports failures synchronously, before any request. It then builds a sign-in-with-Google
 * option bound to the nonce and calls getCredentialAsync, whose result arrives on the activity's
 * main executor. The response is accepted only as a CustomCredential of the Google ID token type
 * with a non-empty token.
 */
package com.aldazo.social;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

public final class OrionGoogleSignIn {

    /**
     * onError receives fixed codes such as "invalid-nonce" or "google-account-selection-failed",
     * never exception text.
     */
    public interface Callback {
        void onToken(String token);
        void onError(String code);
    }

    /**
     * Static entry point only; no instances.
     */
    private OrionGoogleSignIn() {}

    public static void start(
            Activity activity,
            String nonce,
            Callback callback) {

        // Google Sign-In Web OAuth 2.0 client ID.
        String clientId = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com".trim();
        // Only the suffix is checked, so any value ending in ".apps.googleusercontent.com"
        // proceeds to the request.
        if (!clientId.endsWith(".apps.googleusercontent.com")) {
            callback.onError("google-client-not-configured");
            return;
        }
        // The nonce must be exactly 64 lowercase hex characters; an uppercase letter, a length of
        // 63, or null gives "invalid-nonce".
        if (nonce == null || !nonce.matches("[0-9a-f]{64}")) {
            callback.onError("invalid-nonce");
            return;
        }

        try {
            GetSignInWithGoogleOption option =
                    new GetSignInWithGoogleOption.Builder(clientId)
                            .setNonce(nonce)
                            .build();
            GetCredentialRequest request =
                    new GetCredentialRequest.Builder()
                            .addCredentialOption(option)
                            .build();
            CredentialManager manager =
                    CredentialManager.create(activity);

            // Passing the main executor delivers onResult and onError on the UI thread, the same
            // thread the synchronous error paths run on.
            manager.getCredentialAsync(
                    activity,
                    request,
                    new CancellationSignal(),
                    activity.getMainExecutor(),
                    new CredentialManagerCallback<GetCredentialResponse,
                            GetCredentialException>() {
                        @Override
                        public void onResult(
                                GetCredentialResponse result) {
                            Credential credential =
                                    result.getCredential();
                            // Sign-in-with-Google results arrive as a CustomCredential; any other
                            // credential class is rejected.
                            if (!(credential
                                    instanceof CustomCredential)) {
                                callback.onError(
                                        "invalid-google-credential");
                                return;
                            }

                            CustomCredential custom =
                                    (CustomCredential) credential;
                            if (!GoogleIdTokenCredential
                                    .TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                    .equals(custom.getType())) {
                                callback.onError(
                                        "invalid-google-credential");
                                return;
                            }

                            // createFrom can throw on malformed credential data, which is reported
                            // as "invalid-google-token".
                            try {
                                GoogleIdTokenCredential token =
                                        GoogleIdTokenCredential
                                                .createFrom(
                                                        custom.getData());
                                String idToken = token.getIdToken();
                                if (idToken == null
                                        || idToken.isEmpty()) {
                                    callback.onError(
                                            "empty-google-token");
                                    return;
                                }
                                callback.onToken(idToken);
                            } catch (RuntimeException e) {
                                callback.onError(
                                        "invalid-google-token");
                            }
                        }

                        @Override
                        public void onError(
                                GetCredentialException exception) {
                            // Every GetCredentialException, including the user dismissing the
                            // account picker, maps to one code.
                            callback.onError(
                                    "google-account-selection-failed");
                        }
                    });
        } catch (RuntimeException e) {
            // Failures while building the request or creating the manager are reported here
            // instead of propagating to the caller.
            callback.onError("google-sign-in-unavailable");
        }
    }
}
