/*
 * The start: runs the app as its users do, with Robolectric as the Android host. MainActivity is
 * launched with the shared set-up of the stand-ins (Host), and this class plays the page inside
 * the WebView: it loads the page the WebView was sent to through MainActivity's own WebViewClient,
 * hands each typed line "ACTION {json}" to TelrezaNative.dispatch, and prints what a person would
 * see: each script the app sends to the page, and each dialog and toast. It ends at end of input.
 */
package net.telreza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the app only under its test runner, hence this one session "test". */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = Host.RecordingWebView.class)
    public static class Session {
        private int scripts = 0, dialogs = 0, toasts = 0;

        @Test public void run() throws Exception {
            Page page = new Page();
            page.settle(300);
            String url = shadowOf(page.web()).getLastLoadedUrl();
            WebResourceResponse answer = page.get(url);
            System.out.println("page " + url + " -> " + answer.getStatusCode() + " " + answer.getMimeType());
            show();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts[0].isEmpty()) continue;
                String prefix = "window.nativeResult(" + JSONObject.quote(page.dispatch(parts[0], parts.length > 1 ? parts[1] : "{}")) + ",";
                page.await(script -> script.startsWith(prefix));
                page.settle(500);
                show();
            }
        }

        private void show() {
            List<String> sent = Host.RecordingWebView.scripts;
            while (scripts < sent.size()) System.out.println("script " + sent.get(scripts++));
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            while (dialogs < shown.size()) {
                Dialog dialog = shown.get(dialogs++);
                if (dialog instanceof AlertDialog) System.out.println("dialog " + shadowOf((AlertDialog) dialog).getTitle()
                        + ": " + shadowOf((AlertDialog) dialog).getMessage());
            }
            if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
        }
    }
}
