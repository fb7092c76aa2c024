/*
 * Checks how MainActivity's WebView serves its bundled page and reacts to intents and Back. It
 * calls the WebViewClient directly through Page.get and Page.request, and reads the scripts the
 * activity sends. Only https requests under ORIGIN for bundled files get content. Other hosts,
 * plain http, missing files and paths with ".." get 403, and navigation off the origin is kept out
 * of the WebView. Bridge methods are reached by reflection, as the page's script would reach them.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class WorkspaceTest {
    /**
     * The origin the bundled page is served under; the first URL loaded must be its root.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";

    @Test public void bundledPageIsServedUnderTheOriginOnly() throws Exception {
        Page page = new Page();
        assertEquals(ORIGIN + "/", shadowOf(page.web()).getLastLoadedUrl());
        WebResourceResponse shell = page.get(ORIGIN + "/");
        assertEquals(200, shell.getStatusCode());
        assertEquals("text/html", shell.getMimeType());
        // The policy denies everything by default and then allows scripts only from the page's own
        // origin.
        assertTrue(shell.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'; script-src 'self'"));
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        shell.getData().transferTo(html);
        assertTrue(html.toString("UTF-8").contains("<script src=\"portal-shell.js\""));
        assertEquals("application/javascript", page.get(ORIGIN + "/portal-shell.js").getMimeType());
        for (String refused : new String[]{"https://other.example/", ORIGIN + "/../portal-shell.html", ORIGIN + "/missing.css", "http://appassets.androidplatform.net/"})
            assertEquals(refused, 403, page.get(refused).getStatusCode());
        // false lets the WebView follow an in-origin hash link; true keeps an off-origin one out
        // of the WebView.
        assertFalse(shadowOf(page.web()).getWebViewClient().shouldOverrideUrlLoading(page.web(), Page.request(ORIGIN + "/#claims")));
        assertTrue(shadowOf(page.web()).getWebViewClient().shouldOverrideUrlLoading(page.web(), Page.request("https://other.example/#claims")));
    }

    @Test public void notificationsExtraOpensTheNotificationsHash() throws Exception {
        Page page = new Page(new Intent().putExtra("notifications", true));
        assertEquals(ORIGIN + "/#notifications", shadowOf(page.web()).getLastLoadedUrl());
        page.controller.newIntent(new Intent().putExtra("notifications", true));
        // At launch the extra puts the hash into the first URL; on a later intent the running page
        // is sent a script that sets the hash.
        page.await(s -> s.equals("location.hash='notifications'"));
    }

    @Test public void backGoesToThePageThenLeavesTheApp() throws Exception {
        Page page = new Page();
        page.activity.onBackPressed();
        // Back does not leave at once: it asks the page's handler, and calls the bridge's
        // background method only if the page has none.
        page.await(s -> s.equals("window.handleNativeBack?handleNativeBack():TelrezaNative.background()"));
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        Object bridge = shadowOf(page.web()).getJavascriptInterface("TelrezaNative");
        java.lang.reflect.Method background = bridge.getClass().getDeclaredMethod("background");
        background.setAccessible(true);
        background.invoke(bridge);
        page.settle(0);
        // Calling background, as that fallback would, moves the task to the back.
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }

    @Test public void unknownActionsAndBadBodiesAreRefused() throws Exception {
        Page page = new Page();
        assertEquals("Unsupported operation.", page.call("teleport", "{}").getString("error"));
        // Unknown actions get a fixed message, and a body that is not JSON gets an error as well.
        assertTrue(page.call("status", "not json").has("error"));
    }
}
