/*
 * Sets up the default Firebase app from four fixed option strings when the application is created.
 * initFirebase is static, so it can also be called directly with any Context.
 */
package com.aldazo.social;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public final class OrionSocialApplication extends Application {
    @Override public void onCreate() { super.onCreate(); initFirebase(this); }
    public static void initFirebase(Context c) {
        String appId = "YOUR_FIREBASE_APP_ID";
        String key = "YOUR_FIREBASE_API_KEY";
        String project = "YOUR_FIREBASE_PROJECT_ID";
        String sender = "YOUR_FIREBASE_SENDER_ID";
        // Returns without doing anything if any option is empty or a Firebase app already exists.
        // Repeated calls therefore never initialize twice.
        if (appId.isEmpty() || key.isEmpty() || project.isEmpty() || sender.isEmpty() || !FirebaseApp.getApps(c).isEmpty()) return;
        FirebaseApp.initializeApp(c, new FirebaseOptions.Builder().setApplicationId(appId).setApiKey(key).setProjectId(project).setGcmSenderId(sender).build());
    }
}
