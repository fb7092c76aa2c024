/*
 * Polls the portal's notification list in the background and posts one system notification when
 * the set of unread items changes. schedule() registers a periodic job that needs a network, and
 * disable() cancels it and clears the "notification_settings" entries. Each run goes from
 * onStartJob to a worker thread, then check(), then jobFinished. check() needs a non-empty token
 * in the Vault state and a stored "owner" equal to the Vault's owner. It shares the stored
 * "signature" with disable(), which clears it.
 */
package net.telreza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background check for the signed-in owner's new portal notifications. */
public final class NotificationJob extends JobService {
    /**
     * Fixed ids: scheduling under the same job id replaces the earlier job. Posting under the same
     * notification id replaces the notification already shown instead of adding another.
     */
    private static final int JOB = 61, NOTIFICATION = 62;
    private Thread thread;

    /**
     * A periodic job that runs only with a network.
     */
    static void schedule(Context context) {
        // Fifteen minutes (15 × 60 × 1000 = 900,000 ms) is the shortest period JobScheduler
        // accepts for a periodic job.
        context.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(JOB, new ComponentName(context, NotificationJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(15 * 60 * 1000L).build());
    }

    /**
     * Cancels the job and forgets the owner it ran for and the last notifications seen.
     */
    static void disable(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB);
        context.getSharedPreferences("notification_settings", MODE_PRIVATE).edit()
                .remove("owner").remove("signature").apply();
    }

    @Override public boolean onStartJob(JobParameters params) {
        // Returning true below keeps the job open while this thread works. Any Exception from
        // check() is swallowed so jobFinished is still reached. It passes false, so a failed run
        // waits for the next period instead of a retry.
        thread = new Thread(() -> {
            try { check(); } catch (Exception ignored) { }
            jobFinished(params, false);
        });
        thread.start();
        return true;
    }

    /**
     * Returning true asks the scheduler to run the job again later.
     */
    @Override public boolean onStopJob(JobParameters params) {
        if (thread != null) thread.interrupt();
        return true;
    }

    /**
     * Runs only for the owner who turned notifications on, while that owner is still signed in.
     * The unread ids form the signature, so the same unread set is announced once.
     */
    private void check() throws Exception {
        JSONObject state = new Vault(this).read();
        SharedPreferences prefs = getSharedPreferences("notification_settings", MODE_PRIVATE);
        String token = state.optString("token"), owner = prefs.getString("owner", "");
        // Returns without a request when signed out, when notifications were never enabled, or
        // when the signed-in owner differs from the one who enabled them.
        if (token.isEmpty() || owner.isEmpty() || !owner.equals(state.optString("owner"))) return;
        HttpURLConnection connection = (HttpURLConnection)
                new URL(MainActivity.base(state) + "/api.php?route=notifications").openConnection();
        JSONArray items;
        try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // A non-OK reply leaves the stored signature untouched, so the next run compares
            // against the same value.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                input.transferTo(body);
                items = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).getJSONArray("items");
            }
        } finally { connection.disconnect(); }
        // Unread ids are joined in server order, each followed by a comma: unread "a" and "c" give
        // "a,c,". The same ids in another order form a different signature and are announced
        // again.
        StringBuilder signature = new StringBuilder();
        String title = null;
        int unread = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optBoolean("read")) continue;
            signature.append(item.getString("id")).append(',');
            if (title == null) title = item.optString("title");
            unread++;
        }
        // On the first run the stored value is null, which never equals the built string, not even
        // "".
        if (signature.toString().equals(prefs.getString("signature", null))) return;
        // Saved before the unread check, so clearing every unread item stores "". If "a" later
        // comes back unread, "a," differs from "" and is announced again.
        prefs.edit().putString("signature", signature.toString()).apply();
        if (unread == 0) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("notifications", "Portal notifications",
                NotificationManager.IMPORTANCE_DEFAULT));
        // SINGLE_TOP with CLEAR_TOP lets an existing MainActivity receive the tap instead of
        // stacking a new one. FLAG_UPDATE_CURRENT refreshes the extra on the shared request code
        // 0.
        Intent open = new Intent(this, MainActivity.class).putExtra("notifications", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One unread item shows its own title with a fixed prompt. Three show "3 new Telreza
        // notifications" with the first unread item's title as the text.
        manager.notify(NOTIFICATION, new Notification.Builder(this, "notifications")
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(unread == 1 ? title : unread + " new Telreza notifications")
                .setContentText(unread == 1 ? "Tap to open your notifications." : title)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
