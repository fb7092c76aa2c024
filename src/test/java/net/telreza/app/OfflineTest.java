/*
 * Covers the offline queue: which accounts and routes may queue entries, duplicate keys and the
 * hundred-entry limit, and provisional answers built from pending records. It also covers
 * oldest-first replay that stops at the first failure, corrections and discards, and sync when a
 * network appears. Each page signs in and loads members while online before going offline.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class OfflineTest {
    /**
     * The error expected when an account posts to a route it cannot queue offline.
     */
    static final String NO_CONNECTION = "This action needs a connection. Your saved entries remain on this device.";

    private static Page offline(String account) throws Exception {
        Page page = new Page();
        Calls.login(page, account);
        Calls.get(page, "members");
        Host.offline(true);
        return page;
    }

    @Test public void entriesAreQueuedByRoleOnceEachUpToOneHundred() throws Exception {
        String records = "claims/" + Calls.HEX + "/records", clarifications = "claims/" + Calls.HEX + "/clarifications";
        // Each case gives account, route and whether the post is queued. Each account queues only
        // its listed route, reports are refused, and the admin's post is refused.
        String[][] cases = {{"l1", "members", "true"}, {"l1", "reports", "false"}, {"l2", records, "true"}, {"l2", "reports", "false"},
                {"l3", clarifications, "true"}, {"admin", "members", "false"}};
        for (String[] c : cases) {
            Page page = offline(c[0]);
            JSONObject reply = Calls.post(page, c[1], "k-" + c[0], "{\"id\":\"r1\"}");
            assertEquals(c[0] + " " + c[1], Boolean.parseBoolean(c[2]), reply.optBoolean("queued"));
            if (!reply.optBoolean("queued")) assertEquals(NO_CONNECTION, reply.getString("error"));
            else page.call("discard", "{\"key\":\"k-" + c[0] + "\"}");
            page.controller.pause().stop().destroy();
        }
        Page page = offline("l1");
        Calls.post(page, "members", "k-l1", "{\"id\":\"r1\"}");
        // Posting the same key twice keeps one entry and answers with a message instead of
        // queueing again.
        assertEquals("This entry is already saved in Sync center.", Calls.post(page, "members", "k-l1", "{\"id\":\"r1\"}").getString("message"));
        // One member plus 99 collections makes 100 pending entries, so the next one, k100, is
        // refused.
        for (int i = 1; i < 100; i++) assertTrue(Calls.post(page, "collections", "k" + i, "{\"id\":\"c" + i + "\",\"amount\":1}").getBoolean("queued"));
        assertEquals("Sync pending entries before adding more.", Calls.post(page, "collections", "k100", "{\"id\":\"c100\"}").getString("error"));
        assertEquals(100, page.call("status", "{}").getInt("pending"));
    }

    @Test public void pendingRecordsAnswerReceiptsDetailsAndListFronts() throws Exception {
        Page page = offline("l1");
        Calls.post(page, "members", "k-m", "{\"id\":\"m7\",\"name\":\"Ana\",\"birth_date\":\"1990-02-03\",\"beneficiaries\":[{\"id\":\"b1\",\"name\":\"Ben\"}]}");
        Calls.post(page, "collections", "k-c", "{\"id\":\"c7\",\"member_id\":\"m7\",\"amount\":12.5}");
        JSONObject receipt = Calls.get(page, "receipts/member/m7");
        // A pending member's receipt is marked provisional and lists the primary member as its
        // only row.
        assertEquals("PROVISIONAL — NOT YET ACCEPTED BY SERVER", receipt.getString("status"));
        assertEquals("[[\"Primary member\",\"Ana\"]]", receipt.getJSONArray("rows").toString());
        assertEquals("Lia Field", receipt.getString("prepared_by"));
        assertEquals("pending_sync", Calls.get(page, "members/m7").getString("status"));
        // People lists the primary member first, then the beneficiaries in the order posted.
        JSONArray people = Calls.get(page, "members/m7/people").getJSONArray("items");
        assertEquals("primary", people.getJSONObject(0).getString("kind"));
        assertEquals("b1", people.getJSONObject(1).getString("id"));
        assertEquals("m7", Calls.get(page, "members").getJSONArray("items").getJSONObject(0).getString("id"));
        Host.offline(false);
        // The posted amount 12.5 appears as 1250 cents (12.5 × 100).
        assertEquals(1250, Calls.get(page, "collections").getJSONArray("items").getJSONObject(0).getInt("amount_cents"));
    }

    @Test public void syncReplaysOldestFirstAndStopsAtTheFirstFailure() throws Exception {
        Page page = offline("l1");
        Calls.post(page, "members", "k-s1", "{\"id\":\"s1\",\"name\":\"Ana\",\"birth_date\":\"1990-02-03\",\"base64\":\"QUJD\",\"beneficiaries\":[{\"id\":\"sb1\"},{\"id\":\"sb2\"}]}");
        Calls.post(page, "members", "k-s2", "{\"name\":\"no id\"}");
        Calls.post(page, "claims", "k-s3", "{\"id\":\"s3\",\"member_id\":\"s1\"}");
        // The attachment's base64 is not kept in the visible entry data.
        assertFalse(page.call("status", "{}").getJSONArray("items").getJSONObject(0).getJSONObject("data").has("base64"));
        // s3 names s1 as its member, so s1 cannot be discarded while s3 is pending.
        assertEquals("Discard dependent claims, receipts or attachments first, or sync this entry instead.", page.call("discard", "{\"key\":\"k-s1\"}").getString("error"));
        Host.offline(false);
        // Replay runs oldest first: s1 syncs, s2 fails for lacking an id, and s3 waits behind it,
        // leaving 2.
        assertEquals("1 entries synced. 2 remaining.", page.call("sync", "{}").getString("message"));
        JSONObject failed = page.call("status", "{}").getJSONArray("items").getJSONObject(0);
        assertEquals("The record needs an id.", failed.getString("error"));
        Host.offline(true);
        assertEquals("s1", Calls.get(page, "members&offset=0&q=").getJSONArray("items").getJSONObject(1).getString("id"));
        Host.offline(false);

        // Correcting re-queues the entry under a new key with its error cleared, so the old key is
        // no longer found.
        page.call("correct", "{\"key\":\"k-s2\",\"data\":{\"id\":\"s2\",\"name\":\"fixed\"}}");
        JSONObject corrected = page.call("status", "{}").getJSONArray("items").getJSONObject(0);
        assertNotEquals("k-s2", corrected.getString("key"));
        assertEquals("", corrected.getString("error"));
        assertEquals("Pending entry not found.", page.call("correct", "{\"key\":\"k-s2\",\"data\":{}}").getString("error"));
        assertEquals("2 entries synced. 0 remaining.", page.call("sync", "{}").getString("message"));
    }

    @Test public void correctionKeepsIdsAndLinksAndTheBeneficiaryCount() throws Exception {
        Page page = offline("l1");
        // A shorter beneficiary list is refused. Otherwise the correction keeps h1's id and kind
        // and matches beneficiary ids by position: the first keeps hb1 though it names z, and
        // "two" gains hb2.
        Calls.post(page, "members", "k-h", "{\"id\":\"h1\",\"kind\":\"household\",\"beneficiaries\":[{\"id\":\"hb1\"},{\"id\":\"hb2\"}]}");
        assertEquals("Keep all existing beneficiaries when correcting a pending household.",
                page.call("correct", "{\"key\":\"k-h\",\"data\":{\"id\":\"x\",\"beneficiaries\":[{\"name\":\"one\"}]}}").getString("error"));
        page.call("correct", "{\"key\":\"k-h\",\"data\":{\"id\":\"x\",\"kind\":\"y\",\"beneficiaries\":[{\"id\":\"z\"},{\"name\":\"two\"}]}}");
        JSONObject data = page.call("status", "{}").getJSONArray("items").getJSONObject(0).getJSONObject("data");
        assertEquals("{\"id\":\"h1\",\"kind\":\"household\",\"beneficiaries\":[{\"id\":\"hb1\"},{\"name\":\"two\",\"id\":\"hb2\"}]}", data.toString());
    }

    @Test public void aNetworkAppearingSyncsOnItsOwn() throws Exception {
        Page page = offline("l1");
        Calls.post(page, "members", "k-n", "{\"id\":\"n1\"}");
        Host.offline(false);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Calling onAvailable on each registered network callback makes the page run syncStatus,
        // and the queue empties on its own.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onAvailable(manager.getActiveNetwork());
        page.await(s -> s.equals("if(typeof syncStatus==='function')syncStatus()"));
        assertEquals(0, page.call("status", "{}").getInt("pending"));
    }
}
