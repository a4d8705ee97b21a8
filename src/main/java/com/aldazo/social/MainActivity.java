/*
 * Hosts the social site in a full-screen WebView and connects it to Android for links, uploads,
 * camera and microphone access, and a JavaScript bridge. onCreate builds and configures the
 * WebView, then loads a post or notification URL validated from the launching intent, or HOME if
 * there is none; onNewIntent runs the same validation for later intents. Main-frame navigations
 * stay in the WebView only for HOST over HTTPS on the default port, messenger paths go to the
 * companion app, and other URLs go to an external app. File-chooser and media-permission requests
 * are held in the pending fields until onRequestPermissionsResult or onActivityResult answers
 * them, and onDestroy answers any that remain. Bridge calls act only while the current page passes
 * the host check, and their replies reach the page as DOM events through emitEvent.
 */
package com.aldazo.social;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Every validated path is appended to this origin, so it must name the same host as HOST or
     * the loads it builds would fail the host check.
     */
    private static final String BASE =
            "https://social-app.example";

    /**
     * Loaded when the launching intent carries no valid post or notification destination.
     */
    private static final String HOME = BASE + "/orion";
    private static final String HOST =
            "social-app.example";
    private static final String MESSENGER_PACKAGE = "com.aldazo.messenger";
    /**
     * Anchored at both ends, so it accepts only "/orion/publicacao/foto/" or
     * "/orion/publicacao/recado/" followed by a hyphenated 8-4-4-4-12 hex id;
     * "/orion/publicacao/foto/0a1b2c3d-0000-1111-2222-333344445555" matches, and the same path
     * with a trailing "/" does not.
     */
    private static final String POST_PATH =
            "^/orion/publicacao/(foto|recado)/"
            + "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$";
    /**
     * FILE_REQUEST serves both the document picker and the camera capture; onActivityResult tells
     * them apart by whether pendingCameraUri is set.
     */
    private static final int FILE_REQUEST = 701;
    private static final int MEDIA_REQUEST = 702;
    private static final int CAMERA_FILE_PERMISSION_REQUEST = 703;

    private WebView webView;
    /**
     * Set while a Credential Manager sign-in is running, so a second bridge call is ignored until
     * onToken or onError clears it.
     */
    private boolean googleLoginInProgress;
    /**
     * At most one file-input callback is held; a newer chooser answers the older one with null
     * before replacing it.
     */
    private ValueCallback<Uri[]> pendingFiles;
    /**
     * The WebView media request waiting on an Android permission dialog, answered in
     * onRequestPermissionsResult or denied in onDestroy.
     */
    private PermissionRequest pendingMedia;
    /**
     * Set only while a camera capture is in progress; the FileProvider URI and its backing temp
     * file are cleared together once the chooser finishes.
     */
    private Uri pendingCameraUri;
    private File pendingCameraFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.setBackgroundColor(0xFFF5F6FF);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);

        // Configured before the first loadUrl so the client, chrome client and bridge are already
        // attached when the first page starts.
        configureWebView();

        String notificationUrl = verifiedSocialPostFrom(getIntent());
        webView.loadUrl(notificationUrl == null ? HOME : notificationUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls in step with the newest
        // delivery.
        setIntent(intent);

        String notificationUrl = verifiedSocialPostFrom(intent);
        // Invalid or unrelated intents leave the current page in place rather than falling back to
        // HOME.
        if (notificationUrl != null && webView != null) {
            webView.loadUrl(notificationUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        OrionSocialUpdateChecker.check(this);
    }

    private static boolean trusted(Uri value) {
        return value != null
                && "https".equalsIgnoreCase(value.getScheme())
                && HOST.equalsIgnoreCase(value.getHost())
                && value.getPort() == -1;
    }

    /**
     * Returns a URL to load only for an ACTION_VIEW intent whose data is a post link on HOST, or
     * for a notification's OPEN_ACTIVITY intent whose destination is one of its routes.
     * Returns null for anything else, so the caller can fall back to HOME or ignore the intent.
     */
    private static String verifiedSocialPostFrom(Intent intent) {
        if (intent != null && OrionSocialFirebaseService.OPEN_ACTIVITY.equals(intent.getAction())) {
            // The activity is exported, so the destination is checked again by the service's rule.
            String destination = intent.getStringExtra("social_destination");
            return OrionSocialFirebaseService.validDestination(destination) ? BASE + destination : null;
        }
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return null;
        }

        Uri value = intent.getData();
        // Fragments are refused, so only the path and query below can affect what gets loaded.
        if (!trusted(value) || value.getFragment() != null) {
            return null;
        }

        String authority = value.getEncodedAuthority();
        // getHost drops any user-info part, so an authority such as "x@social-app.example" would
        // still match HOST; the "@" test on the raw authority excludes it.
        if (authority == null || authority.contains("@")) {
            return null;
        }

        String path = value.getPath();
        if (!validPostPath(path)) {
            return null;
        }

        String query = value.getEncodedQuery();
        // Only the exact encoded query "comentarios=1" passes; "comentarios=1&x=2" or a reordered
        // query returns null.
        if (query != null && !"comentarios=1".equals(query)) {
            return null;
        }

        return BASE + path + (query == null ? "" : "?" + query);
    }

    private static boolean validPostPath(String path) {
        return path != null && path.matches(POST_PATH);
    }

    /**
     * Reads the WebView's current URL when called, so bridge calls are judged against the page
     * shown when the posted task runs, not when the script made the call.
     */
    private boolean trustedPage() {
        String current = webView == null ? null : webView.getUrl();
        return current != null && trusted(Uri.parse(current));
    }

    private void configureWebView() {
        WebSettings s = webView.getSettings();
        // The site and the OrionSocial bridge need JavaScript; file access is off, insecure
        // subresources on HTTPS pages are blocked, and popups cannot open new windows.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(true);

        CookieManager.getInstance().setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request) {
                // Sub-frame navigations get no host check here and load inside the WebView.
                if (!request.isForMainFrame()) {
                    return false;
                }

                Uri uri = request.getUrl();
                if (trusted(uri)) {
                    String path = uri.getPath();
                    // "/orbita" must match exactly or be followed by "/", so a path such as
                    // "/orbitas" stays in the WebView.
                    if (path != null
                            && (path.equals("/contatos")
                            || path.startsWith("/conversa/")
                            || path.startsWith("/grupo/")
                            || path.equals("/orbita")
                            || path.startsWith("/orbita/"))) {
                        openMessenger(path);
                        return true;
                    }
                    // Any other path on HOST continues to load inside the WebView.
                    return false;
                }

                // Returning true cancels the in-WebView load after handing the URI to another app,
                // whatever its scheme.
                openBrowser(uri);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // Answering the earlier callback with null keeps a previous file input from
                // waiting forever when the page opens a new chooser.
                if (pendingFiles != null) {
                    pendingFiles.onReceiveValue(null);
                }
                if (pendingCameraFile != null) {
                    pendingCameraFile.delete();
                    pendingCameraFile = null;
                }
                pendingFiles = callback;

                // The camera path is taken only when the input asks for capture, allows a single
                // file, and accepts images, either "image/..." types or the bare "image".
                boolean wantsCamera = params.isCaptureEnabled()
                        && params.getMode() == FileChooserParams.MODE_OPEN;
                boolean wantsImages = false;
                for (String type : params.getAcceptTypes()) {
                    if (type != null && (type.startsWith("image/")
                            || "image".equals(type))) {
                        wantsImages = true;
                        break;
                    }
                }

                if (wantsCamera && wantsImages) {
                    // When permission is missing, the method returns true with pendingFiles still
                    // set, and onRequestPermissionsResult continues with
                    // CAMERA_FILE_PERMISSION_REQUEST.
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                CAMERA_FILE_PERMISSION_REQUEST);
                        return true;
                    }
                    launchCameraForFileInput();
                    return true;
                }

                // Other inputs use the platform chooser built from the page's params; if it cannot
                // start, failFileChooser answers null and shows a toast.
                try {
                    Intent intent = params.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, FILE_REQUEST);
                } catch (Exception e) {
                    failFileChooser("Não foi possível abrir o arquivo.");
                }
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Runs on the UI thread so pendingMedia and the permission calls are touched only
                // from that thread.
                runOnUiThread(() -> {
                    Uri origin = request.getOrigin();
                    // Requests from any origin that fails the host check are denied outright.
                    if (!trusted(origin)) {
                        request.deny();
                        return;
                    }

                    // Collects only the Android permissions still missing; resources whose
                    // permission is already held add nothing.
                    List<String> permissions = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE
                                .equals(resource)) {
                            if (checkSelfPermission(
                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.CAMERA);
                            }
                        } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE
                                .equals(resource)) {
                            if (checkSelfPermission(
                                    Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(
                                        Manifest.permission.RECORD_AUDIO);
                            }
                        } else {
                            // Any resource other than camera or microphone
                            // denies the whole request.
                            request.deny();
                            return;
                        }
                    }

                    // Every requested resource is already covered by a held permission, so the
                    // request is granted at once without a dialog.
                    if (permissions.isEmpty()) {
                        request.grant(request.getResources());
                        return;
                    }

                    // Only one media request can wait at a time; a different earlier one is denied
                    // before being replaced.
                    if (pendingMedia != null && pendingMedia != request) {
                        pendingMedia.deny();
                    }
                    pendingMedia = request;
                    requestPermissions(
                            permissions.toArray(new String[0]),
                            MEDIA_REQUEST);
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Clearing the canceled request keeps a later dialog result from granting or
                    // denying it.
                    if (pendingMedia == request) {
                        pendingMedia = null;
                    }
                });
            }
        });

        // The name "OrionSocial" must match the removeJavascriptInterface call in onDestroy.
        webView.addJavascriptInterface(new SocialBridge(), "OrionSocial");
    }

    /**
     * Clears all pending chooser state, and deletes any temp capture file, before calling back, so
     * a new chooser opened from the callback starts from empty state.
     */
    private void failFileChooser(String message) {
        ValueCallback<Uri[]> callback = pendingFiles;
        pendingFiles = null;
        pendingCameraUri = null;
        if (pendingCameraFile != null) {
            pendingCameraFile.delete();
            pendingCameraFile = null;
        }
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void launchCameraForFileInput() {
        // A late permission result can arrive after the chooser has already been answered; with no
        // callback to fill there is nothing to capture for.
        if (pendingFiles == null) {
            return;
        }
        try {
            // The app-specific pictures directory can be null, for example when external storage
            // is unavailable; that case ends in failFileChooser.
            File directory = getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES);
            if (directory == null) {
                throw new IOException("No private pictures directory");
            }
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Could not prepare pictures directory");
            }

            pendingCameraFile = File.createTempFile(
                    "orion-social-capture-", ".jpg", directory);
            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared for this package, or getUriForFile throws and the chooser fails.
            pendingCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    pendingCameraFile);

            Intent capture =
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            // Putting the output URI in ClipData along with the grant flags lets the camera app
            // receive read and write access to the FileProvider URI.
            capture.setClipData(ClipData.newRawUri(
                    "ORION Social camera", pendingCameraUri));
            capture.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, FILE_REQUEST);
        } catch (Exception e) {
            Log.w("OrionSocialMedia", "Camera intent failed", e);
            failFileChooser("Não foi possível abrir a câmera.");
        }
    }

    private void openBrowser(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Não foi possível abrir o link.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whole-string, case-insensitive match for a hyphenated 8-4-4-4-12 hex id.
     */
    private static boolean uuid(String value) {
        return value != null && value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-"
                        + "[0-9a-f]{12}");
    }

    /**
     * Turns a messenger path into launch extras, falling back to "/contatos" when an id is not a
     * valid UUID; "/conversa/abc" adds no extra and keeps webPath at "/contatos".
     */
    private void openMessenger(String path) {
        String webPath = "/contatos";
        String directConversation = null;
        String group = null;
        String orbitaConversation = null;
        boolean orbitaHome = false;

        if (path != null && path.startsWith("/conversa/")) {
            directConversation = path.substring("/conversa/".length());
            if (uuid(directConversation)) {
                webPath = "/conversa/" + directConversation;
            } else {
                directConversation = null;
            }
        } else if (path != null && path.startsWith("/grupo/")) {
            group = path.substring("/grupo/".length());
            if (uuid(group)) {
                webPath = "/grupo/" + group;
            } else {
                group = null;
            }
        } else if ("/orbita".equals(path)) {
            orbitaHome = true;
            webPath = "/orbita";
        } else if (path != null && path.startsWith("/orbita/")) {
            orbitaConversation = path.substring("/orbita/".length());
            if (uuid(orbitaConversation)) {
                webPath = "/orbita/" + orbitaConversation;
            } else {
                orbitaConversation = null;
            }
        }

        try {
            Intent messenger = getPackageManager()
                    .getLaunchIntentForPackage(MESSENGER_PACKAGE);
            // A null launch intent means the package is not installed or not launchable; that case
            // and any start failure fall through to the web page.
            if (messenger != null) {
                if (directConversation != null) {
                    messenger.putExtra("chat_id", directConversation);
                }
                if (group != null) {
                    messenger.putExtra("group_id", group);
                }
                if (orbitaConversation != null) {
                    messenger.putExtra("orbita_id", orbitaConversation);
                }
                if (orbitaHome) {
                    messenger.putExtra("orbita_home", true);
                }
                startActivity(messenger);
                return;
            }
        } catch (Exception ignored) {
        }

        // The browser fallback reuses only the sanitized webPath, never the raw input path.
        openBrowser(Uri.parse(BASE + webPath));
    }

    /**
     * JSONObject.quote turns both strings into escaped JavaScript string literals, so a name "a"
     * with a detail containing quotes still produces one well-formed dispatchEvent call.
     */
    private void emitEvent(
            final String name,
            final String detail) {
        runOnUiThread(() -> {
            // Checked again on the UI thread, so an event is dropped if the page has left HOST by
            // the time the task runs.
            if (!trustedPage()) {
                return;
            }
            String script = "window.dispatchEvent(new CustomEvent("
                    + JSONObject.quote(name)
                    + ", {detail:"
                    + JSONObject.quote(detail)
                    + "}));";
            webView.evaluateJavascript(script, null);
        });
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(
                requestCode, permissions, results);

        if (requestCode == CAMERA_FILE_PERMISSION_REQUEST) {
            // Only CAMERA was requested, so results[0] decides; an empty array from an interrupted
            // dialog counts as denied.
            if (results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraForFileInput();
            } else {
                failFileChooser(
                        "Permita o uso da câmera nas configurações do Android.");
            }
            return;
        }

        if (requestCode != MEDIA_REQUEST || pendingMedia == null) {
            return;
        }

        PermissionRequest request = pendingMedia;
        pendingMedia = null;

        // Granting needs at least one result and every result granted; an empty array from an
        // interrupted dialog denies.
        boolean granted = results.length == permissions.length
                && results.length > 0;
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        if (granted) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for FILE_REQUEST with no pending callback are ignored.
        if (requestCode == FILE_REQUEST && pendingFiles != null) {
            ValueCallback<Uri[]> callback = pendingFiles;
            pendingFiles = null;

            Uri[] result = null;
            // Any non-OK result code, including a cancel, hands null to the page.
            if (resultCode == RESULT_OK) {
                // Prefer the camera file created by ORION over the URI
                // returned by the platform camera.
                if (pendingCameraUri != null) {
                    result = new Uri[]{pendingCameraUri};
                } else {
                    result = WebChromeClient.FileChooserParams.parseResult(
                            resultCode, data);
                }
            }

            // On cancel the empty temp file is deleted; on success it is kept, because its URI is
            // the value handed to the page.
            if (resultCode != RESULT_OK && pendingCameraFile != null) {
                pendingCameraFile.delete();
            }
            pendingCameraUri = null;
            pendingCameraFile = null;
            callback.onReceiveValue(result);
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigates the WebView history first and closes the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Pending file and media requests are answered before the WebView is destroyed so the page
        // is not left waiting.
        if (pendingFiles != null) {
            pendingFiles.onReceiveValue(null);
        }
        if (pendingMedia != null) {
            pendingMedia.deny();
        }
        if (webView != null) {
            webView.removeJavascriptInterface("OrionSocial");
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Methods annotated with JavascriptInterface run on a WebView background thread, so each posts
     * its work to the UI thread before reading the WebView or activity fields.
     */
    private final class SocialBridge {
        @JavascriptInterface
        public void openMessenger(String path) {
            runOnUiThread(() -> {
                if (trustedPage()) {
                    MainActivity.this.openMessenger(path);
                }
            });
        }

        @JavascriptInterface
        public void sharePost(String path) {
            runOnUiThread(() -> {
                // The path must pass the same POST_PATH rule as deep links, so only post links on
                // BASE can be shared.
                if (!trustedPage() || !validPostPath(path)) {
                    return;
                }
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, "ORION Rede Social");
                    share.putExtra(
                            Intent.EXTRA_TEXT,
                            "Veja esta publicação no ORION Rede Social:\n"
                                    + BASE + path);
                    startActivity(Intent.createChooser(
                            share,
                            "Compartilhar publicação"));
                } catch (Exception e) {
                    Toast.makeText(
                            MainActivity.this,
                            "Não foi possível abrir o compartilhamento.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void registerPushUser(String userId) {
            runOnUiThread(() -> {
                // Push messages pass only for this signed-in user, and the page gets the device's
                // push token so the site can address it.
                if (!trustedPage()) {
                    return;
                }
                SharedPreferences prefs =
                        getSharedPreferences("orion_social_native", MODE_PRIVATE);
                // The id is stored exactly as the page passed it.
                prefs.edit().putString("active_user_id", userId).apply();
                // Sends the stored push token, or an empty string if none is stored yet, as the
                // event detail.
                emitEvent("orion-native-push-token", prefs.getString("push_token", ""));
            });
        }

        @JavascriptInterface
        public void requestGoogleSignIn(String nonce) {
            runOnUiThread(() -> {
                // A call while a sign-in is running is ignored rather than queued.
                if (!trustedPage() || googleLoginInProgress) {
                    return;
                }
                googleLoginInProgress = true;
                OrionGoogleSignIn.start(
                        MainActivity.this,
                        nonce,
                        new OrionGoogleSignIn.Callback() {
                            @Override
                            public void onToken(String token) {
                                // Both callbacks clear the flag before emitting, so the page can
                                // retry from the event handler.
                                googleLoginInProgress = false;
                                emitEvent("orion-native-google-token", token);
                            }

                            @Override
                            public void onError(String code) {
                                googleLoginInProgress = false;
                                emitEvent("orion-native-google-error", code);
                            }
                        });
            });
        }
    }
}
