/*
 * Fetches a release description on a single background thread, validates the JSON strictly, and,
 * if the release is newer and installable, offers a dialog whose button opens the APK download in
 * a browser. check() prevents overlapping checks with the checking flag, reads at most 16384
 * bytes, and returns to the UI thread for any dialog. newer() and downloadIntent() each re-run
 * validate() before using the data. Only one dialog shows at a time, and close() dismisses it and
 * stops the worker.
 */
package net.telreza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** In-app update prompt backed by the official release service. */
final class AppUpdates {
    /**
     * Base for both the release-description endpoint and the download path.
     */
    static final String ORIGIN = "https://www.app-release.example";

    private final Activity activity;
    /**
     * One thread, so checks never run in parallel; close() shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    /**
     * checking stays true from check() until the UI-thread callback clears it.
     */
    private boolean checking = false, closed = false;

    AppUpdates(Activity activity) { this.activity = activity; }

    /**
     * Missing keys throw. The file name must equal "telreza-" plus the version, e.g. "1.2.3" gives
     * "telreza-1.2.3.apk", so the download path built from it holds a single fixed-form segment.
     */
    static JSONObject validate(JSONObject update) throws Exception {
        int version = update.getInt("version_code");
        int sdk = update.getInt("minimum_sdk");
        String name = update.getString("version");
        String file = update.getString("file");
        String digest = update.getString("sha256");
        // Accepts, for example, version_code 12, minimum_sdk 26, version "1.2.3", a 64-character
        // lowercase hex sha256 and the fixed package id. A minimum_sdk of 25 or an uppercase
        // digest fails.
        if (version < 1 || sdk < 26 || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !file.equals("telreza-" + name + ".apk") || !digest.matches("[a-f0-9]{64}")
                || !update.getString("package_id").equals("net.telreza.app")) {
            throw new Exception("Invalid official release information.");
        }
        return update;
    }

    /**
     * Requires a higher version code that the given SDK level can install. For example, code 12
     * against installed 11 with minimum_sdk 28 on SDK 26 returns false.
     */
    static boolean newer(JSONObject update, int installedCode, int sdk) throws Exception {
        validate(update);
        return update.getInt("version_code") > installedCode
                && update.getInt("minimum_sdk") <= sdk;
    }

    /**
     * The browsable category limits handlers to activities declared browsable, such as web
     * browsers.
     */
    static Intent downloadIntent(JSONObject update) throws Exception {
        validate(update);
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(ORIGIN + "/downloads/" + update.getString("file")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    void check(boolean explicit) {
        // A call during a running check is not queued; an explicit request only gets a toast.
        if (closed || checking) {
            if (explicit && !closed) Toast.makeText(activity,
                    "Already checking for updates…", Toast.LENGTH_SHORT).show();
            return;
        }
        checking = true;
        if (explicit) Toast.makeText(activity, "Checking the official Telreza release…",
                Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            HttpURLConnection connection = null;
            Exception failure = null;
            JSONObject remote = null;
            try {
                connection = (HttpURLConnection)
                        new URL(ORIGIN + "/app-version.php").openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // Redirects are not followed, so any 3xx status fails the 200 check below like any
                // other status.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Release service unavailable.");
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The cap is checked before writing. With 2048-byte reads, a body over
                        // 16384 bytes fails on the chunk that would cross the limit.
                        if (body.size() + read > 16384) throw new Exception("Release response too large.");
                        body.write(buffer, 0, read);
                    }
                    remote = validate(new JSONObject(
                            body.toString(StandardCharsets.UTF_8.name())));
                }
            } catch (Exception error) {
                failure = error;
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Effectively final copies so the UI lambda can capture them.
            final Exception reason = failure;
            final JSONObject update = remote;
            activity.runOnUiThread(() -> {
                // Cleared before the closed check, so the flag never stays set after a check ends.
                checking = false;
                if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                if (reason != null) {
                    if (explicit) message("Unable to check for updates",
                            "Connect to the internet and try again. You can continue using your saved workspace.");
                    return;
                }
                try {
                    // A newer, installable release is offered. Otherwise only an explicit check
                    // reports whether the release needs a newer Android or the app is current;
                    // automatic checks stay silent.
                    if (newer(update, BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) offer(update);
                    else if (explicit) message("Application version",
                            update.getInt("version_code") > BuildConfig.VERSION_CODE
                                    ? "This release needs a newer Android version. Your current app remains available."
                                    : "You are up to date. Installed version: " + BuildConfig.VERSION_NAME + ".");
                } catch (Exception error) {
                    if (explicit) message("Unable to check for updates",
                            "The release information could not be verified. Please try again later.");
                }
            });
        });
    }

    void offer(JSONObject update) throws Exception {
        // Any dialog already showing, offer or message, blocks a new one.
        if (dialog != null && dialog.isShowing()) return;
        String version = update.getString("version");
        // size_bytes is optional and 0 omits the line; e.g. 5242880 bytes shows "Download: 5.0
        // MB".
        long size = update.optLong("size_bytes");
        String body = "Telreza " + version + " is available.\n"
                + "Installed: " + BuildConfig.VERSION_NAME
                + (size > 0 ? String.format(Locale.US, "\nDownload: %.1f MB", size / 1_048_576.0) : "")
                + "\n\n" + update.optString("notes", "Improvements and fixes for your Telreza workspace.")
                + "\n\nYour browser will download the official APK. Open it and approve Update in Android. "
                + "Keep the existing app installed to preserve your saved records.";
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Telreza update available")
                .setIcon(R.drawable.app_icon)
                .setMessage(body)
                .setNegativeButton("Later", (d, w) -> {})
                .setPositiveButton("Download update", (d, w) -> {
                    // downloadIntent re-validates. If it throws, or no activity handles the
                    // intent, the offer closes and a manual-download message appears instead.
                    try { activity.startActivity(downloadIntent(update)); }
                    catch (Exception e) { d.dismiss(); message("Download unavailable",
                            "Open www.app-release.example/download in your browser to get the official update."); }
                }).create();
        showBranded();
    }

    private void message(String title, String body) {
        if (dialog != null && dialog.isShowing()) return;
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
                .setPositiveButton("OK", null).create();
        showBranded();
    }

    /**
     * Buttons exist only after show(), so the tint is applied afterwards. Plain messages have no
     * negative button.
     */
    private void showBranded() {
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF587529);
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF587529);
    }

    /**
     * shutdownNow interrupts a running check; any UI callback still posted returns early because
     * closed is set.
     */
    void close() { closed = true; if (dialog != null) dialog.dismiss(); worker.shutdownNow(); }
}
