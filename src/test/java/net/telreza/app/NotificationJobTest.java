/*
 * Drives NotificationJob directly. Enabling notifications for a signed-in account schedules one
 * job, and a new portal item produces one notification that opens MainActivity. An unchanged
 * unread set produces none, and disabling removes the job.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;
import net.telreza.stubs.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class NotificationJobTest {
    /**
     * Starts the job and checks its finished flag every 10 ms for up to 1000 rounds, about 10
     * seconds, because check() runs on its own thread.
     */
    private static void run() throws Exception {
        NotificationJob job = Robolectric.setupService(NotificationJob.class);
        // Null parameters work here because the service only hands them back to jobFinished.
        job.onStartJob(null);
        for (int i = 0; i < 1000 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test public void enabledJobPostsNewNotificationsOnceAndStopsWhenDisabled() throws Exception {
        Page page = new Page();
        Calls.login(page, "l2");
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertTrue(page.call("notificationSettings", "{\"enabled\":true}").getBoolean("enabled"));
        assertEquals(1, scheduler.getAllPendingJobs().size());
        PortalServer.notify("l2", "Claim approved");

        run();
        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        assertEquals(1, notifications.size());
        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("notifications", false));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The second run sees the same unread ids. Its matching signature posts nothing, so the
        // cleared manager stays empty.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        run();
        assertEquals(0, notifications.size());

        assertFalse(page.call("notificationSettings", "{\"enabled\":false}").getBoolean("enabled"));
        assertEquals(0, scheduler.getAllPendingJobs().size());
    }
}
