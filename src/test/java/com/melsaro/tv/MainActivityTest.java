/*
 * Drives MainActivity under Robolectric through its key dispatch and its two JavaScript bridges,
 * and checks which window.TV* calls it asks the WebView to run. Before each test, launch()
 * resolves the TV launcher intent, sets up the activity and takes the WebView as the content
 * view's first child. press() and pressJs() send a down/up pair and drain the main looper; call()
 * invokes a bridge method reflectively and also drains it. Many tests first evaluate a dummy
 * "none" script, so a later check on the last evaluated script proves that no new page call was
 * made.
 */
package com.melsaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.KeyEvent.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the activity's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "com.melsaro.tv")
public class MainActivityTest {
    /**
     * Kept so the teardown test can drive pause, stop and destroy on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The WebView found in launch(); its shadow records the last loaded URL, the last evaluated
     * script with its callback, and the registered bridges.
     */
    private WebView web;
    private ShadowWebView shadowWeb;

    @Before
    public void launch() {
        // Starts the activity the way the launcher does: through the manifest's TV launcher entry.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Fails setup if the manifest's leanback launcher entry resolves to any class other than
        // MainActivity.
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Relies on the WebView being the first child of android.R.id.content; if a wrapper layout
        // were put there, this cast would throw.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowWeb = shadowOf(web);
        // On a TV the wall clock is far past 0; keep the ▼ guard's start value out of reach here too.
        idle(2000);
    }

