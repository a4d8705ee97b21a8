/*
 * Answers a request with the first Sign in with Google option it finds, giving a fixed account and
 * a token from idToken; other requests fail, except clearing, which reports success without
 * changing anything.
 */
package com.aldazo.social.stubs;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google's sign-in service (the Play-services credential provider), which is not
 * rebuilt here. A device declares it to androidx.credentials as a provider service; it answers a
 * Sign in with Google request with a Google ID token whose claims it takes from the request (the
 * server client id as audience, and the nonce). The token is not signed.
 */
public final class GoogleSignInStandIn implements CredentialProvider {
    public GoogleSignInStandIn(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
                // This stub always gives the same fixed id and subject. Google's service instead
                // returns the Google account the user picks on the device.
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId("usuario@example.com")
                        .setIdToken(idToken(google.getServerClientId(), google.getNonce()))
                        .build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException()));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    /** An unsigned JWT for the signed-in account, issued to the audience with the nonce. */
    public static String idToken(String audience, String nonce) {
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", audience).put("sub", "usuario@example.com").put("nonce", nonce);
            return part(header) + "." + part(claims) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
