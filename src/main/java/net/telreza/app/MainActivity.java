/*
 * Runs a portal whose pages are bundled assets served under one fixed origin, and connects those
 * pages to native storage, networking, printing, locking and notifications. Page calls arrive
 * through Bridge.dispatch and run one at a time on a single background worker, which reads and
 * writes the shared state object and answers with window.nativeResult. request() sends calls to
 * the server, caches GET results and, when the network fails, answers from the cache or from
 * pending entries, or queues allowed POSTs. sync() later replays that queue oldest first. The
 * workspace opens only after the lock first reports an unlock.
 */
package net.telreza.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity owns the WebView, the persisted workspace state and the helper objects, and
 * releases all of them in onDestroy.
 */
public class MainActivity extends Activity {
    /**
     * Every asset URL must match this scheme and host exactly; the WebView client answers any
     * other request with a 403.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * One thread runs every bridge action, sync and network-callback task in order, so changes to
     * state never overlap with each other.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written on the UI thread in onDestroy and read by worker tasks, so it is volatile; once
     * true, no new task is accepted and no script is sent to the page.
     */
    private volatile boolean destroyed = false;
    private Vault vault;
    /**
     * Holds the workspace under keys such as token, owner, queue, cache, drafts, onboarding and
     * offline_until; it reaches disk only when save() runs.
     */
    private JSONObject state;
    private ConnectivityManager.NetworkCallback callback;
    /**
     * The file chooser callback still waiting for an answer; each one gets a result or null before
     * it is dropped.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Set when a request fell back after a network failure and cleared by any successful http()
     * call; queueSummary reports it to the page.
     */
    private boolean cached = false;
    private WebView web;
    private AppUpdates updates;
    private ThermalPrinter printer;
    private AppLock lock;
    private AppFeedback feedback;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // From API 33 the back gesture goes through handleBack directly; older versions arrive
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        // The first callback builds the workspace because web is still null; later callbacks only
        // tell the page that the lock state changed.
        lock = new AppLock(this, () -> {
            if (web == null) openWorkspace();
            else web.evaluateJavascript("window.securityChanged&&window.securityChanged()", null);
        });
        lock.start();
    }
    private void openWorkspace() {
        try {
            // Vault.read decrypts the saved workspace; any failure shows a dialog that cannot be
            // dismissed and closes the activity, so nothing below runs without state.
            vault = new Vault(this); state = vault.read();
            // queue() and cache() use getJSONArray and getJSONObject, which throw when the key is
            // missing, so both keys are created here on first run.
            if (!state.has("queue")) state.put("queue", new JSONArray());
            if (!state.has("cache")) state.put("cache", new JSONObject());
        } catch (Exception ignored) {
            new AlertDialog.Builder(this).setTitle("Unable to open secure storage").setMessage("Your saved workspace could not be decrypted. Do not clear app data if you have unsynced records. Contact your administrator.").setPositiveButton("Close", (d, w) -> finish()).setCancelable(false).show();
            return;
        }
        updates = new AppUpdates(this);
        feedback = new AppFeedback(this);
        // The status is quoted as a JavaScript string, while the token is placed into the script
        // as it is.
        printer = new ThermalPrinter(this, (status, token) -> {
            if(!destroyed&&web!=null) web.evaluateJavascript("window.printerChanged&&window.printerChanged("+JSONObject.quote(status)+","+token+")",null);
        });
        web = new WebView(this);
        web.setBackgroundColor(0xfffbfaf5);
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(0xfffbfaf5);
        content.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(content);
        // Pads the container by the system bar and keyboard insets, so the page is never drawn
        // under them; API 30 and later use the typed insets.
        content.setOnApplyWindowInsetsListener((v,in)->{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                Insets p=in.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime());
                v.setPadding(p.left,p.top,p.right,p.bottom);
            }else v.setPadding(in.getSystemWindowInsetLeft(),in.getSystemWindowInsetTop(),in.getSystemWindowInsetRight(),in.getSystemWindowInsetBottom());
            return in;
        });
        content.requestApplyInsets();
        WebSettings settings = web.getSettings();
        // JavaScript is on, but DOM storage and file access are off, so the page keeps its data
        // through the bridge and not in the browser.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.addJavascriptInterface(new Bridge(), "TelrezaNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!ORIGIN.equals(uri.getScheme() + "://" + uri.getHost())) return blocked();
                String path = uri.getPath();
                // Paths containing ".." are refused before they are turned into asset names.
                if (path == null || path.contains("..")) return blocked();
                // The bare origin loads the shell page.
                if (path.equals("/")) path = "/portal-shell.html";
                try {
                    // The MIME type is chosen from the extension, and anything not listed is sent
                    // as text/html; for example, "/data.json" would be served as text/html.
                    String type = path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "application/javascript" : path.endsWith(".png") ? "image/png" : path.endsWith(".webp") ? "image/webp" : path.endsWith(".woff2") ? "font/woff2" : path.endsWith(".ttf") ? "font/ttf" : "text/html";
                    Map<String, String> headers = new HashMap<>();
                    // The policy is attached to every asset; connect-src 'none' leaves the page no
                    // direct network access, so all server traffic must go through the bridge.
                    headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; font-src 'self'; img-src 'self' data: blob:; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'");
                    // Removing the leading slash gives the asset name; for example,
                    // "/portal-shell.html" opens "portal-shell.html". If the asset is missing, the
                    // exception is caught and a 403 is returned.
                    return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, getAssets().open(path.substring(1)));
                } catch (Exception ignored) { return blocked(); }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                // Returning true cancels the navigation, so only in-page hash URLs such as ORIGIN
                // + "/#notifications" are allowed to load.
                return !target.startsWith(ORIGIN + "/#");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still open gets null before the new callback replaces it, so
                // no caller is left waiting.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "application/pdf"});
                // Request code 41 is the one onActivityResult matches to route the picked document
                // back to this callback.
                try { startActivityForResult(intent, 41); }
                catch (Exception ignored) { chooser.onReceiveValue(null); chooser = null; }
                return true;
            }
        });
        // A launch with the notifications extra opens the shell with the #notifications hash.
        web.loadUrl(ORIGIN + "/" + (getIntent().getBooleanExtra("notifications", false) ? "#notifications" : ""));
        // When a network appears, the worker syncs only if the lock is open, a token exists and
        // entries are queued; it refreshes the page's sync status in every case.
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                submitWorker(() -> {
                    try {
                        if (!lock.isLocked() && !state.optString("token").isEmpty() && state.getJSONArray("queue").length() > 0) sync();
                    } catch (Exception ignored) { }
                    refreshStatus();
                });
            }
        };
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(callback);
        updates.check(false);
    }
    /**
     * When the activity is already running, the extra changes the page hash instead of reloading
     * it, so page state is kept.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if(intent.getBooleanExtra("notifications",false) && web != null) web.evaluateJavascript("location.hash='notifications'",null);
    }
    /**
     * Turning notifications on records the current owner and schedules the background job; turning
     * them off disables it. Either way, the current settings are returned.
     */
    private JSONObject notificationSettings(JSONObject body) throws Exception {
        if(state.optString("token").isEmpty()) throw new Exception("Sign in before changing notifications.");
        if(body.has("enabled")){
            if(body.getBoolean("enabled")){
                SharedPreferences preferences=getSharedPreferences("notification_settings",MODE_PRIVATE);
                // The stored owner is what later counts as "enabled"; the "signature" entry is
                // removed whenever notifications are enabled again.
                preferences.edit().putString("owner",state.getString("owner")).remove("signature").apply();
                NotificationJob.schedule(this);
                // On API 33 and later, the runtime notification permission is requested on the UI
                // thread, with request code 52.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) runOnUiThread(()->requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},52));
            }else NotificationJob.disable(this);
        }
        SharedPreferences preferences=getSharedPreferences("notification_settings",MODE_PRIVATE);
        NotificationManager notifications=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Enabled is true only when the stored owner equals the signed-in owner; for example,
        // stored "u1" with state owner "u2" reports false even though the job was scheduled for
        // "u1".
        return new JSONObject()
          .put("enabled",state.optString("owner").equals(preferences.getString("owner","")))
          .put("permission",notifications.areNotificationsEnabled())
          .put("message","Notification preference saved. Android background delivery may be delayed.");
    }
    /**
     * An empty 403 response shared by every refused asset or URL.
     */
    private WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The lock handles its own activity results first; only code 41 with a live chooser
        // continues.
        if (lock != null && lock.result(code, result)) return;
        if (code != 41 || chooser == null) return;
        // Delivers the single picked URI, or null when the picker was cancelled or returned no
        // data, and then forgets the callback.
        chooser.onReceiveValue(result == RESULT_OK && data != null ? new Uri[]{data.getData()} : null);
        chooser = null;
    }
    /**
     * The lock is told before the activity stops, so it can decide whether to lock on return.
     */
    @Override protected void onStop() { if (lock != null) lock.background(); super.onStop(); }
    @Override protected void onResume() { super.onResume(); if (lock != null) lock.resume(); }
    @Override public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // While locked, back sends the task to the background instead of reaching the page.
        if (lock != null && lock.isLocked()) { moveTaskToBack(true); return; }
        if (web == null) return;
        // The page handles back if it defines handleNativeBack; otherwise it asks the bridge to
        // send the app to the background.
        web.evaluateJavascript("window.handleNativeBack?handleNativeBack():TelrezaNative.background()", null);
    }
    @Override protected void onDestroy() {
        // Set first, so tasks still on the worker and late callbacks stop sending scripts to the
        // WebView that is destroyed below.
        destroyed = true;
        if (chooser != null) { chooser.onReceiveValue(null); chooser = null; }
        if (lock != null) lock.close();
        if (feedback != null) feedback.close();
        if (printer != null) printer.close();
        if (updates != null) updates.close();
        if (callback != null) ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(callback);
        // Tasks already queued still run after shutdown; they check destroyed before touching the
        // page.
        worker.shutdown();
        // The bridge is removed before destroy, and web is set to null, which the guard in every
        // script call checks.
        if (web != null) { web.removeJavascriptInterface("TelrezaNative"); web.destroy(); web = null; }
        // Deletes any downloaded evidence and exported CSV files left in the cache directory.
        clearEvidence();
        super.onDestroy();
    }
    /**
     * After destroy, or once the executor rejects the task, the work is dropped without any error.
     */
    private void submitWorker(Runnable task) {
        if (destroyed) return;
        try { worker.execute(task); } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Asks the page to redraw its sync status, but only if the page defines syncStatus.
     */
    private void refreshStatus() {
        runOnUiThread(() -> {
            if (!destroyed && web != null) web.evaluateJavascript("if(typeof syncStatus==='function')syncStatus()", null);
        });
    }

    /**
     * Exposed to page scripts as TelrezaNative. Its methods are called on a WebView thread, so all
     * real work is handed to the worker.
     */
    private class Bridge {
        /**
         * Every action replies exactly once, through window.nativeResult(id, response); the body
         * must be JSON object text, and a parse failure becomes an error reply.
         */
        @JavascriptInterface public void dispatch(String id, String action, String body) {
            submitWorker(() -> {
                JSONObject response;
                try {
                    // While locked, every action is refused, including status reads.
                    if (lock != null && lock.isLocked()) throw new Exception("Unlock Telreza to continue.");
                    JSONObject request = new JSONObject(body);
                    switch (action) {
                        case "request": response = request(request); break;
                        case "printerStatus": response=printer.configuration(); break;
                        case "printerConfigure": response=printer.configure(request); break;
                        // Bluetooth connect permission is requested only on API 31 and later, with
                        // request code 53; the page is told to refresh once access is granted.
                        case "printerPermission": runOnUiThread(()->{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},53);}); response=new JSONObject().put("message","Allow Bluetooth access, then tap Refresh printers."); break;
                        case "printerBluetooth": runOnUiThread(()->startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS))); response=new JSONObject(); break;
                        case "printerPrint": response=printer.print(request); break;
                        case "printerCancel": printer.cancel(); response=new JSONObject(); break;
                        case "securityStatus": response=lock.status(); break;
                        // The enabled flag is read on the worker, so a missing field becomes an
                        // error reply before the UI thread is involved.
                        case "securityConfigure": {boolean on=request.getBoolean("enabled"); runOnUiThread(()->lock.configure(on)); response=new JSONObject(); break;}
                        case "lockNow": runOnUiThread(()->lock.lockNow()); response=new JSONObject(); break;
                        case "exportCsv": response=exportCsv(request); break;
                        case "checkUpdate": runOnUiThread(()->updates.check(true)); response=new JSONObject(); break;
                        case "getDraft":
                        case "saveDraft":
                        case "deleteDraft": response=draft(action,request); break;
                        case "feedbackPlay": feedback.play(request.optString("kind","success")); response=new JSONObject(); break;
                        case "feedbackSettings": response=feedback.settings(request); break;
                        case "notificationSettings": response=notificationSettings(request); break;
                        // Onboarding progress is stored per owner id; an owner with no saved
                        // progress gets an empty object.
                        case "onboarding": {String owner=state.getString("owner"); if(request.has("progress")){JSONObject all=state.optJSONObject("onboarding"); if(all==null)all=new JSONObject(); all.put(owner,request.getJSONObject("progress")); state.put("onboarding",all); save();} JSONObject all=state.optJSONObject("onboarding"); response=all!=null&&all.has(owner)?all.getJSONObject(owner):new JSONObject(); break;}
                        case "settings": settings(); response = new JSONObject(); break;
                        case "status": response = queueSummary(); break;
                        case "sync": response = sync(); break;
                        case "upload": response = upload(request); break;
                        case "openEvidence": response = openEvidence(request.getString("id"), false); break;
                        case "openPaymentProof": response = openEvidence(request.getString("id"), true); break;
                        // Entries are matched by their key. Any pass that finds no match leaves
                        // response null, which becomes "Pending entry not found."
                        case "correct": case "discard":
                            response = null;
                            for (int i = 0; i < queue().length(); i++) {
                                JSONObject entry = queue().getJSONObject(i);
                                if (!entry.getString("key").equals(request.getString("key"))) continue;
                                if (action.equals("discard")) {
                                    // A discard is refused while any other queued entry still
                                    // refers to this one's ids.
                                    ensureNoDependents(entry);
                                    queue().remove(i);
                                } else {
                                    // Attachments cannot be edited in place; they must be
                                    // discarded and uploaded again.
                                    if (entry.getString("route").equals("evidence-upload"))
                                        throw new Exception("Discard this attachment and attach a replacement from the case.");
                                    JSONObject replacement = request.getJSONObject("data");
                                    // Copies the ids and links from the old data, so entries that
                                    // depend on this one still resolve after the correction.
                                    preserveQueueLinks(entry.getJSONObject("data"), replacement);
                                    entry.put("data", replacement);
                                    entry.put("error", "");
                                    // A fresh key means the corrected data is replayed with a new
                                    // Idempotency-Key, not treated as a retry of the rejected one.
                                    entry.put("key", java.util.UUID.randomUUID().toString());
                                }
                                save();
                                response = new JSONObject().put("message", "Pending entry updated.");
                                break;
                            }
                            if (response == null) throw new Exception("Pending entry not found.");
                            break;
                        case "clearSession":
                            // A session can be cleared only when nothing is waiting to sync,
                            // because the token is needed to replay the queue.
                            if (queue().length() > 0) throw new Exception("Pending entries must sync first.");
                            NotificationJob.disable(MainActivity.this);
                            state.remove("token");
                            state.put("cache", new JSONObject());
                            save();
                            response = new JSONObject(); break;
                        default: throw new Exception("Unsupported operation.");
                    }
                } catch (Exception e) {
                    response = new JSONObject();
                    try {
                        response.put("error", e.getMessage() == null ? "Unable to complete request." : e.getMessage());
                        response.put("status", e instanceof HttpError ? ((HttpError) e).status : 0);
                    } catch (Exception ignored) { }
                }
                // The id is quoted as a string literal, and the response is placed as a JSON
                // object literal.
                String script = "window.nativeResult(" + JSONObject.quote(id) + "," + response.toString() + ")";
                runOnUiThread(() -> { if (!destroyed && web != null) web.evaluateJavascript(script, null); });
            });
        }
        /**
         * Called by the back fallback script to leave the app without finishing the activity.
         */
        @JavascriptInterface public void background(){runOnUiThread(() -> moveTaskToBack(true));}
    }
    /**
     * Writes the page-supplied CSV, at most 1,048,576 UTF-8 bytes, to a randomly named file and
     * offers it through the system share sheet with read permission.
     */
    private JSONObject exportCsv(JSONObject body)throws Exception{
      if(state.optString("token").isEmpty())throw new Exception("Sign in before exporting.");
      byte[]bytes=body.getString("csv").getBytes(StandardCharsets.UTF_8);
      if(bytes.length>1048576)throw new Exception("Export is too large.");
      // Exports share the evidence directory, so onDestroy and the next evidence download both
      // delete them.
      File directory=new File(getCacheDir(),"evidence");directory.mkdirs();
      File file=new File(directory,java.util.UUID.randomUUID().toString().replace("-","")+".csv");
      try(FileOutputStream output=new FileOutputStream(file)){output.write(bytes);}
      Uri uri=Uri.parse("content://"+getPackageName()+".files/"+file.getName());
      runOnUiThread(()->startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"Save or share scoped report")));
      return new JSONObject().put("message","Choose where to save your report.");
    }
    /**
     * Drafts need a token and an offline window that has not passed.
     */
    private JSONObject draft(String action,JSONObject body)throws Exception{
      if(state.optString("token").isEmpty()||state.optLong("offline_until")<System.currentTimeMillis())throw new Exception("Sign in to access saved drafts.");
      String key=body.getString("key");
      // Only fixed form names, or "case:" followed by 32 lowercase hex characters and one of the
      // listed steps, are valid keys; for example, "case:" plus 32 hex characters plus ":Identity
      // check".
      boolean valid=Arrays.asList("Register member","New claim","Create account","Record collection").contains(key)
        ||key.matches("case:[a-f0-9]{32}:(Document check|Identity check|Contact check|Ocular check|Submit verification report|Submit report addendum|Ask Admin for clarification|Correct claim intake)");
      // An unknown key is not an error; the page simply gets an empty object back.
      if(!valid)return new JSONObject();
      JSONObject drafts=state.optJSONObject("drafts");if(drafts==null){drafts=new JSONObject();state.put("drafts",drafts);}
      if(action.equals("saveDraft")){
        // The password field is removed before the size check and before saving, so it is never
        // stored.
        JSONObject data=body.getJSONObject("data");data.remove("password");
        // The limit counts characters of the serialized JSON; anything over 16,000 is refused.
        if(data.toString().length()>16000)throw new Exception("Draft is too large.");
        drafts.put(key,data);save();
      }
      if(action.equals("deleteDraft")){drafts.remove(key);save();}
      // Returns whatever draft is now stored under the key, which is empty after a delete or when
      // nothing was saved.
      return new JSONObject().put("data",drafts.optJSONObject(key)==null?new JSONObject():drafts.getJSONObject(key));
    }
    /**
     * Trailing slashes are removed first, so a value ending in "//" is compared without them; the
     * change is accepted only when the server is one of the two listed values, the queue is empty
     * and no one is signed in.
     */
    private void saveServer(EditText input, DialogInterface dialog, int button) {
        String server = input.getText().toString().replaceAll("/+$", "");
        submitWorker(() -> {
            try {
                if (!server.equals("https://www.portal-server.example") && !server.equals("http://127.0.0.1:8787")) throw new Exception("Unsupported server.");
                if (queue().length() > 0 || !state.optString("token").isEmpty()) throw new Exception("Sign out before changing server.");
                state.put("base", server); save();
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show()); }
        });
    }
    /**
     * Shows the connection details in a dialog on the UI thread, with the server in use in a field
     * that Save hands to saveServer.
     */
    private void settings() {
        runOnUiThread(() -> { EditText input = new EditText(this); input.setText(base()); new AlertDialog.Builder(this).setTitle("Connection")
            .setMessage("Official server: https://www.portal-server.example\nVersion 0.4.2").setView(input)
            .setNeutralButton("Save", (d, w) -> saveServer(input, d, w)).setPositiveButton("Close", null).show(); });
    }
    /**
     * Every request URL begins with the server saved by saveServer, else the official one.
     */
    private String base() {
        return base(state);
    }
    static String base(JSONObject state) { return state.optString("base", "https://www.portal-server.example"); }
    /**
     * Checks only that an active network exists, not that the server can be reached.
     */
    private boolean online() {
        return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetwork() != null;
    }

    /**
     * Writes the whole state object through the vault; callers that change the queue undo their
     * change when this throws.
     */
    private void save() throws Exception { vault.save(state); }

    /**
     * listFiles returns null when the directory does not exist yet, which ends the method early.
     */
    private void clearEvidence(){
      File directory=new File(getCacheDir(),"evidence");
      File[]files=directory.listFiles();if(files==null)return;
      for(File file:files)file.delete();
    }
    /**
     * Throws if state has no queue array; openWorkspace and logout always create one.
     */
    private JSONArray queue() throws JSONException { return state.getJSONArray("queue"); }
    private JSONObject cache() throws JSONException { return state.getJSONObject("cache"); }
    /**
     * Builds each server connection with a 10 s connect and 15 s read timeout, and attaches the
     * bearer token whenever one is stored.
     */
    private HttpURLConnection connection(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx status reaches the status >= 300 check in http()
        // and becomes an error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        String token = state.optString("token");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }
    /**
     * Reads the whole stream into memory and fails as soon as the total would pass max; for
     * example, with an 8 MiB limit, the chunk that would cross it throws. A null stream gives zero
     * bytes.
     */
    private byte[] read(InputStream input, int max) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1;) {
                if (output.size() + read > max) throw new IOException("Response exceeds the supported size.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
    private JSONObject http(String route, String method, JSONObject body, String key) throws Exception {
        // Only the part before the first "&" is URL-encoded; the rest is appended as it is, so
        // "claims&offset=0&q=" becomes route=claims&offset=0&q=.
        String[] parts = route.split("&", 2);
        HttpURLConnection connection = connection("/api.php?route=" + java.net.URLEncoder.encode(parts[0], "UTF-8") + (parts.length > 1 ? "&" + parts[1] : ""));
        try {
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The caller's key becomes the Idempotency-Key; GET calls pass "" and send no
                // body.
                connection.setRequestProperty("Idempotency-Key", key);
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            // Error bodies come from the error stream, and responses are capped at 8 MiB.
            byte[] bytes = read(status < 400 ? connection.getInputStream() : connection.getErrorStream(), 8 * 1024 * 1024);
            JSONObject result;
            // A body that is not a JSON object, including an empty one, becomes an HttpError
            // carrying the real status.
            try { result = new JSONObject(new String(bytes, StandardCharsets.UTF_8)); }
            catch (Exception ignored) { throw new HttpError(status, "Server response is unreadable. Check your connection and server configuration."); }
            // Any status of 300 or above is turned into an HttpError carrying the server's error
            // text.
            if (status >= 300) throw new HttpError(status, result.optString("error", "Request failed."));
            // A successful answer means the page is no longer looking at fallback data.
            cached = false; return result;
        } finally { connection.disconnect(); }
    }
    /**
     * Carries the HTTP status, so dispatch can report it and request() can tell it apart from an
     * IOException.
     */
    private static class HttpError extends Exception { final int status; HttpError(int status, String message) { super(message); this.status = status; } }
    /**
     * The top-level collections whose new entries may be created offline.
     */
    private boolean queueable(String route) {
        return route.equals("members") || route.equals("claims") || route.equals("collections");
    }
    /**
     * Decides from the cached profile's role whether a failed POST may be queued. l1 may queue
     * queueable routes, l2 and l3 may queue case records, and only l3 may queue reports and
     * clarifications. For example, l2 posting "reports" returns false.
     */
    private boolean canQueue(String route) throws Exception {
        JSONObject me = cache().optJSONObject("me");
        if (me == null) return false;
        String role = me.getJSONObject("user").getString("role");
        if (role.equals("l1") && queueable(route)) return true;
        if ((role.equals("l2") || role.equals("l3")) && route.matches("claims/[a-f0-9]{32}/records")) return true;
        return role.equals("l3") && (route.equals("reports") || route.matches("claims/[a-f0-9]{32}/clarifications"));
    }
    /**
     * Adding the same key twice is reported as already queued, without a second copy being stored.
     */
    private JSONObject enqueue(String route, JSONObject body, String key) throws Exception {
        for (int i = 0; i < queue().length(); i++) if (queue().getJSONObject(i).getString("key").equals(key))
            return new JSONObject().put("queued", true).put("message", "This entry is already saved in Sync center.");
        // The queue holds at most 100 entries.
        if (queue().length() >= 100) throw new Exception("Sync pending entries before adding more.");
        JSONObject entry = new JSONObject().put("key", key).put("route", route).put("data", body)
            .put("created_at", Instant.now().toString()).put("error", "");
        queue().put(entry);
        // If saving fails, the new last entry is removed again, so memory and disk agree.
        try { save(); } catch (Exception error) { queue().remove(queue().length() - 1); throw error; }
        return new JSONObject().put("id", body.optString("id")).put("queued", true)
            .put("message", "Saved securely on this device. Pending server acceptance in Sync center.");
    }
    /**
     * Gathers this entry's id and its beneficiary ids, then refuses if any other entry points at
     * one of them. For example, a member with id X blocks when a claim has member_id X or when a
     * route is "claims/X/records".
     */
    private void ensureNoDependents(JSONObject entry) throws Exception {
        HashSet<String> ids = new HashSet<>();
        JSONObject data = entry.getJSONObject("data");
        ids.add(data.optString("id"));
        JSONArray people = data.optJSONArray("beneficiaries");
        if (people != null)
            for (int i = 0; i < people.length(); i++) ids.add(people.getJSONObject(i).optString("id"));
        // Removes the empty string, so entries without ids never match fields that are merely
        // missing.
        ids.remove("");
        for (int i = 0; i < queue().length(); i++) {
            JSONObject other = queue().getJSONObject(i);
            if (other.getString("key").equals(entry.getString("key"))) continue;
            JSONObject payload = other.getJSONObject("data");
            for (String field : new String[]{"member_id", "claim_id", "person_id", "parent_id"})
                if (ids.contains(payload.optString(field))) throw new Exception("Discard dependent claims, receipts or attachments first, or sync this entry instead.");
            for (String segment : other.getString("route").split("/"))
                if (ids.contains(segment)) throw new Exception("Discard dependent case records first, or sync this entry instead.");
        }
    }
    /**
     * The old ids, links, kind and version always override the replacement's, and beneficiaries
     * are matched by position.
     */
    private void preserveQueueLinks(JSONObject old, JSONObject replacement) throws Exception {
        for (String field : new String[]{"id", "member_id", "claim_id", "person_id", "parent_id", "kind", "version"})
            if (old.has(field)) replacement.put(field, old.get(field));
        JSONArray oldPeople = old.optJSONArray("beneficiaries");
        JSONArray newPeople = replacement.optJSONArray("beneficiaries");
        if (oldPeople != null) {
            // The count must stay the same, because ids are copied one to one; for example,
            // removing one of three beneficiaries is refused.
            if (newPeople == null || newPeople.length() != oldPeople.length())
                throw new Exception("Keep all existing beneficiaries when correcting a pending household.");
            for (int i = 0; i < oldPeople.length(); i++)
                newPeople.getJSONObject(i).put("id", oldPeople.getJSONObject(i).getString("id"));
        }
    }
    /**
     * Each entry is deep-copied through its JSON text, so removing base64 shortens the summary
     * without changing the stored queue.
     */
    private JSONObject queueSummary() throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < queue().length(); i++) {
            JSONObject item = new JSONObject(queue().getJSONObject(i).toString());
            item.getJSONObject("data").remove("base64");
            items.put(item);
        }
        return new JSONObject().put("online", online()).put("cached", cached).put("pending", queue().length()).put("items", items);
    }
    private String shortId(String value) { return value.substring(0, Math.min(8, value.length())); }
    /**
     * Builds a provisional receipt for a route such as "receipts/member/<id>" from the queued
     * "members" entry with that id; an unknown type maps to "", which matches no entry.
     */
    private JSONObject pendingReceipt(String route) throws Exception {
        String[] parts = route.split("/");
        if (parts.length != 3 || !parts[0].equals("receipts")) return null;
        String expected = parts[1].equals("member") ? "members" : parts[1].equals("claim") ? "claims" : parts[1].equals("collection") ? "collections" : parts[1].equals("report") ? "reports" : "";
        for (int i = 0; i < queue().length(); i++) {
            JSONObject entry = queue().getJSONObject(i), data = entry.getJSONObject("data");
            if (!entry.getString("route").equals(expected) || !data.optString("id").equals(parts[2])) continue;
            JSONArray rows = new JSONArray();
            if (data.has("name")) rows.put(new JSONArray().put("Primary member").put(data.getString("name")));
            if (data.has("member_id")) rows.put(new JSONArray().put("Primary membership ID").put(data.getString("member_id")));
            if (data.has("amount")) rows.put(new JSONArray().put("Unverified amount entered").put("PHP " + data.optString("amount")));
            if (data.has("kind")) rows.put(new JSONArray().put("Purpose").put(data.optString("kind")));
            return new JSONObject().put("type", parts[1]).put("id", parts[2])
                .put("title", "Provisional " + parts[1] + " acknowledgement")
                .put("reference", data.optString("receipt", parts[2]))
                .put("date", entry.getString("created_at"))
                .put("status", "PROVISIONAL — NOT YET ACCEPTED BY SERVER")
                .put("rows", rows).put("as_of", Instant.now().toString())
                .put("prepared_by", cache().optJSONObject("me").getJSONObject("user").optString("name"))
                .put("notice", "Saved on this device only. Server validation, activation and central payment confirmation are pending. This is not a confirmed receipt. Keep the app and sync this entry.");
        }
        return null;
    }
    /**
     * Answers "claims/<id>", "claims/<id>/workspace", "members/<id>" and "members/<id>/people"
     * from a queued entry; any other suffix returns null and goes on to the server.
     */
    private JSONObject pendingDetail(String route) throws Exception {
        String[] parts = route.split("/");
        if (parts.length < 2 || !parts[0].equals("claims") && !parts[0].equals("members")) return null;
        for (int i = 0; i < queue().length(); i++) {
            JSONObject entry = queue().getJSONObject(i), data = entry.getJSONObject("data");
            if (!entry.getString("route").equals(parts[0]) || !data.optString("id").equals(parts[1])) continue;
            // The copy is marked pending_sync and dated with the time it was queued.
            JSONObject out = new JSONObject(data.toString()).put("status", "pending_sync").put("created_at", entry.getString("created_at"));
            if (parts[0].equals("claims")) out.put("member_name", "Pending claim · " + data.optString("member_id")).put("evidence", new JSONArray()).put("version", 0);
            if (parts[0].equals("claims") && parts.length == 3 && parts[2].equals("workspace")) return new JSONObject().put("claim", out).put("records", new JSONArray()).put("reports", new JSONArray()).put("clarifications", new JSONArray());
            if (parts[0].equals("members")) {
                JSONArray people = new JSONArray();
                // The primary person needs name and birth_date; if either is missing, getString
                // throws.
                people.put(new JSONObject().put("id", data.getString("id")).put("name", data.getString("name")).put("birth_date", data.getString("birth_date")).put("kind", "primary").put("relationship", "self"));
                JSONArray children = data.optJSONArray("beneficiaries");
                if (children != null) for (int j = 0; j < children.length(); j++) {
                    JSONObject child = new JSONObject(children.getJSONObject(j).toString());
                    people.put(child.put("kind", "beneficiary"));
                }
                out.put("people", people);
                if (parts.length == 3 && parts[2].equals("people")) return new JSONObject().put("items", people).put("maximum_beneficiaries", 4).put("contribution_owner", data.getString("id"));
            }
            if (parts.length == 2) return out;
        }
        return null;
    }
    /**
     * Puts queued entries for a list route in front of the server's items, leaving responses for
     * other routes unchanged.
     */
    private JSONObject pendingItems(String route, JSONObject response) throws Exception {
        JSONObject result = new JSONObject(response.toString());
        // List routes may carry paging after "&"; only the base route is matched against queued
        // entries.
        String base = route.split("&")[0];
        if (!queueable(base) || !result.has("items")) return result;
        JSONArray items = new JSONArray();
        for (int i = 0; i < queue().length(); i++) {
            JSONObject entry = queue().getJSONObject(i);
            if (!entry.getString("route").equals(base)) continue;
            JSONObject item = new JSONObject(entry.getJSONObject("data").toString());
            item.put("status", "pending_sync").put("created_at", entry.getString("created_at"));
            if (base.equals("claims")) item.put("member_name", "Pending claim · " + shortId(item.optString("member_id")));
            // A queued amount of 12.5 appears as amount_cents 1250, the same shape the server's
            // collection items use.
            if (base.equals("collections")) item.put("member_name", "Pending receipt").put("amount_cents", Math.round(item.optDouble("amount") * 100));
            items.put(item);
        }
        JSONArray existing = result.getJSONArray("items");
        for (int i = 0; i < existing.length(); i++) items.put(existing.get(i));
        return result.put("items", items);
    }
    /**
     * Answers GETs for pending records locally, otherwise calls the server, and on a network
     * failure falls back to the cache or to the queue.
     */
    private JSONObject request(JSONObject envelope) throws Exception {
        String route = envelope.getString("route"), method = envelope.optString("method", "GET");
        String key = envelope.optString("key");
        JSONObject body = envelope.optJSONObject("data");
        if (body == null) body = new JSONObject();
        // Signing out or changing the password would lose the token needed to replay the queue, so
        // both wait until it is empty.
        if ((route.equals("logout") || route.equals("password")) && queue().length() > 0)
            throw new Exception("Sync or explicitly discard pending entries before signing out or changing your password.");
        if (route.equals("login")) body.put("client", "android");
        if (method.equals("GET")) {
            // Pending records exist only on the device, so they are answered before any server
            // call.
            JSONObject pendingReceipt = pendingReceipt(route);
            if (pendingReceipt != null) return pendingReceipt;
            JSONObject pendingDetail = pendingDetail(route);
            if (pendingDetail != null) return pendingDetail;
        }
        try {
            JSONObject result = http(route, method, body, key);
            if (route.equals("login")) {
                String previousOwner = state.optString("owner");
                // While entries are queued, only the account that created them may sign in.
                if (!previousOwner.isEmpty() && !previousOwner.equals(result.getJSONObject("user").getString("id"))
                        && queue().length() > 0) throw new Exception("Sign in with the account that owns this device’s pending entries.");
                // A different account starts with an empty cache and no drafts.
                if (!previousOwner.equals(result.getJSONObject("user").getString("id"))) { state.put("cache", new JSONObject()); state.remove("drafts"); }
                state.put("owner", result.getJSONObject("user").getString("id"));
                state.put("token", result.getString("token"));
                // The token is removed from the result before it is cached or returned, so the
                // page never receives it.
                result.remove("token");
                cache().put("me", result);
                // 604,800,000 ms is seven days of offline use allowed after this sign-in.
                state.put("offline_until", System.currentTimeMillis() + 604_800_000L);
                save(); return result;
            } else if (route.equals("logout")) {
                NotificationJob.disable(this);
                // Logout replaces the state entirely, so owner, drafts, onboarding and the offline
                // window are all gone.
                clearEvidence();state = new JSONObject().put("queue", new JSONArray()).put("cache", new JSONObject());
                save(); return result;
            } else if (method.equals("GET")) {
                // Cached under the full route string, paging included, and refreshed on every
                // successful GET.
                cache().put(route, result);
                if(route.equals("me")) state.put("offline_until",System.currentTimeMillis()+604_800_000L);
                save();
                return pendingItems(route, result);
            }
            return result;
        } catch (HttpError error) {
            // Keep only the signed-in profile in the cache when access is refused or the record is gone.
            if (error.status == 403 || error.status == 404) {
                // org.json removes a key when put receives null, so the result is an empty cache
                // when no profile was stored.
                state.put("cache", new JSONObject().put("me", cache().optJSONObject("me")));
                save();
            }
            // Any 401 outside login and recovery drops the token and ends the offline window, so
            // the cached data stays locked until the next sign-in.
            if (error.status == 401 && !route.equals("login") && !route.equals("recover")) {
                state.remove("token");
                state.put("offline_until", 0);
                save();
            }
            throw error;
        } catch (IOException error) {
            cached = true;
            // Offline fallback requires a token and an unexpired offline window.
            if (state.optString("token").isEmpty() || state.optLong("offline_until") < System.currentTimeMillis()) throw new Exception("Connect online and sign in to continue.");
            if (method.equals("GET")) {
                JSONObject pendingDetail = pendingDetail(route);
                if (pendingDetail != null) return pendingDetail;
                if (cache().has(route)) {
                    JSONObject result = pendingItems(route, cache().getJSONObject(route));
                    // A cached receipt is relabelled as an offline copy; it must have a status
                    // field, or getString throws.
                    if (route.startsWith("receipts/")) result.put("status", "OFFLINE COPY — last known status: " + result.getString("status")).put("notice", "Cached server copy. Status may have changed since the date shown. Reconnect to check current status before relying on this receipt.");
                    return result;
                }
            }
            // Only POSTs that the cached role may queue are saved for later.
            if (!method.equals("POST") || !canQueue(route)) throw new Exception("This action needs a connection. Your saved entries remain on this device.");
            return enqueue(route, body, key);
        }
    }
    /**
     * Replaces the queue with a copy that has no first entry; if saving fails, the old array is
     * restored, so the sent entry is replayed later under the same key.
     */
    private void acknowledgeQueueHead() throws Exception {
        JSONArray old = queue();
        JSONArray updated = new JSONArray();
        for (int i = 1; i < old.length(); i++) updated.put(old.get(i));
        state.put("queue", updated);
        try { save(); }
        catch (Exception error) { state.put("queue", old); throw error; }
    }
    /**
     * Replays entries oldest first and stops at the first failure, recording its message on that
     * entry. For example, with three queued and the second failing, the reply is "1 entries
     * synced. 2 remaining."
     */
    private JSONObject sync() throws Exception {
        if (state.optString("token").isEmpty()) throw new Exception("Sign in online before syncing.");
        int synced = 0;
        while (queue().length() > 0) {
            JSONObject entry = queue().getJSONObject(0);
            try {
                if (entry.getString("route").equals("evidence-upload")) uploadNow(entry.getJSONObject("data"));
                else http(entry.getString("route"), "POST", entry.getJSONObject("data"), entry.getString("key"));
                acknowledgeQueueHead();
                synced++;
            } catch (Exception error) { entry.put("error", error.getMessage()); save(); break; }
        }
        if (synced > 0) {
            JSONObject me = cache().optJSONObject("me");
            // After any success, everything except the profile is dropped from the cache, because
            // queued data may have changed server lists.
            state.put("cache", new JSONObject());
            if (me != null) cache().put("me", me);
            for (String route : new String[]{"dashboard", "members", "claims", "campaigns", "collections", "announcements"}) {
                try {
                    JSONObject result = http(route, "GET", new JSONObject(), "");
                    cache().put(route, result);
                    // Each list is also stored under the route the page uses for its first page
                    // with no search.
                    cache().put(route + "&offset=0&q=", result);
                } catch (Exception ignored) { }
            }
            save();
        }
        refreshStatus();
        return new JSONObject().put("message", synced + " entries synced. " + queue().length() + " remaining.");
    }
    /**
     * Tries the upload now and, on a network failure, queues it keyed by upload_id, so retrying
     * the same upload is recognised.
     */
    private JSONObject upload(JSONObject body) throws Exception {
        if (state.optString("token").isEmpty() || state.optLong("offline_until") < System.currentTimeMillis()) throw new Exception("Sign in online before attaching evidence.");
        if (!body.has("upload_id")) body.put("upload_id", java.util.UUID.randomUUID().toString().replace("-", ""));
        body.put("id", body.getString("upload_id"));
        // 11,200,000 base64 characters is just above 8 MiB of decoded data, since 8,388,608 × 4 /
        // 3 is about 11,184,811.
        if (body.getString("base64").length() > 11_200_000) throw new Exception("Maximum attachment size is 8 MB.");
        try { return uploadNow(body); }
        catch (IOException network) {
            // Admins cannot queue uploads; this reads the cached profile's role.
            if (cache().getJSONObject("me").getJSONObject("user").getString("role").equals("admin")) throw new Exception("Admin evidence requires a connection.");
            // Queued data is limited to 33,554,432 characters of serialized JSON, counting this
            // upload.
            int bytes = body.toString().length();
            for (int i = 0; i < queue().length(); i++) bytes += queue().getJSONObject(i).toString().length();
            if (bytes > 32 * 1024 * 1024) throw new Exception("Sync attachments before adding more. Offline attachment capacity reached.");
            return enqueue("evidence-upload", body, body.getString("upload_id"));
        }
    }
    /**
     * Sends the attachment as multipart form data. target_type selects the payment-proof endpoint
     * and its fields; every listed field must be present, or getString throws.
     */
    private JSONObject uploadNow(JSONObject body) throws Exception {
        byte[] file = Base64.decode(body.getString("base64"), Base64.DEFAULT);
        if (file.length > 8 * 1024 * 1024) throw new Exception("Maximum attachment size is 8 MB.");
        String boundary = "Telreza" + java.util.UUID.randomUUID();
        HttpURLConnection connection = connection(body.has("target_type") ? "/payment-proof.php" : "/evidence.php");
        try {
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream output = connection.getOutputStream()) {
                for (String name : body.has("target_type") ? new String[]{"target_type", "target_id", "reference", "upload_id"} : new String[]{"claim_id", "kind", "upload_id"})
                    output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + body.getString(name) + "\r\n").getBytes(StandardCharsets.UTF_8));
                String type = body.optString("mime", "application/octet-stream");
                // The filename extension follows the MIME type, and any type other than PDF or PNG
                // is named .jpg.
                output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"evidence." + (type.equals("application/pdf") ? "pdf" : type.equals("image/png") ? "png" : "jpg") + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                output.write(file);
                output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // The reply is limited to 1 MiB, and a non-JSON reply throws a JSONException instead
            // of an HttpError.
            JSONObject result = new JSONObject(new String(read(status < 400 ? connection.getInputStream() : connection.getErrorStream(), 1024 * 1024), StandardCharsets.UTF_8));
            if (status >= 300) throw new HttpError(status, result.optString("error"));
            return result;
        } finally { connection.disconnect(); }
    }
    /**
     * Downloads one document into the cache and opens it in an external viewer with temporary read
     * permission.
     */
    private JSONObject openEvidence(String id,boolean paymentProof) throws Exception {
        // Only 32 lowercase hex characters are accepted, so the id is safe to use in the query
        // string and the file name.
        if (!id.matches("[a-f0-9]{32}")) throw new Exception("Invalid document.");
        HttpURLConnection connection = connection((paymentProof ? "/payment-proof.php?id=" : "/evidence.php?id=") + id);
        try {
            if (connection.getResponseCode() != 200) throw new Exception("Unable to download this evidence. Reconnect or sign in again.");
            // Parameters are dropped; for example, "application/pdf; charset=binary" becomes
            // "application/pdf".
            String type = connection.getContentType().split(";")[0];
            String extension = type.equals("application/pdf") ? "pdf" : type.equals("image/png") ? "png" : "jpg";
            File directory = new File(getCacheDir(), "evidence");
            directory.mkdirs();
            // Earlier downloads and exports are deleted, so at most the current document remains.
            for (File old : java.util.Objects.requireNonNull(directory.listFiles())) old.delete();
            File file = new File(directory, id + "." + extension);
            // Documents larger than 10 MiB fail in read before the file is complete.
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(read(connection.getInputStream(), 10 * 1024 * 1024)); }
            Uri uri = Uri.parse("content://" + getPackageName() + ".files/" + file.getName());
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
                catch (Exception ignored) { Toast.makeText(MainActivity.this, "No compatible document viewer is installed.", Toast.LENGTH_LONG).show(); }
            });
            return new JSONObject().put("message", "Document opened.");
        } finally { connection.disconnect(); }
    }
}
