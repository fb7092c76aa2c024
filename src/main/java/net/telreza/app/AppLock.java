/*
 * Guards the activity with device-credential or biometric authentication, hiding content behind a
 * full-screen cover view and setting FLAG_SECURE while locked. start() either locks or calls
 * allow(). authenticate() uses BiometricPrompt from Android 11 and otherwise the keyguard
 * confirm-credential screen, whose outcome must be passed back through result(). A change to the
 * enabled setting waits in pendingEnabled and is saved only after a successful unlock. The
 * authenticating flag stops overlapping prompts across the lifecycle hooks.
 */
package net.telreza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** On-device protection using the device owner's PIN or biometrics. */
final class AppLock {
    /**
     * Request code for the credential screen; result() ignores any other code.
     */
    static final int REQUEST = 71;

    private final Activity activity;
    private final SharedPreferences prefs;
    private final Runnable unlocked;
    /**
     * Starts true so content stays guarded until allow() runs; volatile so other threads see the
     * latest value.
     */
    private volatile boolean locked = true;
    private boolean authenticating = false, closed = false;
    private CancellationSignal cancellation;
    /**
     * Requested enabled value awaiting a successful unlock; null when no change is pending.
     */
    private Boolean pendingEnabled;
    private LinearLayout cover;
    private TextView hint;

    AppLock(Activity activity, Runnable unlocked) {
        this.activity = activity;
        this.unlocked = unlocked;
        prefs = activity.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
    }

    boolean secure() {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /**
     * With no stored choice the lock defaults to on exactly when the device has a secure screen
     * lock.
     */
    boolean enabled() { return prefs.getBoolean("enabled", secure()); }
    boolean isLocked() { return locked; }

    JSONObject status() throws Exception {
        return new JSONObject()
                .put("enabled", enabled())
                .put("device_secure", secure())
                .put("locked", locked)
                .put("method", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? "Biometrics or Android device PIN / password"
                        : "Android device PIN / password");
    }

    void start() { if (enabled()) { protect(); showCover(); authenticate(); } else allow(); }

    private void protect() { activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); }

