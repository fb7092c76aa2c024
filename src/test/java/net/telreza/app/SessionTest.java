/*
 * Covers sign-in, the offline cache and session clean-up by driving requests through a Page and
 * then reading the saved state straight from Vault. The tests toggle Host.offline to make the
 * mapped https hosts unreachable. One test revokes the token on PortalServer over plain HTTP,
 * outside the app, to see how the app reacts to a 401. The state checked includes the token, the
 * owner, the offline_until deadline in epoch milliseconds and a cache object.
 */
package net.telreza.app;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;
import net.telreza.stubs.PortalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class SessionTest {
    /**
     * A fresh Vault reads the saved state on each call, so each check sees what was last saved.
     */
    private static JSONObject state() throws Exception { return new Vault(RuntimeEnvironment.getApplication()).read(); }

    @Test public void signInKeepsTheTokenNativeAndAnswersFromCacheWhenOffline() throws Exception {
        Page page = new Page();
        // Before sign-in the members route answers with status 401 inside the reply.
        assertEquals(401, Calls.get(page, "members").getInt("status"));
        JSONObject login = Calls.login(page, "l1");
        // The token stays native: the login reply carries the user but no token, while the saved
        // state holds a non-empty one.
        assertFalse(login.has("token"));
        assertEquals("l1", login.getJSONObject("user").getString("role"));
        // The offline window runs more than six days from sign-in: 6 × 86,400,000 ms is six days.
        assertTrue(state().getLong("offline_until") > System.currentTimeMillis() + 6 * 86_400_000L);
        assertFalse(state().getString("token").isEmpty());
        JSONObject members = Calls.get(page, "members&offset=0&q=");
        Host.offline(true);
        // Offline, the same request is answered from the cache with an identical body, and status
        // reports cached as true.
        assertEquals(members.toString(), Calls.get(page, "members&offset=0&q=").toString());
        assertTrue(page.call("status", "{}").getBoolean("cached"));
        // Claims were never fetched online, so offline they get this message instead of cached
        // data.
        assertEquals("This action needs a connection. Your saved entries remain on this device.", Calls.get(page, "claims").getString("error"));
        Host.offline(false);
        assertTrue(page.call("request", "{\"route\":\"recover\",\"method\":\"POST\",\"data\":{\"username\":\"l1\"}}").has("message"));
        assertEquals("Current password is incorrect.", Calls.post(page, "password", "", "{\"current_password\":\"wrong\",\"new_password\":\"whatever1\"}").getString("error"));
        assertFalse(Calls.post(page, "logout", "", "{}").has("error"));
        // A logout with nothing pending removes both the token and the owner from the saved state.
        assertFalse(state().has("token"));
        assertFalse(state().has("owner"));
    }

    @Test public void refusedAndMissingRecordsTrimTheCacheAndARevokedTokenIsDropped() throws Exception {
        Page page = new Page();
        Calls.login(page, "l1");
        Calls.get(page, "members");
        assertEquals(404, Calls.get(page, "members/" + Calls.HEX).getInt("status"));
        // After the 404 on one record, the cache's only key is me; the members list fetched above
        // is gone as well.
        assertEquals("[me]", state().getJSONObject("cache").names().toString().replace("\"", ""));
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:" + PortalServer.PORT + "/api.php?route=logout").openConnection();
        logout.setRequestProperty("Authorization", "Bearer " + state().getString("token"));
        // Revoking happens behind the app's back, so the app learns of it only on its next
        // request.
        assertEquals(200, logout.getResponseCode());
        assertEquals(401, Calls.get(page, "members").getInt("status"));
        assertFalse(state().has("token"));
        // On that 401 the app drops the token and sets offline_until to zero, so the cache cannot
        // be used offline afterwards.
        assertEquals(0, state().getLong("offline_until"));
    }

    @Test public void anotherAccountStartsCleanButNotOverPendingEntries() throws Exception {
        Page page = new Page();
        Calls.login(page, "l1");
        page.call("saveDraft", "{\"key\":\"New claim\",\"data\":{\"note\":\"x\"}}");
        Calls.login(page, "l2");
        // The second account sees an empty draft under the key the first account saved.
        assertEquals("{}", page.call("getDraft", "{\"key\":\"New claim\"}").getJSONObject("data").toString());
        Calls.login(page, "l1");
        Host.offline(true);
        // This POST, made offline, stays queued as an entry owned by l1.
        Calls.post(page, "members", "k-owner", "{\"id\":\"m-owner\"}");
        Host.offline(false);
        assertEquals("Sign in with the account that owns this device’s pending entries.", Calls.login(page, "l3").getString("error"));
        // With l1's entry still queued, another account's sign-in is refused and so is logout.
        assertEquals("Sync or explicitly discard pending entries before signing out or changing your password.", Calls.post(page, "logout", "", "{}").getString("error"));
    }

    @Test public void anExpiredOfflineWindowLocksTheCache() throws Exception {
        Page page = new Page();
        Calls.login(page, "l1");
        Calls.get(page, "members");
        // The first activity is torn down before the state is rewritten; the new Page then starts
        // from the edited state.
        page.controller.pause().stop().destroy();
        // An offline_until of 1 ms after the epoch is long past, so the window has expired while
        // the token is still saved.
        JSONObject state = state().put("offline_until", 1);
        new Vault(RuntimeEnvironment.getApplication()).save(state);
        page = new Page();
        Host.offline(true);
        assertEquals("Connect online and sign in to continue.", Calls.get(page, "members").getString("error"));
        // The expired window locks drafts as well as cached routes.
        assertEquals("Sign in to access saved drafts.", page.call("getDraft", "{\"key\":\"New claim\"}").getString("error"));
    }
}
