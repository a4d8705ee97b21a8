/*
 * Drives the page jobs that MainActivity's WebView clients and bridge handle: link routing,
 * hand-off to the messenger, post sharing, file inputs with camera capture, camera and microphone
 * permissions, and the back button. Tests call the activity's own WebViewClient and
 * WebChromeClient with small hand-built request objects. They then read what the activity started
 * from the ShadowActivity queue, which hands back started intents oldest first. Permission dialogs
 * and activity results are answered by feeding results back through receiveResult.
 */
package com.aldazo.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import com.aldazo.social.stubs.FileChooserResultStandIn;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileChooserResultStandIn.class)
public class PageJobsTest {
    private static final String BASE = "https://social-app.example";
    private static final String ID = "123e4567-e89b-12d3-a456-426614174000";

    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and shadow
     * queue. The updater check is marked as done, so no update dialog is queued.
     */
    private final MainActivity activity = Pages.launch(new Intent(Intent.ACTION_MAIN)).get();
    private final ShadowActivity shadow = shadowOf(activity);

    @Test
    public void navigationStaysOnTrustedHostAndSendsMessengerAndOtherHostsOut() throws Exception {
        // false keeps the load inside the WebView. A main-frame page on BASE and a subframe on
        // another host both stay in place and start nothing.
        assertFalse(navigate(BASE + "/orion/perfil", true));
        assertFalse(navigate("https://other.example/", false));
        assertNull(shadow.getNextStartedActivity());

        // With no messenger installed, a /conversa link goes out as a view intent for the same
        // URL. A /grupo link whose id is not a UUID is sent to BASE/contatos. Another host opens
        // in an outside activity, and true tells the WebView not to load it.
        assertTrue(navigate(BASE + "/conversa/" + ID, true));
        assertEquals(Uri.parse(BASE + "/conversa/" + ID), shadow.getNextStartedActivity().getData());
        assertTrue(navigate(BASE + "/grupo/abc", true));
        assertEquals(Uri.parse(BASE + "/contatos"), shadow.getNextStartedActivity().getData());
        assertTrue(navigate("https://other.example/x", true));
        assertEquals(Uri.parse("https://other.example/x"), shadow.getNextStartedActivity().getData());

        // Registers a launchable messenger activity so the package manager can resolve it; from
        // here on, messenger paths start that component directly.
        ComponentName messenger = new ComponentName("com.aldazo.messenger", "com.aldazo.messenger.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messenger, launcher);
        // Each path is paired with the one extra expected to carry its id. null means no extras at
        // all, as for /contatos and a /grupo id that is not a UUID.
        String[][] cases = {
            {"/conversa/" + ID, "chat_id"}, {"/grupo/" + ID, "group_id"}, {"/orbita/" + ID, "orbita_id"},
            {"/orbita", "orbita_home"}, {"/contatos", null}, {"/grupo/abc", null},
        };
        for (String[] c : cases) {
            assertTrue(navigate(BASE + c[0], true));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(c[0], messenger, started.getComponent());
            // A missing bundle counts as zero extras, so a null case expects none and every other
            // case exactly one.
            assertEquals(c[0], c[1] == null ? 0 : 1, started.getExtras() == null ? 0 : started.getExtras().size());
            // Only the presence of orbita_home is checked, not its value.
            if (c[1] != null && !c[1].equals("orbita_home")) {
                assertEquals(ID, started.getStringExtra(c[1]));
            }
        }
        // The openMessenger bridge call routes the same way as navigation.
        Pages.bridge(activity, "openMessenger", "/conversa/" + ID);
        assertEquals(ID, shadow.getNextStartedActivity().getStringExtra("chat_id"));
        Pages.webView(activity).loadUrl("https://other.example/");
        // Once the page is on another host, the same call starts nothing.
        Pages.bridge(activity, "openMessenger", "/conversa/" + ID);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void sharePostStartsChooserForPostLinksOnTrustedPage() throws Exception {
        String post = "/orion/publicacao/foto/" + ID;
        Pages.bridge(activity, "sharePost", post);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with a newline and the absolute post URL, built from BASE and the
        // path given by the page.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + BASE + post));

        // A path that is not a post starts nothing, and neither does a post from a page on another
        // host. One null check covers both calls, because either start would still sit in the
        // queue.
        Pages.bridge(activity, "sharePost", "/orion/perfil");
        Pages.webView(activity).loadUrl("https://other.example/");
        Pages.bridge(activity, "sharePost", post);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void fileInputDeliversPickedFilesAndCameraCaptures() {
        WebChromeClient chrome = Pages.web(activity).getWebChromeClient();
        Answer older = new Answer();
        Answer picker = new Answer();
        chrome.onShowFileChooser(Pages.webView(activity), older, new Params(false, "*/*"));
        // A second chooser opened while one is pending answers the older callback with null, so
        // that callback is not left waiting. The newer callback keeps the picker.
        chrome.onShowFileChooser(Pages.webView(activity), picker, new Params(false, "*/*"));
        assertTrue(older.answered && older.value == null);
        // This is the first queued picker intent. Its result is expected to reach picker, the
        // callback now pending.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri picked = Uri.parse("content://documents/1");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, picker.value);

        Answer cancelled = new Answer();
        chrome.onShowFileChooser(Pages.webView(activity), cancelled, new Params(false, "*/*"));
        // A cancelled result answers the pending callback with null rather than leaving it
        // unanswered.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered && cancelled.value == null);

        shadow.getNextStartedActivityForResult(); // the one picker still queued from the choosers above
        Answer refused = new Answer();
        // Capture enabled for images makes the activity ask for CAMERA first. A denial answers the
        // callback with null and starts no camera; otherwise the next answerPermissions would pop
        // a capture intent and fail.
        chrome.onShowFileChooser(Pages.webView(activity), refused, new Params(true, "image/*"));
        answerPermissions(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertTrue(refused.answered && refused.value == null);

        Answer photo = new Answer();
        chrome.onShowFileChooser(Pages.webView(activity), photo, new Params(true, "image/jpeg"));
        answerPermissions(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // With the permission granted, the capture intent follows. A successful capture returns
        // one content URI from the app's file provider under pictures, and the image file stays in
        // the Pictures folder.
        capture(photo, Activity.RESULT_OK);
        assertTrue(photo.value[0].toString().startsWith("content://com.aldazo.social.fileprovider/pictures/orion-social-capture-"));
        assertEquals(1, pictures().length);

        // With CAMERA already held, the capture intent is started with no permission dialog before
        // it. A cancelled capture answers null and leaves no new file, so the count stays at one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Answer dropped = new Answer();
        chrome.onShowFileChooser(Pages.webView(activity), dropped, new Params(true, "image/jpeg"));
        capture(dropped, Activity.RESULT_CANCELED);
        assertNull(dropped.value);
        assertEquals(1, pictures().length);
    }

    @Test
    public void cameraAndMicrophoneFollowAndroidPermissions() {
        WebChromeClient chrome = Pages.web(activity).getWebChromeClient();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Media video = new Media(BASE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A video-only request from BASE is granted at once while CAMERA is held, with no dialog.
        chrome.onPermissionRequest(video);
        assertEquals("granted", video.answer);

        Media audio = new Media(BASE, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Adding audio needs RECORD_AUDIO, which is not held, so the answer waits for the
        // permission result.
        chrome.onPermissionRequest(audio);
        answerPermissions(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", audio.answer);
        Media refused = new Media(BASE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(refused);
        answerPermissions(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals("denied", refused.answer);

        Media otherOrigin = new Media("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Media otherResource = new Media(BASE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        // Requests from another origin, or for a resource other than camera or microphone, are
        // denied straight away.
        chrome.onPermissionRequest(otherOrigin);
        chrome.onPermissionRequest(otherResource);
        assertEquals("denied", otherOrigin.answer);
        assertEquals("denied", otherResource.answer);

        Media forgotten = new Media(BASE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(forgotten);
        // After WebView cancels a request, the later permission result must not answer it, so
        // answer stays null.
        chrome.onPermissionRequestCanceled(forgotten);
        answerPermissions(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertNull(forgotten.answer);
    }

    @Test
    public void backGoesBackInPageHistoryElseLeaves() {
        // With history, back calls goBack once and keeps the activity open. Without history, back
        // finishes the activity.
        Pages.web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, Pages.web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        Pages.web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void capture(Answer answer, int resultCode) {
        // Pops the next for-result intent, which must be the camera capture, and returns
        // resultCode to it. The callback must be answered either way.
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadow.receiveResult(capture, resultCode, null);
        assertTrue(answer.answered);
    }

    /** Answers the activity's pending permission request as Android's dialog does. */
    private void answerPermissions(String permission, int result) {
        // Robolectric turns requestPermissions into a for-result intent carrying these extras.
        // Sending back the names with their result codes plays the user's choice.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {permission},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    private String[] pictures() {
        // Counts the files captures have left in the app's external Pictures folder.
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
    }

    /**
     * Builds a minimal GET request with a user gesture and no redirect, and asks the activity's
     * WebViewClient about it. true means the WebView must not load the URL itself.
     */
    private boolean navigate(String url, boolean mainFrame) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return Pages.web(activity).getWebViewClient().shouldOverrideUrlLoading(Pages.webView(activity), request);
    }

    /**
     * Records whether the activity answered a file chooser and with what. answered true with a
     * null value is an empty answer.
     */
    private static final class Answer implements ValueCallback<Uri[]> {
        boolean answered;
        Uri[] value;

        @Override public void onReceiveValue(Uri[] uris) {
            answered = true;
            value = uris;
        }
    }

    /**
     * File-chooser parameters for opening a single file with one accept type. createIntent returns
     * ACTION_GET_CONTENT for that type.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        private final boolean capture;
        private final String type;

        Params(boolean capture, String type) {
            this.capture = capture;
            this.type = type;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {type}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
    }

    /**
     * Permission request whose grant and deny only record the outcome. answer stays null until the
     * activity replies.
     */
    private static final class Media extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        String answer;

        Media(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }
}
