/*
 * Turns Firebase data messages into local social notifications for the user stored as active.
 * onNewToken saves the push token, and onMessageReceived reads active_user_id from the same
 * private preferences. Each message must pass a chain of checks: source, recipient, notification
 * id, kind, system settings, permission and channel importance. Any failed check drops the message
 * silently. A message that passes becomes a notification whose tap opens MainActivity at a checked
 * route.
 */
package com.aldazo.social;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class OrionSocialFirebaseService extends FirebaseMessagingService {
    public static final String OPEN_ACTIVITY = "com.aldazo.social.OPEN_ACTIVITY";
    private static final String CHANNEL = "orion_discovery_activity_v1";
    /**
     * The (?i) flag makes the hex digits case-insensitive. String.matches needs the whole string
     * to fit, so surrounding spaces or braces fail.
     */
    private static final String UUID = "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Accepts only /orion/publicacao/foto/ or /orion/publicacao/recado/ followed by exactly one
     * UUID. The pattern is anchored at both ends, so trailing query text fails.
     */
    private static final String POST_PATH = "^/orion/publicacao/(foto|recado)/[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$";
    // The routes a notification may open. MainActivity checks OPEN_ACTIVITY intents by the same rule.
    static boolean validDestination(String path){ return path!=null&&(path.equals("/orion/amigos")||path.equals("/orion/inicio")||path.matches(POST_PATH)); }
    private SharedPreferences prefs(){ return getSharedPreferences("orion_social_native", MODE_PRIVATE); }
    @Override public void onNewToken(String token){ super.onNewToken(token); prefs().edit().putString("push_token", token).apply(); }
    @Override public void onMessageReceived(RemoteMessage message){
        Map<String,String> data=message.getData();
        if(!"orion-discovery".equals(data.get("source"))) return;
        // active defaults to an empty string, which can never equal a UUID-shaped recipient, so
        // nothing is shown before a user is stored.
        String recipient=data.get("recipientId"); String active=prefs().getString("active_user_id","");
        if(recipient==null||!recipient.matches(UUID)||!recipient.equalsIgnoreCase(active)) return;
        String notification=data.get("notificationId"); if(notification==null||!notification.matches(UUID)) return;
        String kind=data.get("kind"); if(!"like".equals(kind)&&!"comment".equals(kind)&&!"friend_request".equals(kind)) return;
        NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(manager==null||!manager.areNotificationsEnabled()) return;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) return;
        // Re-creating a channel with an existing id keeps any importance the user changed, so the
        // stored channel is read back below.
        NotificationChannel channel=new NotificationChannel(CHANNEL,"Atividade do Discovery",NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Curtidas, comentários e convites de amizade");
        manager.createNotificationChannel(channel);
        NotificationChannel registered=manager.getNotificationChannel(CHANNEL);
        // The user has muted this channel in system settings.
        if(registered.getImportance()==NotificationManager.IMPORTANCE_NONE) return;
        String destination=data.get("path");
        // A missing or unlisted path falls back to the home route rather than dropping the
        // message.
        if(!validDestination(destination)) destination="/orion/inicio";
        String actor=data.get("actor"); if(actor==null||actor.isEmpty()) actor="Alguém";
        if(actor.length()>70) actor=actor.substring(0,70);
        String body=kind.equals("like")?"curtiu sua publicação":kind.equals("comment")?"comentou sua publicação":"enviou um convite de amizade";
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        Intent intent=new Intent(this,MainActivity.class).setAction(OPEN_ACTIVITY).putExtra("social_destination",destination).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The mask clears the sign bit so the id is non-negative. For example, a hashCode of -5
        // becomes 2147483643. The same notificationId reuses this code, replacing the earlier
        // notification and updating its PendingIntent.
        int requestCode=notification.hashCode()&0x7fffffff;
        PendingIntent pending=PendingIntent.getActivity(this,requestCode,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        manager.notify(requestCode,new NotificationCompat.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_orion_social_notification).setContentTitle("ORION Discovery · "+actor).setContentText(body).setContentIntent(pending).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_SOCIAL).setAutoCancel(true).build());
    }
}
