/*
 * Checks the encrypted workspace file that Vault keeps as workspace.bin in the app's files
 * directory. Data saved offline in one activity is back after that activity is destroyed and a new
 * one starts, and the saved name cannot be found in the file's bytes. A file that cannot be opened
 * leads to a blocking dialog, and pressing its button finishes the activity.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class VaultTest {

    @Test public void workspaceSavedInOneLaunchIsReadInTheNext() throws Exception {
        Page first = new Page();
        Calls.login(first, "l1");
        Host.offline(true);
        Calls.post(first, "members", "k-vault", "{\"id\":\"m1\",\"name\":\"Ana\"}");
        first.controller.pause().stop().destroy();
        byte[] sealed = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "workspace.bin").toPath());
        // ISO-8859-1 maps each byte to one char, so the name would be found if it were stored as
        // plain text.
        assertFalse(new String(sealed, "ISO-8859-1").contains("Ana"));
        JSONObject status = new Page().call("status", "{}");
        // The new Page reports the queued entry, with its data intact.
        assertEquals(1, status.getInt("pending"));
        assertEquals("m1", status.getJSONArray("items").getJSONObject(0).getJSONObject("data").getString("id"));
    }

    @Test public void damagedWorkspaceShowsTheStorageDialogAndCloses() throws Exception {
        // Forty zero bytes make a workspace file the app cannot open.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "workspace.bin").toPath(), new byte[40]);
        Page page = new Page();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to open secure storage", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.settle(0);
        assertTrue(page.activity.isFinishing());
    }
}
