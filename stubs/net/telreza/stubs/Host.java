/*
 * The host's set-up shared by the tests and the start: the stand-in server running, the app's two
 * https hosts mapped onto it inside this JVM, and the keystore stand-in installed. Also a WebView
 * shadow that keeps every script the app sends to the page, which stands in for the browser.
 */
package net.telreza.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
    private Host() { }

    /**
     * The mapping can be set once per JVM, and test classes may run in fresh class loaders, so
     * its guard is a System property. Setting "telreza.offline" makes the mapped hosts
     * unreachable, as without a network.
     */
    public static void setUp() throws Exception {
        PortalServer.start();
        KeystoreStandIn.install();
        System.clearProperty("telreza.offline");
        if (System.getProperty("telreza.hosts") != null) return;
        System.setProperty("telreza.hosts", "mapped");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (System.getProperty("telreza.offline") != null) throw new ConnectException("No network.");
                if (!url.getHost().equals("www.portal-server.example") && !url.getHost().equals("www.app-release.example"))
                    throw new ConnectException("Only the stand-in servers are reachable here.");
                return new URL("http", "127.0.0.1", PortalServer.PORT, url.getFile()).openConnection();
            }
        });
    }

    public static void offline(boolean offline) {
        if (offline) System.setProperty("telreza.offline", "true"); else System.clearProperty("telreza.offline");
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
