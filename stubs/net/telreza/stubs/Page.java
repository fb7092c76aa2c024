/*
 * Plays the part of the portal page inside the WebView: hands calls to the TelrezaNative object
 * that MainActivity adds, and reads the scripts the app sends back. Shared by the tests and the
 * start.
 */
package net.telreza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import net.telreza.app.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int ids = 0;

    public Page() throws Exception { this(new Intent()); }

    public Page(Intent intent) throws Exception {
        Host.setUp();
        Host.RecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    public WebView web() { return find(activity.getWindow().getDecorView()); }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Asks MainActivity's WebViewClient for a URL, as the WebView does when it loads one. */
    public WebResourceResponse get(String url) {
        return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), request(url));
    }

    public static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls TelrezaNative.dispatch as the page's script does and gives the call's id. */
    public String dispatch(String action, String body) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("TelrezaNative");
        Method dispatch = bridge.getClass().getDeclaredMethod("dispatch", String.class, String.class, String.class);
        dispatch.setAccessible(true);
        String id = "c" + (++ids);
        dispatch.invoke(bridge, id, action, body);
        return id;
    }

    /** The reply that window.nativeResult receives for one call. */
    public JSONObject call(String action, String body) throws Exception {
        String prefix = "window.nativeResult(" + JSONObject.quote(dispatch(action, body)) + ",";
        String script = await(s -> s.startsWith(prefix));
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** Runs the main looper until a script the app sent matches, within ten seconds. */
    public String await(Predicate<String> match) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : Host.RecordingWebView.scripts) if (match.test(script)) return script;
        }
        throw new AssertionError("The app sent no such script.");
    }

    /** Runs the main looper for a while, letting background work reach the screen. */
    public void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
