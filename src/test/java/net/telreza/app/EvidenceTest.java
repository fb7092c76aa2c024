/*
 * Checks the page's file bridge. A picked document is returned to the WebView's chooser callback,
 * and uploaded evidence and payment proof open in a viewer through the app's content provider.
 * Offline uploads queue within size and capacity limits, and the provider serves only cached
 * files, read-only.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class EvidenceTest {
    /**
     * Base64 payload of a PDF header; the viewer check compares its decoded bytes with what the
     * provider returns.
     */
    private static final String PDF = "JVBERi0xLjQK";

    /**
     * Reads through the ContentResolver, so the bytes come from the app's provider rather than
     * from the file directly.
     */
    private static byte[] read(Uri uri) throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) { return input.readAllBytes(); }
    }

    @Test public void pickedDocumentIsHandedBackToThePage() throws Exception {
        Page page = new Page();
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        // Opening the chooser must start an ACTION_OPEN_DOCUMENT activity for result. The URI it
        // returns is passed to the callback unchanged.
        shadowOf(page.web()).getWebChromeClient().onShowFileChooser(page.web(), callback, null);
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/proof.pdf")));
        assertEquals("content://docs/proof.pdf", picked[0][0].toString());
    }

    @Test public void uploadedEvidenceAndPaymentProofOpenThroughTheProvider() throws Exception {
        Page page = new Page();
        Calls.login(page, "l2");
        String evidence = "a".repeat(32), proof = "b".repeat(32);
        // The upload_id supplied by the page comes back as the stored id.
        assertEquals(evidence, page.call("upload", "{\"upload_id\":\"" + evidence + "\",\"claim_id\":\"c1\",\"kind\":\"id\",\"mime\":\"application/pdf\",\"base64\":\"" + PDF + "\"}").getString("id"));
        // A payment-proof upload answers with four fields, including the reference it was given.
        JSONObject fields = page.call("upload", "{\"upload_id\":\"" + proof + "\",\"target_type\":\"collection\",\"target_id\":\"c9\",\"reference\":\"OR-1\",\"mime\":\"image/png\",\"base64\":\"iVBO\"}").getJSONObject("fields");
        assertEquals(4, fields.length());
        assertEquals("OR-1", fields.getString("reference"));

        assertEquals("Document opened.", page.call("openEvidence", "{\"id\":\"" + evidence + "\"}").getString("message"));
        page.settle(0);
        Intent viewer = shadowOf(page.activity).getNextStartedActivity();
        // The viewer gets the provider URI named after the id with a .pdf extension, the uploaded
        // MIME type and a read grant.
        assertEquals(Uri.parse("content://net.telreza.app.files/" + evidence + ".pdf"), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF-1.4\n", new String(read(viewer.getData()), "UTF-8"));

        page.call("openPaymentProof", "{\"id\":\"" + proof + "\"}");
        page.settle(0);
        assertEquals("content://net.telreza.app.files/" + proof + ".png", shadowOf(page.activity).getNextStartedActivity().getDataString());
        // After the proof is opened, the evidence's cached copy no longer exists.
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "evidence/" + evidence + ".pdf").exists());
        // An id that was never uploaded fails with the download message, while a path-like id is
        // refused as invalid.
        assertEquals("Unable to download this evidence. Reconnect or sign in again.", page.call("openEvidence", "{\"id\":\"" + "c".repeat(32) + "\"}").getString("error"));
        assertEquals("Invalid document.", page.call("openEvidence", "{\"id\":\"../x\"}").getString("error"));
    }

    @Test public void offlineUploadsQueueWithinTheLimitsExceptForAdmins() throws Exception {
        Page page = new Page();
        Calls.login(page, "admin");
        Host.offline(true);
        String small = "{\"claim_id\":\"c1\",\"kind\":\"id\",\"base64\":\"" + PDF + "\"}";
        // Admin uploads are refused offline, while the next account's upload is queued as an
        // "evidence-upload" entry.
        assertEquals("Admin evidence requires a connection.", page.call("upload", small).getString("error"));
        Host.offline(false);
        Calls.login(page, "l1");
        Host.offline(true);
        assertTrue(page.call("upload", small).getBoolean("queued"));
        assertEquals("evidence-upload", page.call("status", "{}").getJSONArray("items").getJSONObject(0).getString("route"));
        // Base64 arithmetic behind the limits: 11,200,004 characters stand for 8,400,003 bytes,
        // over 8 MB (8,388,608). 11,184,808 characters stand for 8,388,606 bytes, just under it.
        assertEquals("Maximum attachment size is 8 MB.", page.call("upload", "{\"base64\":\"" + "A".repeat(11_200_004) + "\"}").getString("error"));
        String full = "{\"claim_id\":\"c1\",\"kind\":\"id\",\"base64\":\"" + "A".repeat(11_184_808) + "\"}";
        assertTrue(page.call("upload", full).getBoolean("queued"));
        assertTrue(page.call("upload", full).getBoolean("queued"));
        // The small upload plus two near-limit ones fill the offline capacity, so a third is
        // refused. All three queued entries sync once back online.
        assertEquals("Sync attachments before adding more. Offline attachment capacity reached.", page.call("upload", full).getString("error"));
        Host.offline(false);
        assertEquals("3 entries synced. 0 remaining.", page.call("sync", "{}").getString("message"));
    }

    @Test public void providerServesOnlyCachedDocumentsReadOnly() throws Exception {
        Page page = new Page();
        Calls.login(page, "l1");
        page.call("exportCsv", "{\"csv\":\"id,name\\n1,Ana\\n\"}");
        page.settle(0);
        // The CSV export starts a chooser whose inner share intent carries the stream URI.
        Intent share = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(csv.toString().matches("content://net\\.telreza\\.app\\.files/[a-f0-9]{32}\\.csv"));
        assertEquals("id,name\n1,Ana\n", new String(read(csv), "UTF-8"));
        // 1,048,577 characters is one more than 1 MiB (1,048,576), and the export is refused.
        assertEquals("Export is too large.", page.call("exportCsv", "{\"csv\":\"" + "x".repeat(1_048_577) + "\"}").getString("error"));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("text/csv", resolver.getType(csv));
        // Types follow the extension; an unmapped one such as .exe is reported as image/jpeg.
        String[][] types = {{"x.pdf", "application/pdf"}, {"x.png", "image/png"}, {"x.exe", "image/jpeg"}};
        for (String[] type : types) assertEquals(type[1], resolver.getType(Uri.parse("content://net.telreza.app.files/" + type[0])));
        // The same name in upper-case hex finds no file, so query returns null.
        assertNull(resolver.query(Uri.parse("content://net.telreza.app.files/" + Calls.HEX.toUpperCase() + ".csv"), null, null, null, null));
        // Writing is refused with FileNotFoundException and deleting with
        // UnsupportedOperationException.
        try { resolver.openOutputStream(csv); fail(); } catch (FileNotFoundException expected) { }
        try { resolver.delete(csv, null, null); fail(); } catch (UnsupportedOperationException expected) { }
    }
}