    private void showCover() {
        locked = true;
        // The cover is built once and reused; later calls only reattach it, show it and refresh
        // the hint.
        if (cover == null) {
            cover = new LinearLayout(activity);
            cover.setOrientation(LinearLayout.VERTICAL);
            cover.setGravity(Gravity.CENTER);
            // 28 dp in pixels; e.g. density 2.0 gives 56 px padding and a 168 px square icon.
            int padding = (int)(28 * activity.getResources().getDisplayMetrics().density);
            cover.setPadding(padding, padding, padding, padding);
            cover.setBackgroundColor(0xFFFBFAF5);
            // Clickable and focusable so touches and key focus land on the cover, not on the
            // content beneath.
            cover.setClickable(true); cover.setFocusable(true);
            cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            ImageView icon = new ImageView(activity);
            icon.setImageResource(R.drawable.app_icon);
            cover.addView(icon, new LinearLayout.LayoutParams(padding * 3, padding * 3));
            TextView title = new TextView(activity);
            title.setText("Telreza is locked"); title.setTextSize(25);
            title.setTextColor(0xFF36521E); title.setGravity(Gravity.CENTER);
            cover.addView(title);
            hint = new TextView(activity); hint.setTextSize(16); hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, padding, 0, padding); cover.addView(hint);
            Button unlock = new Button(activity); unlock.setText("Unlock Telreza");
            unlock.setOnClickListener(v -> authenticate());
            cover.addView(unlock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Button settings = new Button(activity); settings.setText("Android security settings");
            settings.setOnClickListener(v -> activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)));
            cover.addView(settings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Button exit = new Button(activity); exit.setText("Close app");
            exit.setOnClickListener(v -> activity.moveTaskToBack(true));
            cover.addView(exit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            activity.addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Re-adds the cover if it has been detached from the window since it was built.
        if (cover.getParent() == null) activity.addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cover.setVisibility(View.VISIBLE); cover.bringToFront(); cover.requestFocus();
        hint.setText(secure()
                ? "Unlock with your phone’s biometrics or screen-lock PIN. Your Telreza login and saved work remain on this device."
                : "Set an Android screen-lock PIN or password first. Your saved Telreza workspace remains protected here.");
    }

    private void allow() {
        // After close() nothing is unlocked or saved, so a late callback has no effect.
        if (closed) return;
        locked = false; authenticating = false;
        // The pending choice is saved only here, after access was proven. FLAG_SECURE then follows
        // the stored value: it is kept if the lock is enabled and cleared if not.
        if (pendingEnabled != null) { prefs.edit().putBoolean("enabled", pendingEnabled).apply(); pendingEnabled = null; }
        if (enabled()) protect(); else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (cover != null) cover.setVisibility(View.GONE);
        unlocked.run();
    }

    void authenticate() {
        // Prevents stacked prompts. Without a secure device there is nothing to authenticate
        // against, so the cover stays up with its setup hint.
        if (closed || authenticating) return;
        if (!secure()) { showCover(); return; }
        authenticating = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            cancellation = new CancellationSignal();
            try {
                new BiometricPrompt.Builder(activity)
                        .setTitle("Unlock Telreza")
                        .setSubtitle("Use biometrics or your Android device PIN")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build()
                        .authenticate(cancellation, activity.getMainExecutor(),
                                new BiometricPrompt.AuthenticationCallback() {
                            // Cancellation, lockout and dismissal all arrive here. The pending
                            // setting is discarded and the system's message is shown on the cover.
                            @Override public void onAuthenticationError(int code, CharSequence message) {
                                authenticating = false; pendingEnabled = null;
                                if (!closed) { showCover(); hint.setText(message + " Tap Unlock Telreza to try again."); }
                            }
                            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { allow(); }
                        });
            } catch (Exception e) { authenticating = false; credential(); }
        } else credential();
    }

    private void credential() {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        Intent intent = keyguard.createConfirmDeviceCredentialIntent("Unlock Telreza",
                "Confirm your device PIN or password to open the saved workspace.");
        // A null intent means no credential is set, so the cover is shown again.
        if (intent == null) { authenticating = false; showCover(); return; }
        authenticating = true;
        activity.startActivityForResult(intent, REQUEST);
    }

    /**
     * Returns true when the code is this lock's, so the caller knows the result was consumed. Any
     * result other than RESULT_OK keeps the lock and drops the pending change.
     */
    boolean result(int request, int result) {
        if (request != REQUEST) return false;
        authenticating = false;
        if (result == Activity.RESULT_OK) allow(); else { pendingEnabled = null; showCover(); }
        return true;
    }

    /**
     * Any change to the setting first requires an unlock. That way switching the lock off needs
     * the device credential, not just access to the open app.
     */
    void configure(boolean enable) {
        if (!secure()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Set a device lock first")
                    .setMessage("Add a PIN or password in Android security settings, then enable Telreza app lock.")
                    .setPositiveButton("Security settings", (d, w) ->
                            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)))
                    .setNegativeButton("Later", null).show();
            return;
        }
        pendingEnabled = enable; protect(); showCover(); authenticate();
    }

    /**
     * Covers the screen on leaving the foreground, but not while a prompt or credential screen is
     * active, since those themselves put the activity in the background.
     */
    void background() { if (enabled() && !authenticating) { protect(); showCover(); } }
    /**
     * Prompts again on return only if still locked, no prompt is active and the cover has been
     * built.
     */
    void resume() { if (locked && !authenticating && cover != null) authenticate(); }
    void lockNow() { protect(); showCover(); authenticate(); }
    /**
     * Marks the lock closed so later callbacks do nothing, and cancels any BiometricPrompt in
     * progress.
     */
    void close() { closed = true; if (cancellation != null) cancellation.cancel(); }
}
