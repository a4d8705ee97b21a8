/*
 * Checks two HTTPS manifests for a newer build of the app's own package, offers it in a dialog,
 * downloads the APK into the cache directory and opens the Android package installer only after
 * the file's size, SHA-256 digest, package name, version code and single signing certificate all
 * match. check is the entry point and needs a live Activity; it runs readRelease on a background
 * thread, and a positive answer leads to download, then startInstallation, then verifyAndInstall.
 * Static fields keep at most one check and one download running at a time. They also hold a
 * finished APK while the user grants the install-unknown-apps permission, and the next call to
 * check resumes from there. Every network request goes through openHttps, which re-validates
 * scheme, host and path on each redirect hop.
 */
package com.aldazo.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class OrionSocialUpdateChecker {
    private static final String HOST = "updates.example";
    private static final String LEGACY_HOST = "updates-mirror.example";
    private static final String MANIFEST = "https://updates.example/android-social-update.json";
    private static final String FALLBACK_MANIFEST = "https://updates-mirror.example/android-social-update.json";
    private static final String PACKAGE = "com.aldazo.social";
    private static final String CERT_SHA256 = "a051b48a0652941e8e556b1640ebc7478c62d8361950582cc6681145bfb575af";
    /**
     * Minimum gap between manifest checks: 15 × 60 × 1000 = 900,000 ms.
     */
    private static final long CHECK_INTERVAL = 15L * 60L * 1000L;
    /**
     * How long "Depois" hides the same version code: 4 × 3,600,000 = 14,400,000 ms.
     */
    private static final long DISMISS_INTERVAL = 4L * 60L * 60L * 1000L;
    /**
     * APK size cap of 20 × 1024 × 1024 = 20,971,520 bytes, enforced on Content-Length, on the
     * streamed byte count and on the saved file's length.
     */
    private static final long MAX_APK = 20L * 1024L * 1024L;
    /**
     * Manifest body cap in bytes; readReleaseAt rejects anything longer before parsing.
     */
    private static final int MAX_JSON = 8192;

    /**
     * Both flags are only set to true by the methods they guard and are reset in a finally block
     * or a UI callback, so an exception cannot leave them stuck.
     */
    private static boolean checking;
    private static boolean downloading;
    /**
     * Set together in startInstallation when install permission is missing, and cleared together
     * either by check when it resumes or by the Cancel button.
     */
    private static File awaitingPermission;
    private static Release awaitingRelease;

    private OrionSocialUpdateChecker() {
    }

    static void check(Activity activity) {
        // Resume path: it runs only when an APK is parked and permission has since been granted.
        // Clearing the fields before showing the dialog keeps a second call from offering the same
        // file twice.
        if (awaitingPermission != null && awaitingRelease != null && canRequestInstall(activity)) {
            File apk = awaitingPermission;
            Release release = awaitingRelease;
            awaitingPermission = null;
            awaitingRelease = null;
            new AlertDialog.Builder(activity)
                .setTitle("Atualização pronta")
                .setMessage("A versão " + release.name + " já foi baixada. Deseja continuar a instalação pelo Android?")
                .setPositiveButton("Continuar", (dialog, which) -> verifyAndInstall(activity, apk, release))
                .setNegativeButton("Depois", null)
                .show();
            return;
        }
        SharedPreferences pref = activity.getSharedPreferences("orion_social_native", Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = pref.getLong("updater_v2_last_check", 0L);
        // The now >= last test means a clock set back before the stored time lets the check run
        // instead of blocking it. Example: last = 1,000,000 and now = 1,500,000 gives a gap of
        // 500,000, which is under 900,000, so nothing happens.
        if (checking || downloading || (now >= last && now - last < CHECK_INTERVAL)) return;
        checking = true;
        // The timestamp is stored before the network call, so a failed or empty check still counts
        // against the interval.
        pref.edit().putLong("updater_v2_last_check", now).apply();
        new Thread(() -> {
            try {
                Release release = readRelease(activity);
                if (release == null) return;
                long dismissed = pref.getLong("updater_v2_dismiss_code", 0L);
                long dismissedAt = pref.getLong("updater_v2_dismiss_at", 0L);
                // A dismissal applies only to that exact version code and only within four hours;
                // a higher code is offered at once.
                if (dismissed == release.code && now >= dismissedAt && now - dismissedAt < DISMISS_INTERVAL) return;
                activity.runOnUiThread(() -> {
                    // The activity may have finished while the worker thread was waiting on the
                    // network.
                    if (!ready(activity)) return;
                    new AlertDialog.Builder(activity)
                        .setTitle("Nova atualização do ORION Discovery")
                        .setMessage("Versão " + release.name + " disponível. Baixar o APK assinado e abrir a confirmação do Android?")
                        .setPositiveButton("Baixar e atualizar", (dialog, buttonIndex) -> download(activity, release))
                        .setNegativeButton("Depois", (dialog, buttonIndex) -> pref.edit()
                            .putLong("updater_v2_dismiss_code", release.code)
                            .putLong("updater_v2_dismiss_at", System.currentTimeMillis())
                            .apply())
                        .show();
                });
            } catch (Exception ignored) {
                Log.d("OrionSocialUpdate", "Não foi possível consultar uma atualização.");
            } finally {
                // Runs whether readRelease returned a release, returned null or threw, so a later
                // check is never blocked.
                checking = false;
            }
        }, "orion-update-check").start();
    }

    /**
     * Always queries both manifests and keeps the higher version code, with a tie going to the
     * primary. It returns null when neither source offers a newer build, and it throws only when
     * both requests failed.
     */
    private static Release readRelease(Activity activity) throws Exception {
        Release primary = null;
        Exception primaryError = null;
        try {
            primary = readReleaseAt(activity, MANIFEST);
        } catch (Exception error) {
            primaryError = error;
        }
        Release fallback = null;
        Exception fallbackError = null;
        try {
            fallback = readReleaseAt(activity, FALLBACK_MANIFEST);
        } catch (Exception error) {
            fallbackError = error;
        }
        if (primary != null && fallback != null) return primary.code >= fallback.code ? primary : fallback;
        if (primary != null) return primary;
        if (fallback != null) return fallback;
        // One failure plus one "no newer version" result counts as no update, not as an error.
        if (primaryError != null && fallbackError != null) {
            throw new IOException("Nenhum servidor de atualizações respondeu", primaryError);
        }
        return null;
    }

    /**
     * Downloads and validates one manifest. It returns a Release only when the manifest's
     * versionCode is above the installed one; any malformed or mismatching field throws instead.
     */
    private static Release readReleaseAt(Activity activity, String rawUrl) throws Exception {
        HttpURLConnection connection = openHttps(Uri.parse(rawUrl), "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before writing, so a body of exactly 8192 bytes is
                    // accepted and 8193 is rejected.
                    if (bytes.size() + read > MAX_JSON) throw new IOException("Manifesto grande demais");
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (!PACKAGE.equals(json.optString("applicationId"))) throw new IOException("Pacote incorreto");
            // The signer hash is compared case-insensitively here, while validApk compares the
            // lowercase output of hex exactly.
            if (!CERT_SHA256.equalsIgnoreCase(json.optString("signerSha256"))) throw new IOException("Assinatura incorreta");
            long code = json.optLong("versionCode", 0L);
            String name = json.optString("versionName", "");
            // Lowercased so the later equals against hex output works whatever case the manifest
            // uses.
            String digest = json.optString("apkSha256", "").toLowerCase(Locale.ROOT);
            Uri url = Uri.parse(json.optString("downloadUrl", ""));
            // The code must fit in an int, the name must be three dotted numbers such as 2.4.10,
            // and the digest must be 64 lowercase hex characters. The URL must also pass
            // validDownload for this exact code.
            if (code <= 0 || code > Integer.MAX_VALUE || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || !digest.matches("[0-9a-f]{64}") || !validDownload(url, code)) {
                throw new IOException("Manifesto inválido");
            }
            return code > versionCode(activity) ? new Release(code, name, url, digest) : null;
        } finally {
            connection.disconnect();
        }
    }

    // Follows at most four redirects, each of which must stay on the official hosts and the original path.
    private static HttpURLConnection openHttps(Uri start, String accept) throws Exception {
        // The path is fixed from the starting URL, so redirects may move between the two allowed
        // hosts but never to another path. The loop makes at most four requests: the first plus
        // three followed redirects. A redirect answer on the fourth request ends the loop and
        // throws.
        Uri current = start;
        String expectedPath = current.getPath();
        for (int attempt = 0; attempt < 4; attempt++) {
            // Host names are compared case-insensitively here, while validDownload requires an
            // exact match.
            if (!"https".equalsIgnoreCase(current.getScheme())
                    || (!HOST.equalsIgnoreCase(current.getHost()) && !LEGACY_HOST.equalsIgnoreCase(current.getHost()))
                    || current.getPort() != -1 || current.getUserInfo() != null
                    || !expectedPath.equals(current.getPath())
                    || current.getQuery() != null || current.getFragment() != null) {
                throw new IOException("Redirecionamento fora do domínio oficial");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(current.toString()).openConnection();
            // Redirects are followed manually so that each hop passes the check above before any
            // request is sent to it.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(25000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Reading the response code sends the request; the caller reuses this same connection
            // for the body.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_MOVED_PERM && code != HttpURLConnection.HTTP_MOVED_TEMP
                    && code != HttpURLConnection.HTTP_SEE_OTHER && code != 307 && code != 308) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.isEmpty()) throw new IOException("Redirecionamento sem destino");
            // Location is resolved against the current URL, so a relative value like
            // "/android-social-update.json" keeps the current host and is then re-checked on the
            // next pass.
            current = Uri.parse(new URL(new URL(current.toString()), location).toString());
        }
        throw new IOException("Redirecionamentos HTTPS excessivos");
    }

    /**
     * The path must embed the manifest's version code. For example, code 42 allows only
     * /downloads/orion-social-v42.apk on one of the two hosts, with no port, credentials, query or
     * fragment.
     */
    private static boolean validDownload(Uri url, long code) {
        return "https".equals(url.getScheme())
            && (HOST.equals(url.getHost()) || LEGACY_HOST.equals(url.getHost()))
            && url.getPort() == -1
            && ("/downloads/orion-social-v" + code + ".apk").equals(url.getPath())
            && url.getUserInfo() == null
            && url.getQuery() == null && url.getFragment() == null;
    }

    private static boolean ready(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void download(Activity activity, Release release) {
        // It returns silently if a download is already running, so a double tap on the dialog
        // button starts only one.
        if (downloading || !ready(activity)) return;
        downloading = true;
        // Shared between the dialog callbacks on the UI thread and the download thread; both the
        // Cancel button and back-cancel set it.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        AlertDialog waiting = new AlertDialog.Builder(activity)
            .setTitle("Baixando ORION " + release.name)
            .setMessage("Aguarde. O APK será verificado antes da instalação.")
            .setView(progress)
            .setNegativeButton("Cancelar", (dialog, buttonIndex) -> cancelled.set(true))
            .setOnCancelListener(dialog -> cancelled.set(true))
            .create();
        waiting.show();
        new Thread(() -> {
            File apk = null;
            String error = null;
            try {
                File folder = new File(activity.getCacheDir(), "updates");
                if (!folder.exists() && !folder.mkdirs()) throw new IOException("Cache indisponível");
                // One file per version code, truncated on each new download rather than appended
                // to.
                apk = new File(folder, "orion-social-v" + release.code + ".apk");
                HttpURLConnection connection = openHttps(release.url, "application/vnd.android.package-archive");
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download indisponível");
                    // getContentLengthLong returns -1 when the length is unknown, so this only
                    // rejects a declared oversize; the running total below enforces the cap either
                    // way.
                    if (connection.getContentLengthLong() > MAX_APK) throw new IOException("APK muito grande");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long total = 0;
                    byte[] buffer = new byte[16384];
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(apk, false)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Cancellation is polled once per 16 KiB buffer, so it stops within
                            // one read.
                            if (cancelled.get()) throw new IOException("Download cancelado");
                            total += read;
                            if (total > MAX_APK) throw new IOException("APK muito grande");
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                    }
                    // Files under 1024 bytes are rejected before the digest comparison matters.
                    if (total < 1024 || !release.digest.equals(hex(digest.digest()))) {
                        throw new IOException("Arquivo não corresponde à atualização oficial");
                    }
                } finally {
                    connection.disconnect();
                }
                // Read a second time after the stream closes, so a cancel that arrived after the
                // last buffer still discards the file.
                if (cancelled.get() || !validApk(activity, apk, release)) {
                    throw new IOException("Assinatura, pacote ou versão não conferem");
                }
            } catch (Exception ignored) {
                // Any failure, cancellation included, removes the partial or unverified file from
                // the cache.
                if (apk != null) apk.delete();
                error = "Não foi possível baixar ou validar o APK. Confira a internet e tente novamente.";
            }
            String message = error;
            File finished = apk;
            activity.runOnUiThread(() -> {
                // Reset on the UI thread before the early returns below, so a later download can
                // always start.
                downloading = false;
                if (waiting.isShowing()) waiting.dismiss();
                // A cancelled download shows no error dialog.
                if (cancelled.get() || !ready(activity)) return;
                if (message != null) {
                    new AlertDialog.Builder(activity).setTitle("Atualização não instalada")
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
                    return;
                }
                if (finished != null) startInstallation(activity, finished, release);
            });
        }, "orion-update-download").start();
    }

    private static void startInstallation(Activity activity, File apk, Release release) {
        // canRequestPackageInstalls reports whether this app may currently open the package
        // installer.
        if (!canRequestInstall(activity)) {
            // Parked here so that the next call to check, typically when the user comes back from
            // Settings, can resume the install.
            awaitingPermission = apk;
            awaitingRelease = release;
            new AlertDialog.Builder(activity)
                .setTitle("Permissão do Android")
                .setMessage("Para atualizar um aplicativo instalado fora da Play Store, o Android pode pedir permissão para instalar pelo ORION. Autorize somente se reconhecer este aplicativo.")
                .setPositiveButton("Abrir configurações", (dialog, which) -> {
                    // The package: URI opens the install-unknown-apps setting for this app
                    // specifically.
                    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                    try {
                        activity.startActivity(settings);
                    } catch (Exception ignored) {
                        showError(activity);
                    }
                })
                .setNegativeButton("Cancelar", (dialog, which) -> {
                    awaitingPermission = null;
                    awaitingRelease = null;
                })
                .show();
            return;
        }
        verifyAndInstall(activity, apk, release);
    }

    private static boolean canRequestInstall(Activity activity) {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Re-hashes the file and re-runs validApk on a worker thread because, on the resume path, the
     * APK has been sitting in the cache since download. Only after both pass does it hand the file
     * to the installer on the UI thread.
     */
    private static void verifyAndInstall(Activity activity, File apk, Release release) {
        new Thread(() -> {
            boolean valid = false;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(apk)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
                }
                valid = release.digest.equals(hex(digest.digest())) && validApk(activity, apk, release);
            } catch (Exception ignored) {
            }
            final boolean trusted = valid;
            activity.runOnUiThread(() -> {
                if (!ready(activity)) return;
                if (!trusted) {
                    // A file that fails verification is deleted, so a later resume cannot pick it
                    // up.
                    apk.delete();
                    showError(activity);
                    return;
                }
                try {
                    // The authority is the package name plus ".fileprovider". If no matching
                    // provider covers this path, getUriForFile throws and the catch below shows
                    // the error dialog.
                    Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", apk);
                    Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(install);
                } catch (Exception ignored) {
                    Log.w("OrionSocialUpdate", "Instalador do Android indisponível");
                    showError(activity);
                }
            });
        }, "orion-update-verify").start();
    }

    /**
     * Inspects the archive without installing it. The checks run in order: size bounds, package
     * name, a version equal to the manifest's and above the installed one, then the signer
     * certificate.
     */
    private static boolean validApk(Activity activity, File apk, Release release) throws Exception {
        if (apk == null || !apk.isFile() || apk.length() < 1024 || apk.length() > MAX_APK) return false;
        PackageManager packages = activity.getPackageManager();
        PackageInfo info;
        // Android 13 and later take the flags as a PackageInfoFlags object; older releases take an
        // int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            info = packages.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
        } else {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            info = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        }
        if (info == null || !PACKAGE.equals(info.packageName)) return false;
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode() : info.versionCode;
        if (code != release.code || code <= versionCode(activity)) return false;
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return false;
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        // Exactly one signer is accepted. Its certificate bytes are hashed and must equal the
        // pinned hash, written here in lowercase to match hex.
        return signatures != null && signatures.length == 1
            && CERT_SHA256.equals(hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())));
    }

    /**
     * Lowercase hex, two characters per byte. Example: byte -81 & 0xff gives 175; 175 >>> 4 = 10
     * gives 'a' and 175 & 15 = 15 gives 'f', so the result is "af".
     */
    private static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            output[index * 2] = alphabet[value >>> 4];
            output[index * 2 + 1] = alphabet[value & 15];
        }
        return new String(output);
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(Activity activity) throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(PACKAGE, 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Shared failure dialog for verification and installer errors; it is skipped when the activity
     * is closing.
     */
    private static void showError(Activity activity) {
        if (!ready(activity)) return;
        new AlertDialog.Builder(activity).setTitle("Atualização não instalada")
            .setMessage("Não foi possível confirmar o arquivo oficial ou abrir o instalador. Sua Rede Social continua sem alterações.")
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Immutable result of a validated manifest: version code, dotted name, download URI and
     * expected lowercase SHA-256 of the APK.
     */
    private static final class Release {
        final long code;
        final String name;
        final Uri url;
        final String digest;

        Release(long code, String name, Uri url, String digest) {
            this.code = code;
            this.name = name;
            this.url = url;
            this.digest = digest;
        }
    }
}
