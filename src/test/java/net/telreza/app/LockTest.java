/*
 * Exercises the app lock. With no device lock the workspace opens at once, and enabling the lock
 * shows a dialog instead. On a secured device the WebView is created only after a biometric prompt
 * succeeds. The lock returns after the activity stops or lockNow is called, and changing the
 * setting needs a successful unlock.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class LockTest {
    /**
     * Marks the device as having a screen lock, which the app lock depends on.
     */
    private static void secure() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    /**
     * Completes the pending biometric prompt and lets posted work run.
     */
    private static void unlock(Page page) throws Exception {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        page.settle(0);
    }

    @Test public void unsecuredDeviceOpensTheWorkspaceAtOnce() throws Exception {
        Page page = new Page();
        assertNotNull(page.web());
        assertFalse(page.call("securityStatus", "{}").getBoolean("locked"));
        page.call("securityConfigure", "{\"enabled\":true}");
        page.settle(0);
        assertEquals("Set a device lock first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void securedDeviceOpensOnlyAfterUnlockAndLocksAgainInTheBackground() throws Exception {
        secure();
        Page page = new Page();
        // No WebView exists before unlock, and back only moves the task behind others.
        assertNull(page.web());
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        page.activity.onBackPressed();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        unlock(page);
        assertNotNull(page.web());
        assertTrue(page.call("securityStatus", "{}").getBoolean("enabled"));

        page.controller.pause().stop();
        // Once stopped, page calls answer with the locked error until the next unlock.
        assertEquals("Unlock Telreza to continue.", page.call("status", "{}").getString("error"));
        page.controller.restart().start().resume();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        unlock(page);
        // After unlocking, the page is told through window.securityChanged.
        page.await(s -> s.equals("window.securityChanged&&window.securityChanged()"));

        page.call("lockNow", "{}");
        page.settle(0);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        unlock(page);
        assertFalse(page.call("securityStatus", "{}").getBoolean("locked"));
    }

    @Test public void lockSettingChangesOnlyAfterASuccessfulUnlock() throws Exception {
        secure();
        Page page = new Page();
        unlock(page);
        page.call("securityConfigure", "{\"enabled\":false}");
        page.settle(0);
        // A cancelled prompt (error 10) leaves the setting enabled. After resuming and unlocking,
        // it still reads true until a request is followed by a successful unlock.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled.");
        page.settle(0);
        page.controller.pause().resume();
        unlock(page);
        assertTrue(page.call("securityStatus", "{}").getBoolean("enabled"));
        page.call("securityConfigure", "{\"enabled\":false}");
        page.settle(0);
        unlock(page);
        assertFalse(page.call("securityStatus", "{}").getBoolean("enabled"));
    }
}
