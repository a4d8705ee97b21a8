/*
 * Tests the push path from OrionSocialFirebaseService to MainActivity. The service keeps the FCM
 * token for the page and posts a notification for a message addressed to the active user when the
 * system allows it. The notification's content intent opens the matching page in a running or a
 * newly launched activity. The active user is shared state in the orion_social_native preferences,
 * set through the registerPushUser bridge call or directly by activeUser. Each test starts with
 * POST_NOTIFICATIONS granted and a newly set-up service.
 */
package com.aldazo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private static final String USER = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String POST_PATH = "/orion/publicacao/recado/7c9e6679-7425-40de-944b-e07fc1f90ae7";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's own notification manager, so size and getAllNotifications show what
     * the service posted.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private OrionSocialFirebaseService service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setupService creates the service through its lifecycle, so its creation has run before
        // any callback is called.
        service = Robolectric.setupService(OrionSocialFirebaseService.class);
    }

    @Test
    public void messageForSignedInUserShowsNotificationThatOpensItsPage() throws Exception {
        // A token received before any user is registered is handed to the page as
        // orion-native-push-token once registerPushUser runs.
        service.onNewToken("push-token-1");
        ActivityController<MainActivity> page = Pages.launch(new Intent(Intent.ACTION_MAIN));
        Pages.bridge(page.get(), "registerPushUser", USER);
        assertEquals(Pages.event("orion-native-push-token", "push-token-1"),
                Pages.web(page.get()).getLastEvaluatedJavascript());

        // A comment from Ana shows the actor in the title and a fixed phrase for the kind as the
        // text.
        service.onMessageReceived(message(USER, "comment", POST_PATH, "Ana"));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("ORION Discovery · Ana", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("comentou sua publicação", shown.extras.getString(Notification.EXTRA_TEXT));

        // The same content intent opens the post URL when it is delivered to the running activity.
        page.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals("https://social-app.example" + POST_PATH, Pages.web(page.get()).getLastLoadedUrl());
        // The same intent also opens the post URL when it starts a new activity.
        Intent atLaunch = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("https://social-app.example" + POST_PATH,
                Pages.web(Pages.launch(atLaunch).get()).getLastLoadedUrl());
    }

    @Test
    public void droppedMessagesPostNothing() {
        activeUser(USER);
        // Each copy breaks one field: an unexpected source, or a notificationId that is not a
        // UUID.
        Map<String, String> wrongSource = message(USER, "like", POST_PATH, "Ana").getData();
        wrongSource.put("source", "other");
        Map<String, String> badId = message(USER, "like", POST_PATH, "Ana").getData();
        badId.put("notificationId", "42");
        // Also dropped: a recipient other than the active user, and the unknown kind share.
        for (Map<String, String> data : new Map[] {wrongSource, badId,
                message("7c9e6679-7425-40de-944b-e07fc1f90ae7", "like", POST_PATH, "Ana").getData(),
                message(USER, "share", POST_PATH, "Ana").getData()}) {
            service.onMessageReceived(new RemoteMessage.Builder("orion@fcm").setData(data).build());
        }
        assertEquals(0, notifications.size());

        // Nothing is posted while the app's notifications are turned off or POST_NOTIFICATIONS is
        // denied; each setting is restored right after.
        notifications.setNotificationsEnabled(false);
        service.onMessageReceived(message(USER, "like", POST_PATH, "Ana"));
        notifications.setNotificationsEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message(USER, "like", POST_PATH, "Ana"));
        assertEquals(0, notifications.size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This like posts one notification and creates the orion_discovery_activity_v1 channel
        // that is read next.
        service.onMessageReceived(message(USER, "like", POST_PATH, "Ana"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel("orion_discovery_activity_v1");
        // With the channel lowered to IMPORTANCE_NONE and the earlier notification cleared, the
        // friend request is expected to post nothing.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(channel);
        manager.cancelAll();
        service.onMessageReceived(message(USER, "friend_request", "/orion/amigos", "Ana"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void unknownPathFallsBackToHomeRoute() {
        activeUser(USER);
        // An empty actor is shown as Alguém. A path outside the known routes is replaced by
        // /orion/inicio in the social_destination extra.
        service.onMessageReceived(message(USER, "friend_request", "/orion/config", ""));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("ORION Discovery · Alguém", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/orion/inicio",
                shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("social_destination"));
    }

    @Test
    public void openActivityOutsideTheRoutesLoadsNoSuchPage() {
        // At launch, a social_destination outside the known routes loads the plain /orion home.
        Intent intent = new Intent(OrionSocialFirebaseService.OPEN_ACTIVITY).putExtra("social_destination", "/orion/config");
        assertEquals("https://social-app.example/orion", Pages.web(Pages.launch(intent).get()).getLastLoadedUrl());
        ActivityController<MainActivity> running = Pages.launch(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://social-app.example" + POST_PATH)));
        // A running activity ignores the same intent and keeps the post it opened.
        running.newIntent(intent);
        assertEquals("https://social-app.example" + POST_PATH, Pages.web(running.get()).getLastLoadedUrl());
    }

    @Test
    public void bridgeDoesNothingForUntrustedPage() throws Exception {
        service.onNewToken("push-token-1");
        MainActivity activity = Pages.launch(new Intent(Intent.ACTION_MAIN)).get();
        Pages.webView(activity).loadUrl("https://other.example/orion");
        // From a page on another host, registerPushUser stores no active user and evaluates no
        // script, even though a token is waiting.
        Pages.bridge(activity, "registerPushUser", USER);
        assertFalse(app.getSharedPreferences("orion_social_native", Context.MODE_PRIVATE).contains("active_user_id"));
        assertNull(Pages.web(activity).getLastEvaluatedJavascript());
    }

    private void activeUser(String id) {
        // Sets the user the service treats as signed in without going through the bridge.
        app.getSharedPreferences("orion_social_native", Context.MODE_PRIVATE).edit().putString("active_user_id", id).commit();
    }

    /**
     * Builds a data-only message in the shape the service accepts, given a matching recipient and
     * a known kind. notificationId is a fixed UUID.
     */
    private static RemoteMessage message(String recipient, String kind, String path, String actor) {
        Map<String, String> data = new HashMap<>();
        data.put("source", "orion-discovery");
        data.put("recipientId", recipient);
        data.put("notificationId", "d3b07384-d113-4ec4-9b4a-57e3c5f0b6a1");
        data.put("kind", kind);
        data.put("path", path);
        data.put("actor", actor);
        return new RemoteMessage.Builder("orion@fcm").setData(data).build();
    }
}
