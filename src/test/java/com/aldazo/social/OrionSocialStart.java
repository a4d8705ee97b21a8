package com.aldazo.social;

import android.content.Intent;
import android.net.Uri;

import com.aldazo.social.stubs.UpdateServerStandIn;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as Android does: the Application from the manifest, then
 * MainActivity from the launcher intent, or from an ACTION_VIEW intent for -Dlink=URL. Prints the URL
 * that the WebView loaded. The update servers are the stand-in, serving an empty folder.
 * Run: mvn -q test -Dtest=OrionSocialStart [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class OrionSocialStart {
    @Test
    public void start() throws Exception {
        UpdateServerStandIn.start(Files.createTempDirectory("orion-updates").toFile());
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.aldazo.social")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("ORION carregou: " + Pages.web(activity).getLastLoadedUrl());
    }
}