    private boolean press(int keyCode) {
        // Only the down event's result is returned; the up event's result is dropped.
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    private String pressJs(int keyCode) {
        press(keyCode);
        // If the press evaluated nothing, this still returns whatever script ran before it.
        return shadowWeb.getLastEvaluatedJavascript();
    }

    /** Presses a key and checks that the activity ran the guarded window.TV* call on the page. */
    private void assertRuns(String call, int keyCode) {
        String object = call.substring(0, call.indexOf('.'));
        // For "TVSkin.open()" the object is "TVSkin", so the expected script is "window.TVSkin &&
        // window.TVSkin.open()".
        assertEquals("window." + object + " && window." + call, pressJs(keyCode));
    }

    private Object call(String bridge, String method, Object... args) throws Exception {
        Object target = shadowWeb.getJavascriptInterface(bridge);
        // Matches by name only, ignoring parameter types, and invokes the first public method
        // found with that name.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                // Draining the looper here lets any work the bridge posted to the UI thread finish
                // before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    private void idle(long ms) {
        // Advances Robolectric's clock and runs main-looper tasks as they come due; the timed OK
        // hold and the ▼ guard depend on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launchesFullScreenPageWithBothBridges() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // The page is the bundled asset, loaded with JavaScript enabled and both bridges
        // registered.
        assertEquals("file:///android_asset/index.html", shadowWeb.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowWeb.getJavascriptInterface("TVSpeak"));
        assertNotNull(shadowWeb.getJavascriptInterface("TVDevice"));
    }

    @Test
    public void okAndMediaKeysToggleTheClockAndToastTheAnswer() {
        // Each row pairs a value the page's toggle might return with the toast expected for it;
        // row i is driven by keys[i], so each of the five OK and media keys is pressed once.
        String[][] answers = {{"true", "计时已开始"}, {"false", "计时已暂停"},
                {"\"PENDING\"", "正在通知服务器…"}, {"\"ERR\"", "计时控制准备中，请稍候"}, {"null", "计时控制准备中，请稍候"}};
        int[] keys = {KEYCODE_DPAD_CENTER, KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER,
                KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_STOP};
        for (int i = 0; i < answers.length; i++) {
            assertTrue(pressJs(keys[i]).contains("window.TVRemote.toggle()"));
            // Feeds the value to the callback the activity passed with evaluateJavascript, as a
            // real WebView would.
            shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue(answers[i][0]);
            assertEquals(answers[i][1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void settingsPickerOpensAndTakesTheRemoteWhileOpen() throws Exception {
        // With the picker closed, UP opens it and shows a toast that starts with the settings
        // label.
        assertRuns("TVSkin.open()", KEYCODE_DPAD_UP);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("设置"));
        // Clearing the last script makes the GUIDE assertion prove that a fresh call was made.
        web.evaluateJavascript("none", null);
        assertRuns("TVSkin.open()", KEYCODE_GUIDE);

        // The page reports the picker open; from here the arrows, OK and BACK are routed to
        // TVSkin.
        call("TVSpeak", "setSkinPicker", true);
        assertRuns("TVSkin.step(-1)", KEYCODE_DPAD_LEFT);
        assertRuns("TVSkin.step(1)", KEYCODE_DPAD_RIGHT);
        assertRuns("TVSkin.page()", KEYCODE_DPAD_DOWN);
        assertRuns("TVSkin.confirm()", KEYCODE_ENTER);
        // The up half of OK is consumed too while the picker is open.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_ENTER)));
        assertRuns("TVSkin.close()", KEYCODE_BACK);
        // BACK closes the picker instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downOpensResetAndHoldingOkTwoSecondsConfirms() throws Exception {
        assertRuns("TVReset.open()", KEYCODE_DPAD_DOWN);
        assertEquals("重置比赛：长按 OK 2 秒确认", ShadowToast.getTextOfLatestToast());

        // With the reset panel reported open, holding OK starts the confirm countdown; no up event
        // is ever sent here.
        call("TVSpeak", "setResetConfirm", true);
        activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER));
        // At 1999 ms the last script is still the open call; one more millisecond reaches 2000 ms
        // and confirm runs.
        idle(1999);
        assertEquals("window.TVReset && window.TVReset.open()", shadowWeb.getLastEvaluatedJavascript());
        idle(1);
        assertEquals("window.TVReset && window.TVReset.confirm()", shadowWeb.getLastEvaluatedJavascript());
    }

    @Test
    public void resetHoldIsCancelledByReleaseOrByThePanelClosing() throws Exception {
        call("TVSpeak", "setResetConfirm", true);
        web.evaluateJavascript("none", null);
        activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER));
        idle(1500);
        // Releasing OK at 1500 ms cancels the hold, so 3000 more ms pass without a confirm.
        activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_DPAD_CENTER));
        idle(3000);
        assertEquals("none", shadowWeb.getLastEvaluatedJavascript());

        activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER));
        idle(1000);
        // The second hold is cancelled by the page reporting the panel closed, not by a key
        // release.
        call("TVSpeak", "setResetConfirm", false);
        idle(3000);
        assertEquals("none", shadowWeb.getLastEvaluatedJavascript());
    }

    @Test
    public void downIsIgnoredForASecondAndAHalfAfterThePickerCloses() throws Exception {
        call("TVSpeak", "setSkinPicker", true);
        idle(2000);
        call("TVSpeak", "setSkinPicker", false);
        web.evaluateJavascript("none", null);
        // The picker closed 1400 ms ago, so DOWN is still within the 1.5 s guard: it is consumed
        // but evaluates nothing.
        idle(1400);
        assertTrue(press(KEYCODE_DPAD_DOWN));
        assertEquals("none", shadowWeb.getLastEvaluatedJavascript());
        idle(100);
        // At 1500 ms the guard has ended and DOWN opens the reset panel again.
        assertRuns("TVReset.open()", KEYCODE_DPAD_DOWN);
    }

    @Test
    public void arrowsAndDigitsOpenTheHonorViews() {
        assertRuns("TVHonor.open()", KEYCODE_DPAD_LEFT);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("荣誉殿堂"));
        assertRuns("TVHonor.openMonth()", KEYCODE_DPAD_RIGHT);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("月度赛事图"));
        // Digits 1 and 2 do the same as LEFT and RIGHT.
        assertRuns("TVHonor.open()", KEYCODE_1);
        assertRuns("TVHonor.openMonth()", KEYCODE_2);
    }

    @Test
    public void honorModeTakesEveryKey() throws Exception {
        call("TVSpeak", "setHonorMode", true);
        // In honor mode UP and DOWN page through the view and OK advances with next().
        assertRuns("TVHonor.step(-1)", KEYCODE_DPAD_UP);
        assertRuns("TVHonor.step(1)", KEYCODE_DPAD_DOWN);
        assertRuns("TVHonor.next()", KEYCODE_DPAD_CENTER);
        // LEFT, RIGHT, a digit and BACK each close the honor view.
        for (int kc : new int[] {KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_9, KEYCODE_BACK}) {
            web.evaluateJavascript("none", null);
            assertRuns("TVHonor.close()", kc);
        }
        web.evaluateJavascript("none", null);
        // MENU and 0 are consumed yet produce no page call, and no toast has been shown during the
        // whole test.
        assertTrue(press(KEYCODE_MENU));
        assertTrue(press(KEYCODE_0));
        assertEquals("none", shadowWeb.getLastEvaluatedJavascript());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void honorOutranksResetWhichOutranksThePicker() throws Exception {
        call("TVSpeak", "setSkinPicker", true);
        call("TVSpeak", "setResetConfirm", true);
        call("TVSpeak", "setHonorMode", true);
        // With all three modes open, keys go to the honor view first.
        assertRuns("TVHonor.step(-1)", KEYCODE_DPAD_UP);
        assertRuns("TVHonor.close()", KEYCODE_BACK);
        call("TVSpeak", "setHonorMode", false);
        web.evaluateJavascript("none", null);
        // With honor off, the reset panel takes priority over the picker: LEFT reaches neither
        // TVSkin nor TVReset.
        assertEquals("none", pressJs(KEYCODE_DPAD_LEFT));
        assertRuns("TVReset.close()", KEYCODE_BACK);
        call("TVSpeak", "setResetConfirm", false);
        // Only when reset is also off does BACK reach the picker.
        assertRuns("TVSkin.close()", KEYCODE_BACK);
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        // With history available, BACK calls goBack once and the activity stays; without history
        // the goBack count stays at 1 and the activity finishes.
        shadowWeb.setCanGoBack(true);
        press(KEYCODE_BACK);
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWeb.setCanGoBack(false);
        press(KEYCODE_BACK);
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private ShadowTextToSpeech tts() {
        // The engine is the last TextToSpeech created, which here is the one the activity made at
        // launch.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void speechWaitsForTheEngineThenSpeaksInChinese() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // Both speak calls come before the engine is initialised, so nothing is spoken yet.
        call("TVSpeak", "speak", "第一级");
        call("TVSpeak", "speak", "第二级");
        assertNull(tts().getLastSpokenText());
        assertEquals(false, call("TVSpeak", "isTtsReady"));

        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Only the second text is spoken after init, so at most one pending text is kept and a
        // newer one replaces it.
        assertEquals(List.of("第二级"), tts().getSpokenTextList());
        assertEquals(Locale.CHINA, tts().getCurrentLanguage());
        assertEquals(true, call("TVSpeak", "isTtsReady"));
        call("TVSpeak", "speak", "5");
        assertEquals("5", tts().getLastSpokenText());
    }

    @Test
    public void speechFallsBackToTheDefaultLocaleOrToastsWhenNoneIsUsable() throws Exception {
        // No locale has been made available, so neither Chinese nor the default locale works: the
        // bridge reports not ready and a toast explains the fallback.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(false, call("TVSpeak", "isTtsReady"));
        assertEquals("未检测到中文语音引擎，倒计时将用提示音代替", ShadowToast.getTextOfLatestToast());

        // Clearing the toasts lets the second init prove it shows none.
        ShadowToast.reset();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Once the default locale is available, a second init picks it and speech becomes ready.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(true, call("TVSpeak", "isTtsReady"));
        assertEquals(Locale.getDefault(), tts().getCurrentLanguage());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechStaysQueuedWhenTheEngineFails() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        call("TVSpeak", "speak", "第一级");
        // After an engine error the queued text is never spoken and the bridge stays not ready.
        tts().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(false, call("TVSpeak", "isTtsReady"));
        assertNull(tts().getLastSpokenText());
    }

    /** Gives every clip media info, as the device's decoder would, and collects the players made. */
    private static List<MediaPlayer> recordPlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        // Gives every source a 500 ms duration and no preparation delay, so a player can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    @Test
    public void playsShippedClipsAndRefusesUnknownOnes() throws Exception {
        List<MediaPlayer> players = recordPlayers();

        assertEquals(true, call("TVSpeak", "playClip", "tick"));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // An unknown name and an empty name are both refused and leave the current player playing.
        assertEquals(false, call("TVSpeak", "playClip", "nope"));
        assertEquals(false, call("TVSpeak", "playClip", ""));
        assertTrue(players.get(0).isPlaying());

        // Starting another clip releases the previous player, which ends in the END state.
        assertEquals(true, call("TVSpeak", "playClip", "level"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        call("TVSpeak", "stopClip");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // A clip the decoder cannot read fails and its player is released, not leaked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertEquals(false, call("TVSpeak", "playClip", "tick"));
        // The third player created, the one for the unreadable clip, is in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
    }

    @Test
    public void pageToastsShowAndEmptyOnesAreIgnored() throws Exception {
        call("TVSpeak", "toast", "");
        // An empty text shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        call("TVSpeak", "toast", "设置已保存");
        assertEquals("设置已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceIdIsCleanedAndFallsBackToSerialThenTvunknown() throws Exception {
        android.content.ContentResolver cr = activity.getContentResolver();
        // Colons and dots are removed and letters lower-cased: "A1B2:c3.D4" becomes "a1b2c3d4".
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "A1B2:c3.D4");
        assertEquals("a1b2c3d4", call("TVDevice", "deviceId"));

        // An ANDROID_ID of "unknown" makes the serial the source; it is lower-cased and keeps its
        // hyphen, so "SER-99x" gives "ser-99x".
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER-99x");
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "unknown");
        assertEquals("ser-99x", call("TVDevice", "deviceId"));
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "abc");
        // With a null ANDROID_ID and the serial "abc", the result is the fixed "tvunknown".
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, null);
        assertEquals("tvunknown", call("TVDevice", "deviceId"));
    }

    @Test
    public void pageConsoleIsLoggedUnderPokerJS() {
        shadowWeb.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("level 2", "index.html", 1, ConsoleMessage.MessageLevel.LOG));
        // Page console messages go to the log under the PokerJS tag.
        assertEquals("level 2", ShadowLog.getLogsForTag("PokerJS").get(0).msg);
    }

    @Test
    public void destroyCancelsTheHoldAndReleasesEverything() throws Exception {
        List<MediaPlayer> players = recordPlayers();
        call("TVSpeak", "playClip", "tick");
        call("TVSpeak", "setResetConfirm", true);
        web.evaluateJavascript("none", null);
        // A reset hold is in progress and a clip is playing when the activity is torn down.
        activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER));

        controller.pause().stop().destroy();
        // If the hold survived destroy, confirm would run well within these 3000 ms.
        idle(3000);
        assertEquals("none", shadowWeb.getLastEvaluatedJavascript());
        // Teardown releases the player, shuts down speech and destroys the WebView.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(tts().isShutdown());
        assertTrue(shadowWeb.wasDestroyCalled());
        // A late call from the page after teardown starts no player.
        assertEquals(false, call("TVSpeak", "playClip", "tick"));
        // The only player is the one started before teardown.
        assertEquals(1, players.size());
    }
}
