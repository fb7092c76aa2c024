/*
 * Stores two user toggles, sound and haptic, in private preferences and turns an action into a
 * short key-press vibration, an acknowledgment tone, or both. settings() applies any supplied
 * toggles and returns the current pair. play() does all its work on the UI thread, where the
 * single tone field is replaced and later released, and close() releases any tone still held.
 */
package net.telreza.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;

import org.json.JSONObject;

/** User-controlled action sounds and haptics. */
final class AppFeedback {
    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * The one live generator, replaced by each audible play() and cleared by the delayed release
     * or by close().
     */
    private ToneGenerator tone;

    AppFeedback(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app_feedback", Context.MODE_PRIVATE);
    }

    /**
     * Only keys present in input are written, so an empty object reads without changing anything.
     * Both toggles default to off when never set.
     */
    JSONObject settings(JSONObject input) throws Exception {
        if (input.has("sound")) prefs.edit().putBoolean("sound", input.getBoolean("sound")).apply();
        if (input.has("haptic")) prefs.edit().putBoolean("haptic", input.getBoolean("haptic")).apply();
        return new JSONObject()
                .put("sound", prefs.getBoolean("sound", false))
                .put("haptic", prefs.getBoolean("haptic", false));
    }

    void play(String kind) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            if (prefs.getBoolean("haptic", false)) activity.getWindow().getDecorView()
                    .performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            AudioManager audio = activity.getSystemService(AudioManager.class);
            boolean audible = prefs.getBoolean("sound", false);
            // The tone plays only when sound is on, the ringer is in normal mode and notification
            // volume is above zero, so silent or vibrate mode suppresses it.
            if (audible && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0) {
                try {
                    // Releasing the previous generator first keeps at most one alive when plays
                    // come faster than the 180 ms release.
                    if (tone != null) tone.release();
                    tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 35);
                    // "error" gets the negative tone and any other kind the positive one, each for
                    // 100 ms at volume 35.
                    tone.startTone(kind.equals("error") ? ToneGenerator.TONE_PROP_NACK
                            : ToneGenerator.TONE_PROP_ACK, 100);
                    ToneGenerator started = tone;
                    // Release the generator once the short tone has finished, unless it was replaced meanwhile.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (tone == started) {
                            started.release();
                            tone = null;
                        }
                    }, 180L);
                } catch (RuntimeException ignored) {}
            }
        });
    }

    void close() {
        if (tone != null) { tone.release(); tone = null; }
    }
}
