/*
 * Checks the update flow against release information published on PortalServer. check() runs the
 * checkUpdate action and returns the dialog that follows, whose title and message give the
 * outcome. One test walks through the up-to-date, unsupported-Android, offered and unreachable
 * cases. The other calls AppUpdates.newer and AppUpdates.validate directly, breaking one field of
 * a valid record at a time. After each test the release is reset to code 11, version 0.4.2,
 * minimum SDK 26, which the first test treats as the installed one.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;
import net.telreza.stubs.PortalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class UpdatesTest {
    @After public void restoreTheInstalledRelease() { PortalServer.publish(11, "0.4.2", 26); }

    private static AlertDialog check(Page page) throws Exception {
        if (ShadowAlertDialog.getLatestAlertDialog() != null) ShadowAlertDialog.getLatestAlertDialog().dismiss();
        page.call("checkUpdate", "{}");
        page.settle(400);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void newerReleaseIsOfferedAndOthersExplained() throws Exception {
        Page page = new Page();
        page.settle(300);
        // No dialog appears by itself at start-up while the installed release is the newest.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("You are up to date. Installed version: 0.4.2.", shadowOf(check(page)).getMessage().toString());
        PortalServer.publish(12, "0.5.0", 99);
        // A minimum SDK of 99 is above the device's level, so the newer release is explained
        // instead of offered.
        assertEquals("This release needs a newer Android version. Your current app remains available.", shadowOf(check(page)).getMessage().toString());
        PortalServer.publish(12, "0.5.0", 26);
        AlertDialog offer = check(page);
        assertEquals("Telreza update available", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.settle(0);
        // Accepting the offer starts an activity whose data is the release file's download
        // address.
        assertEquals("https://www.app-release.example/downloads/telreza-0.5.0.apk", shadowOf(page.activity).getNextStartedActivity().getDataString());
        Host.offline(true);
        assertEquals("Unable to check for updates", shadowOf(check(page)).getTitle().toString());
    }

    @Test public void releaseInformationIsValidated() throws Exception {
        String valid = "{\"version_code\":12,\"minimum_sdk\":26,\"version\":\"0.5.0\",\"file\":\"telreza-0.5.0.apk\",\"sha256\":\"" + "ab".repeat(32) + "\",\"package_id\":\"net.telreza.app\"}";
        // newer(release, installed code, device SDK): code 12 over 11 with SDK 26 meeting the
        // minimum of 26 is newer; 12 over 12 is not; a minimum of 30 on SDK 29 is not.
        assertTrue(AppUpdates.newer(new JSONObject(valid), 11, 26));
        assertFalse(AppUpdates.newer(new JSONObject(valid), 12, 35));
        assertFalse(AppUpdates.newer(new JSONObject(valid).put("minimum_sdk", 30), 11, 29));
        // Each entry breaks one field of the valid record: a minimum SDK of 25, a two-part
        // version, a file path with a parent step, a short upper-case hash, or another package id;
        // every one must fail with the same message.
        Object[][] broken = {{"minimum_sdk", 25}, {"version", "0.5"}, {"file", "../telreza-0.5.0.apk"}, {"sha256", "AB"}, {"package_id", "other.app"}};
        for (Object[] field : broken) {
            try { AppUpdates.validate(new JSONObject(valid).put((String) field[0], field[1])); fail(field[0].toString()); }
            catch (Exception expected) { assertEquals("Invalid official release information.", expected.getMessage()); }
        }
    }
}
