/*
 * Drives the app's preference-style bridge actions through a Page, which dispatches each action to
 * the native bridge and waits for the reply script. The actions covered are drafts, per-account
 * onboarding progress, and sound and haptic feedback settings. Two of the three tests sign in with
 * Calls.login first, since drafts and onboarding are kept per signed-in account. The feedback test
 * reads Robolectric's shadows of the tone generator and the decor view to see what playing a cue
 * actually did.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.HapticFeedbackConstants;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * RecordingWebView takes the place of WebView's shadow so every script the app evaluates is kept
 * and can be awaited by Page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class PreferencesTest {
    /**
     * A draft under this key is expected to be accepted, while the same shape with a plain "x" in
     * place of Calls.HEX gets an empty reply.
     */
    private static final String CASE_KEY = "case:" + Calls.HEX + ":Identity check";

    @Test public void draftsKeepOnlyListedKeysWithoutPasswordsWithinTheCap() throws Exception {
        Page page = new Page();
        Calls.login(page, "l1");
        // The password field is stripped before storing, so the reply's data keeps only the name.
        JSONObject saved = page.call("saveDraft", "{\"key\":\"" + CASE_KEY + "\",\"data\":{\"name\":\"Ana\",\"password\":\"secret\"}}");
        assertEquals("{\"name\":\"Ana\"}", saved.getJSONObject("data").toString());
        // Reading back shows that the stripped form, not the submitted one, is what was stored.
        assertEquals("{\"name\":\"Ana\"}", page.call("getDraft", "{\"key\":\"" + CASE_KEY + "\"}").getJSONObject("data").toString());
        // A key whose id part is not in the expected form gets an empty object rather than an
        // error, and nothing comes back with data.
        assertEquals("{}", page.call("saveDraft", "{\"key\":\"case:x:Identity check\",\"data\":{\"a\":1}}").toString());
        // A 16,000-character value puts the draft past the size cap; only that this size exceeds
        // the cap is checked, not the exact limit.
        assertEquals("Draft is too large.", page.call("saveDraft", "{\"key\":\"New claim\",\"data\":{\"a\":\"" + "x".repeat(16_000) + "\"}}").getString("error"));
        // After deletion the data is an empty object, the same shape getDraft gives for a key
        // never saved.
        assertEquals("{}", page.call("deleteDraft", "{\"key\":\"" + CASE_KEY + "\"}").getJSONObject("data").toString());
    }

    @Test public void onboardingProgressIsKeptPerOwner() throws Exception {
        Page page = new Page();
        Calls.login(page, "l1");
        // The reply is the stored progress object itself, with no wrapper around it.
        assertEquals("{\"step\":3}", page.call("onboarding", "{\"progress\":{\"step\":3}}").toString());
        Calls.login(page, "l2");
        // An empty body reads progress without changing it, and the second account sees none.
        assertEquals("{}", page.call("onboarding", "{}").toString());
        Calls.login(page, "l1");
        assertEquals("{\"step\":3}", page.call("onboarding", "{}").toString());
    }

    @Test public void feedbackFollowsItsSettingsAndTheRingerMode() throws Exception {
        Page page = new Page();
        // Fields left out of the body keep their earlier value, so haptic is still false here.
        assertEquals("{\"sound\":true,\"haptic\":false}", page.call("feedbackSettings", "{\"sound\":true}").toString());
        assertEquals("{\"sound\":true,\"haptic\":true}", page.call("feedbackSettings", "{\"haptic\":true}").toString());
        // A non-boolean value refuses the whole body: the next read still shows haptic true, so
        // the false sent alongside it was not applied either.
        assertTrue(page.call("feedbackSettings", "{\"sound\":\"loud\",\"haptic\":false}").has("error"));
        assertTrue(page.call("feedbackSettings", "{}").getBoolean("haptic"));
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        page.call("feedbackPlay", "{\"kind\":\"error\"}");
        // settle(0) runs the main looper so any work the call posted has run before the checks.
        page.settle(0);
        // An error cue plays exactly one tone and performs the VIRTUAL_KEY haptic on the decor
        // view.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(page.activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        page.call("feedbackPlay", "{}");
        page.settle(0);
        // With the ringer in vibrate mode the second cue plays no tone, so the count of played
        // tones stays at one.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
