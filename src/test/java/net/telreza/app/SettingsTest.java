/*
 * Exercises the server setting, which is edited in a native dialog rather than through a bridge
 * reply. saveServer opens the dialog with the settings action, types into its text field and
 * presses the neutral button. It then runs the main looper so the resulting toast is shown. The
 * other test checks that clearSession refuses while an entry is queued, and once it is discarded,
 * leaves no scheduled job and the app signed out.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.widget.EditText;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class SettingsTest {
    private static void saveServer(Page page, String server) throws Exception {
        page.call("settings", "{}");
        // Lets the dialog show before it is read; settle(300) below gives the save time to post
        // its toast.
        page.settle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(server);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        page.settle(300);
    }

    @Test public void savedServerIsUsedOnlyWhenSignedOut() throws Exception {
        Page page = new Page();
        page.call("settings", "{}");
        page.settle(0);
        // The dialog opens filled with the default server.
        assertEquals("https://www.portal-server.example", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        saveServer(page, "https://elsewhere.example");
        assertEquals("Unsupported server.", ShadowToast.getTextOfLatestToast());
        saveServer(page, "http://127.0.0.1:8787/");
        Host.offline(true);
        // Host.offline blocks only the mapped https hosts, so this sign-in succeeding shows
        // requests now go to the saved local HTTP address.
        assertEquals("u-l1", Calls.login(page, "l1").getJSONObject("user").getString("id"));
        saveServer(page, "https://www.portal-server.example");
        // While signed in, the server cannot be changed.
        assertEquals("Sign out before changing server.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void clearSessionWaitsForPendingEntries() throws Exception {
        Page page = new Page();
        Calls.login(page, "l1");
        page.call("notificationSettings", "{\"enabled\":true}");
        Host.offline(true);
        // Offline, this POST with key k-clear stays queued as a pending entry.
        page.call("request", "{\"route\":\"collections\",\"method\":\"POST\",\"key\":\"k-clear\",\"data\":{\"id\":\"c1\",\"amount\":5}}");
        assertEquals("Pending entries must sync first.", page.call("clearSession", "{}").getString("error"));
        // discard removes the queued entry by its key, after which clearSession succeeds.
        page.call("discard", "{\"key\":\"k-clear\"}");
        assertFalse(page.call("clearSession", "{}").has("error"));
        // Notifications were enabled before clearing, and afterwards no job remains scheduled.
        assertEquals(0, RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertEquals("Sign in before changing notifications.", page.call("notificationSettings", "{}").getString("error"));
        // After clearing, notification settings need sign-in and requests meet the locked-cache
        // message.
        assertEquals("Connect online and sign in to continue.", page.call("request", "{\"route\":\"members\"}").getString("error"));
    }
}
