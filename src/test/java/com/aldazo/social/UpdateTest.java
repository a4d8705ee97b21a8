/*
 * Runs the in-app updater against UpdateServerStandIn, which serves files laid out as host/path
 * under the temporary folder. A test publishes a manifest per host, serves any APK bytes and
 * starts MainActivity with resume. It then reads the offer dialog once settle has waited for the
 * updater threads and dialog callbacks. The cases cover manifest validation, the choice between
 * the primary and mirror hosts, the snooze after the negative button, and refusal of a downloaded
 * APK that lacks the expected signer.
 */
package com.aldazo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.aldazo.social.stubs.UpdateServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String PRIMARY = "updates.example";
    private static final String MIRROR = "updates-mirror.example";
    /**
     * Every manifest built by release carries this signerSha256; replacing its letters makes one
     * of the invalid cases.
     */
    private static final String CERT = "a051b48a0652941e8e556b1640ebc7478c62d8361950582cc6681145bfb575af";

    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final byte[] apk = new byte[4096];

    @Before
    public void setUp() throws Exception {
        // The SHA-256 of this byte pattern goes into apkSha256, so the downloaded file matches its
        // hash while not being a signed APK.
        Arrays.fill(apk, (byte) 7);
        server = UpdateServerStandIn.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndRefusedWithoutTheOfficialSigner() throws Exception {
        publish(PRIMARY, release(2, "1.0.2", apk));
        serve(PRIMARY + "/downloads/orion-social-v2.apk", apk);
        MainActivity activity = resume(true);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nova atualização do ORION Discovery", shadowOf(offer).getTitle());
        assertEquals("Versão 1.0.2 disponível. Baixar o APK assinado e abrir a confirmação do Android?",
                shadowOf(offer).getMessage());

        // Accepting starts the download and its checks; settle waits for them to finish.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The refusal dialog follows, and the updates cache folder is left empty, so a refused
        // download is not kept.
        assertEquals("Atualização não instalada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
    }

    @Test
    public void invalidManifestsOfferNothing() throws Exception {
        // Each case breaks one rule: another applicationId, another signer digest, a two-part
        // versionName, a short apkSha256, a download URL on another host, notes of 8192
        // characters, or versionCode 1.
        JSONObject[] invalid = {
            release(2, "1.0.2", apk).put("applicationId", "com.aldazo.other"),
            release(2, "1.0.2", apk).put("signerSha256", CERT.replace('a', 'b')),
            release(2, "1.0", apk),
            release(2, "1.0.2", apk).put("apkSha256", "abc"),
            release(2, "1.0.2", apk).put("downloadUrl", "https://other.example/downloads/orion-social-v2.apk"),
            release(2, "1.0.2", apk).put("notes", "x".repeat(8192)),
            release(1, "1.0.0", apk),
        };
        for (JSONObject manifest : invalid) {
            publish(PRIMARY, manifest);
            // Each case runs as a due check with the dialog shadow reset, so a dialog left from an
            // earlier case cannot hide a failure.
            resume(true);
            assertNull(manifest.toString(), ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void higherVersionCodeWinsAndTieGoesToPrimary() throws Exception {
        // The mirror's higher versionCode 3 wins over the primary's 2.
        publish(PRIMARY, release(2, "1.0.2", apk));
        publish(MIRROR, release(3, "1.0.3", apk));
        resume(true);
        assertEquals("Versão 1.0.3", offered());
        // When both hosts say versionCode 2, the primary's 1.0.2 is offered, not the mirror's
        // 9.9.9.
        publish(MIRROR, release(2, "9.9.9", apk));
        resume(true);
        assertEquals("Versão 1.0.2", offered());
    }

    @Test
    public void laterHidesThatVersionForHoursAndChecksWaitFifteenMinutes() throws Exception {
        publish(PRIMARY, release(2, "1.0.2", apk));
        resume(true);
        // The negative button on the offer for versionCode 2 hides that version, so the next due
        // check shows no dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        resume(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A newer versionCode 3 is still offered. resume(false) keeps the time of the check just
        // made, so no check runs and no dialog appears.
        publish(PRIMARY, release(3, "1.0.3", apk));
        resume(true);
        assertEquals("Versão 1.0.3", offered());
        resume(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Starts MainActivity; a new check is due when the last one is forgotten. Waits for the updater. */
    private static MainActivity resume(boolean checkDue) throws Exception {
        // Removing the stored time makes a check due. Without the removal, the time written by the
        // previous check stays in place.
        if (checkDue) {
            RuntimeEnvironment.getApplication().getSharedPreferences("orion_social_native", Context.MODE_PRIVATE)
                    .edit().remove("updater_v2_last_check").commit();
        }
        // Clearing the latest dialog makes a null afterwards mean this start offered nothing.
        ShadowAlertDialog.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle();
        return activity;
    }

    /** Dialog clicks and the updater's threads post their answers to the main looper. */
    private static void settle() throws InterruptedException {
        // The first idle runs queued posts, including any that start update threads.
        shadowOf(Looper.getMainLooper()).idle();
        // Each thread named orion-update is joined for up to 20 seconds. A last idle then runs the
        // answers those threads posted back.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("orion-update")) {
                thread.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String offered() {
        // Keeps the text before " disponível". For example, "Versão 1.0.3 disponível. Baixar…"
        // gives "Versão 1.0.3".
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split(" disponível")[0];
    }

    /**
     * Builds a manifest for the given versionCode. apkSha256 is the lowercase hex SHA-256 of
     * bytes, and downloadUrl always points at the primary host.
     */
    private static JSONObject release(long code, String name, byte[] bytes) throws Exception {
        return new JSONObject()
                .put("applicationId", "com.aldazo.social")
                .put("signerSha256", CERT)
                .put("versionCode", code)
                .put("versionName", name)
                .put("apkSha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("downloadUrl", "https://updates.example/downloads/orion-social-v" + code + ".apk");
    }

    private void publish(String host, JSONObject manifest) throws Exception {
        // The manifest is served at host/android-social-update.json.
        serve(host + "/android-social-update.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Puts a file where the update server stand-in serves it. */
    private void serve(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Creates the host folder and any subfolders in the path before the file is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
