/*
 * Hosts a full-screen WebView that loads a bundled page and links a TV remote to it. The page
 * calls in through the "TVSpeak" and "TVDevice" JavaScript interfaces to speak text, play MP3
 * clips from assets, show toasts, read a device id and report which overlay is open.
 * dispatchKeyEvent and onKeyDown read those overlay flags and choose which window.TV* function a
 * key press runs. Honor mode outranks the reset panel, which outranks the skin picker. The
 * activity only asks the page to open or close an overlay. A flag changes only when the page calls
 * back the matching setter.
 */
package com.melsaro.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Created in onCreate and used without null checks by every key handler, so key events are
     * assumed to arrive only after onCreate.
     */
    private WebView web;
    private TextToSpeech tts;
    /**
     * Set only inside onInit. It stays false if the engine fails or neither zh-CN nor the default
     * locale is usable. Written with pendingSpeak under the activity's lock, which speak() holds
     * too.
     */
    private volatile boolean ttsReady = false;
    /**
     * Holds only the latest text: each speak() before TTS is ready overwrites it. It is drained
     * once, inside onInit.
     */
    private String pendingSpeak = null;

    // TV 专属：皮肤选择面板是否展开（打开期间接管遥控）
    private boolean skinPickerOpen = false;
    // 刚关闭皮肤面板的时刻，用于在短时间内忽略 ▼ 键，防止误开重置确认面板
    private long panelClosedAt = 0L;
    // ▼ 重置确认面板是否展开（打开期间接管遥控：长按 OK 2 秒确认 / 返回取消）
    private boolean resetConfirmOpen = false;
    // 荣誉模式是否打开（打开期间接管遥控）
    private boolean honorMode = false;

    // 播放语音片段（assets/voice/*.mp3），用独立 MediaPlayer 走 STREAM_MUSIC
    private MediaPlayer clipPlayer = null;

    // 重置确认需长按 OK 的时长；在本地按 ACTION_DOWN/UP 计时，松手即取消
    private static final long RESET_HOLD_MS = 2000L;
    // 皮肤面板关闭后这段时间内，▼ 不打开重置确认面板
    private static final long PANEL_CLOSE_GUARD_MS = 1500L;
    /**
     * Bound to the main looper so resetHoldRun runs on the UI thread, where evaluateJavascript is
     * called, and dispatchKeyEvent can cancel it with removeCallbacks.
     */
    private final Handler keyHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the first OK press while the reset panel is open and removed on OK release. It
     * checks resetConfirmOpen again because the panel may close during the two-second hold.
     */
    private final Runnable resetHoldRun = new Runnable() {
        @Override
        public void run() {
            // 按住满 RESET_HOLD_MS 未松开才会走到这里
            if (resetConfirmOpen && web != null) {
                // The "window.TVReset &&" guard short-circuits to a falsy value instead of
                // throwing when the page has not defined the object. The same pattern is used for
                // every window.TV* call below.
                web.evaluateJavascript("window.TVReset && window.TVReset.confirm()", null);
            }
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // === 沉浸式全屏 ===
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // === WebView ===
        web = new WebView(this);
        setContentView(web);
        // Applied once the view is set and applied again in onWindowFocusChanged, because the
        // system can show the bars after focus changes.
        hideSystemUI();

        WebSettings ws = web.getSettings();
        // JavaScript must be on both for the page and for the two interfaces added below.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setUseWideViewPort(false);
        ws.setLoadWithOverviewMode(false);
        // Lets the page start audio without a touch gesture, since a TV remote produces key
        // events, not touches.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Refocuses the WebView after every load so remote keys that pass through
                // dispatchKeyEvent reach the page.
                view.requestFocus();
            }
        });

        // JS 控制台输出转发到 logcat，方便排查
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Every console level is logged at error level. Returning true marks the message
                // as handled.
                Log.e("PokerJS", cm.message());
                return true;
            }
        });

        // === TTS（优先中文语音引擎）===
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The TextToSpeech constructor returns at once and the engine binds later, so this
                // callback runs after tts has been assigned.
                Log.e("PokerTTS", "onInit status=" + status);
                if (status == TextToSpeech.SUCCESS) {
                    // 优先用 zh-CN，不支持时退回系统默认语言
                    int r = tts.setLanguage(Locale.CHINA);
                    Log.e("PokerTTS", "setLanguage(zh-CN)=" + r + " engine=" + tts.getDefaultEngine());
                    // Only LANG_MISSING_DATA and LANG_NOT_SUPPORTED count as failure. For example,
                    // if zh-CN returns LANG_NOT_SUPPORTED and the default locale returns
                    // LANG_COUNTRY_AVAILABLE, ok ends up true.
                    boolean ok = (r != TextToSpeech.LANG_MISSING_DATA
                            && r != TextToSpeech.LANG_NOT_SUPPORTED);
                    if (!ok) {
                        int r2 = tts.setLanguage(Locale.getDefault());
                        Log.e("PokerTTS", "fallback setLanguage(default)=" + r2);
                        ok = (r2 != TextToSpeech.LANG_MISSING_DATA
                                && r2 != TextToSpeech.LANG_NOT_SUPPORTED);
                    }
                    tts.setSpeechRate(1.0f);

                    // ttsReady can be false even when status is SUCCESS, if no tried language is
                    // usable.
                    synchronized (MainActivity.this) {
                        ttsReady = ok;
                        if (!ok) {
                            Toast.makeText(MainActivity.this,
                                "未检测到中文语音引擎，倒计时将用提示音代替",
                                Toast.LENGTH_LONG).show();
                        }

                        // 处理等待的语音请求
                        if (pendingSpeak != null) {
                            // The queued text is spoken even when ok is false, because doSpeak only
                            // checks that tts is non-null.
                            String s = pendingSpeak;
                            pendingSpeak = null;
                            doSpeak(s);
                        }
                    }
                } else {
                    // On failure ttsReady stays false, so later speak() calls only overwrite
                    // pendingSpeak.
                    Log.e("PokerTTS", "TTS init FAILED status=" + status);
                }
            }
        });

        // The listener only logs. The id is always "poker_level_up", the one id doSpeak passes.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {
                Log.e("PokerTTS", "onStart: " + id);
            }
            @Override public void onDone(String id) {
                Log.e("PokerTTS", "onDone: " + id);
            }
            @Override public void onError(String id) {
                Log.e("PokerTTS", "onError: " + id);
            }
        });
        // 音量键调节媒体音量（STREAM_MUSIC）
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // === JS 接口：网页调用 TTS、语音片段与遥控状态同步 ===
        web.addJavascriptInterface(new Object() {
            // Bridge methods run on a WebView background thread. The state setters therefore post
            // to the UI thread, where the key handlers read the flags. speak and playClip run
            // directly on the bridge thread.
            @JavascriptInterface
            public void speak(String text) {
                // Locked so that onInit cannot drain the queue between the check and the write.
                synchronized (MainActivity.this) {
                    if (ttsReady && tts != null) {
                        doSpeak(text);
                    } else {
                        // TTS 没就绪时排队
                        pendingSpeak = text;
                    }
                }
            }
            @JavascriptInterface
            public boolean isTtsReady() {
                return ttsReady;
            }
            // Runs synchronously on the bridge thread, including the blocking prepare, so the page
            // gets the real result as its return value.
            @JavascriptInterface
            public boolean playClip(String name) {
                // 成功返回 true，失败返回 false
                return playClipAsset(name);
            }
            @JavascriptInterface
            public void stopClip() {
                // Unlike playClip, stopping is posted to the UI thread and returns before the
                // player is released.
                runOnUiThread(new Runnable() { @Override public void run() { releaseClipPlayer(); } });
            }
            // TV 专属：网页通知"皮肤选择面板打开/关闭"，以便接管遥控
            @JavascriptInterface
            public void setSkinPicker(final boolean open) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        skinPickerOpen = open;
                        // Stamps the close time so the ▼ guard in dispatchKeyEvent can ignore a ▼
                        // that arrives just after the picker closes.
                        if (!open) panelClosedAt = System.currentTimeMillis();
                    }
                });
            }
            // TV 专属：网页请求弹 Toast（空消息忽略）
            @JavascriptInterface
            public void toast(final String msg) {
                // Checked on the calling thread, so an empty message never posts anything.
                if (msg == null || msg.length() == 0) return;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // TV 专属：网页通知"重置确认面板打开/关闭"，以便接管遥控
            @JavascriptInterface
            public void setResetConfirm(final boolean open) {
                // Closing does not cancel a pending resetHoldRun. The runnable re-reads this flag
                // before confirming.
                runOnUiThread(new Runnable() {
                    @Override public void run() { resetConfirmOpen = open; }
                });
            }
            // 荣誉模式开关：打开期间由本地接管遥控
            @JavascriptInterface
            public void setHonorMode(final boolean open) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { honorMode = open; }
                });
            }
        }, "TVSpeak");

        // === JS 接口：设备ID（ANDROID_ID，取不到时退回序列号）===
        web.addJavascriptInterface(new Object() {
            // Falls back from ANDROID_ID to Build.SERIAL when the id is null, shorter than four
            // characters or "unknown". The final fallback is "tvunknown". Any thrown error leaves
            // id as it was.
            @JavascriptInterface
            public String deviceId() {
                String id = "";
                try { id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Throwable t) {}
                if (id == null || id.length() < 4 || "unknown".equalsIgnoreCase(id)) {
                    try { id = Build.SERIAL; } catch (Throwable t) {}
                }
                if (id == null || id.length() < 4) id = "tvunknown";
                // Drops everything outside letters, digits, underscore and hyphen, then
                // lowercases: "A1B2:c3.D4" becomes "a1b2c3d4". The length check happens before
                // this step, so the result can still be shorter than four characters.
                return id.replaceAll("[^A-Za-z0-9_-]", "").toLowerCase();
            }
        }, "TVDevice");

        // === TV 专属：取焦点，保证方向键/遥控能稳定落到 WebView ===
        web.setFocusable(true);
        // Focusable in touch mode too, so the WebView keeps key focus regardless of input mode.
        web.setFocusableInTouchMode(true);

        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        // The window.TVSkin, TVReset, TVHonor and TVRemote objects this activity calls are
        // expected to come from this page.
        web.loadUrl("file:///android_asset/index.html");
    }

    /**
     * 播放 assets/voice/ 下的语音片段（MP3）。
     * Synchronized with releaseClipPlayer, since the page calls this on the bridge thread while
     * stopClip and onDestroy release on the UI thread.
     */
    private synchronized boolean playClipAsset(String name) {
        // The name maps to assets "voice/<name>.mp3". openFd works only for assets stored
        // uncompressed.
        if (name == null || name.length() == 0) return false;
        // isDestroyed is already true while onDestroy runs, so no player is stored after teardown.
        if (isDestroyed()) return false;
        AssetFileDescriptor afd = null;
        MediaPlayer mp = null;
        try {
            afd = getAssets().openFd("voice/" + name + ".mp3");
            // Runs only after openFd succeeds, so a bad name leaves the current clip playing. On
            // success, only one clip ever plays at a time.
            releaseClipPlayer();
            mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // MediaPlayer allows the caller to close the descriptor once setDataSource returns,
            // which the finally block does.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.prepare();
            mp.start();
            // Stored only after start succeeds, so clipPlayer never refers to a player that failed
            // to prepare.
            clipPlayer = mp;
            Log.e("PokerClip", "play " + name + " ok");
            return true;
        } catch (Exception e) {
            Log.e("PokerClip", "play " + name + " FAIL", e);
            // A player that failed to prepare or start is released here, as it was never stored.
            if (mp != null) mp.release();
        } finally {
            // Runs on both the success path and the failure path.
            if (afd != null) {
                try { afd.close(); } catch (Exception e) {}
            }
        }
        return false;
    }

    /**
     * Called before each new clip, from stopClip and from onDestroy.
     */
    private synchronized void releaseClipPlayer() {
        try {
            if (clipPlayer != null) {
                if (clipPlayer.isPlaying()) clipPlayer.stop();
                clipPlayer.release();
            }
        } catch (Exception e) {
        } finally {
            // Cleared even if stop or release throws, so the next call never touches a broken
            // player.
            clipPlayer = null;
        }
    }

    private void doSpeak(String text) {
        if (tts == null || text == null || text.length() == 0) return;
        // QUEUE_FLUSH drops any utterance still playing, so a new announcement always interrupts
        // the previous one.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "poker_level_up");
    }

    private void hideSystemUI() {
        // With the sticky immersive flag, the bars can be revealed by a swipe and then hide again
        // on their own.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUI();
    }

    /**
     * 遥控方向键/OK/返回键的统一入口。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the event. super hands it to the focused WebView and then to
        // onKeyDown.
        int kc = event.getKeyCode();
        // True only for the first ACTION_DOWN, so holding a key fires its action once instead of
        // on every auto-repeat.
        boolean down = (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0);

        // 荣誉模式（优先级最高）：Back 照常处理；↑ / ↓ 翻页，OK 下一项，← / → / 数字键关闭；其余按键忽略
        if (honorMode) {
            // Back goes through super so that onKeyDown can close the honor view.
            if (kc == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
            if (down) {
                if (kc == KeyEvent.KEYCODE_DPAD_UP) {
                    web.evaluateJavascript("window.TVHonor && window.TVHonor.step(-1)", null);
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_DOWN) {
                    web.evaluateJavascript("window.TVHonor && window.TVHonor.step(1)", null);
                    return true;
                }
                if (isOkKey(kc)) {
                    web.evaluateJavascript("window.TVHonor && window.TVHonor.next()", null);
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_DPAD_RIGHT || isDigitKey(kc)) {
                    web.evaluateJavascript("window.TVHonor && window.TVHonor.close()", null);
                    return true;
                }
            }
            // Key-up and repeat events are also consumed here, so the page sees no remote keys
            // while honor mode is on.
            return true;   // 荣誉模式期间其余按键一律忽略
        }

        // 重置确认面板：OK 长按计时交给 keyHandler，松开取消；方向键吞掉；Back 等照常处理
        if (resetConfirmOpen) {
            // OK is traced by raw action so a hold can be timed. Press at t=0 schedules a confirm
            // at t=2000. Release at t=1500 removes it and nothing happens. Holding past t=2000
            // confirms.
            if (isOkKey(kc)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // 只在首次 ACTION_DOWN（repeatCount==0）时开始计时，重复键不重置
                    if (event.getRepeatCount() == 0) {
                        // Clearing first keeps a second fresh press from queuing two confirms.
                        keyHandler.removeCallbacks(resetHoldRun);
                        keyHandler.postDelayed(resetHoldRun, RESET_HOLD_MS);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    keyHandler.removeCallbacks(resetHoldRun);
                    return true;
                }
                return true;
            }
            if (kc == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
            // DPAD_UP, DOWN, LEFT and RIGHT have consecutive key codes, so this range swallows
            // exactly the four arrows.
            if (kc >= KeyEvent.KEYCODE_DPAD_UP && kc <= KeyEvent.KEYCODE_DPAD_RIGHT) return true;
            return super.dispatchKeyEvent(event);
        }

        // 皮肤面板打开期间：由本地接管遥控（左右 选值，上下 换页，OK确认，返回取消）
        if (skinPickerOpen) {
            // Key-up and repeat events skip the branches and fall to the OK check below.
            if (!down) {
                // 松键与重复键交给下方统一处理
            } else if (kc == KeyEvent.KEYCODE_DPAD_LEFT) {
                web.evaluateJavascript("window.TVSkin && window.TVSkin.step(-1)", null);
                return true;
            } else if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                web.evaluateJavascript("window.TVSkin && window.TVSkin.step(1)", null);
                return true;
            } else if (kc == KeyEvent.KEYCODE_DPAD_UP || kc == KeyEvent.KEYCODE_DPAD_DOWN) {
                // ▲ / ▼ = 换设置面板的页
                web.evaluateJavascript("window.TVSkin && window.TVSkin.page()", null);
                return true;
            } else if (isOkKey(kc)) {
                web.evaluateJavascript("window.TVSkin && window.TVSkin.confirm()", null);
                return true;
            }
            // OK 键的松键/重复键一律吞掉
            if (isOkKey(kc)) return true;
            // OK key-up and repeat events were swallowed just above. Every other event, including
            // Back, goes on to normal dispatch.
            return super.dispatchKeyEvent(event);
        }

        // 默认态的本地遥控键
        if (down) {
            // Only fresh presses act here. Key-ups and repeats go straight to super at the end.
            if (isOkKey(kc)) {
                // OK = 启停计时
                toggleTimerByRemote();
                return true;
            } else if (kc == KeyEvent.KEYCODE_DPAD_UP) {
                // ▲ = 皮肤设置
                openSkinPicker();
                return true;
            } else if (kc == KeyEvent.KEYCODE_DPAD_DOWN) {
                // ▼ = 重置比赛；刚关闭皮肤面板的短时间内忽略
                if (System.currentTimeMillis() - panelClosedAt < PANEL_CLOSE_GUARD_MS) return true;
                // Reached only when at least 1500 ms have passed since the picker closed. With a
                // close at t=10000, ▼ at 11200 is ignored and ▼ at 11600 opens the panel. Since
                // panelClosedAt starts at 0, the first ▼ always works.
                web.evaluateJavascript("window.TVReset && window.TVReset.open()", null);
                // The toast shows at once. resetConfirmOpen turns true only when the page calls
                // setResetConfirm(true).
                Toast.makeText(this, "重置比赛：长按 OK 2 秒确认", Toast.LENGTH_SHORT).show();
                return true;
            } else if (kc == KeyEvent.KEYCODE_MENU || kc == KeyEvent.KEYCODE_INFO
                    || kc == KeyEvent.KEYCODE_SETTINGS || kc == KeyEvent.KEYCODE_GUIDE
                    || kc == KeyEvent.KEYCODE_TV_CONTENTS_MENU) {
                // 设置键：不同遥控的设置键分别落在 MENU、INFO、SETTINGS、GUIDE、内容菜单
                openSkinPicker();
                // Remotes report their settings button with different key codes, so all five open
                // the same picker.
                return true;
            } else if (isPlayPauseKey(kc)) {
                // 播放/暂停 = 启停计时
                toggleTimerByRemote();
                return true;
            } else if (kc == KeyEvent.KEYCODE_DPAD_LEFT) {
                // ← = 荣誉殿堂
                web.evaluateJavascript("window.TVHonor && window.TVHonor.open()", null);
                // The arrow keys show a hint toast. The digit keys below open the same views
                // without one.
                Toast.makeText(this, "荣誉殿堂：↑ ↓ 翻场景 · 返回退出", Toast.LENGTH_SHORT).show();
                return true;
            } else if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // → = 月度赛事图
                web.evaluateJavascript("window.TVHonor && window.TVHonor.openMonth()", null);
                Toast.makeText(this, "月度赛事图：↑ ↓ 翻月份 · 返回退出", Toast.LENGTH_SHORT).show();
                return true;
            } else if (kc == KeyEvent.KEYCODE_1) {
                // 数字 1 = 荣誉殿堂（遥控等价）
                web.evaluateJavascript("window.TVHonor && window.TVHonor.open()", null);
                return true;
            } else if (kc == KeyEvent.KEYCODE_2) {
                // 数字 2 = 月度赛事图（遥控等价）
                web.evaluateJavascript("window.TVHonor && window.TVHonor.openMonth()", null);
                return true;
            }
        }
        // Unhandled keys and every key-up in the default state reach the page through normal
        // dispatch.
        return super.dispatchKeyEvent(event);
    }

    // 数字键 1~9
    private boolean isDigitKey(int kc) {
        // KEYCODE_1 through KEYCODE_9 are consecutive codes. KEYCODE_0 is not included.
        return kc >= KeyEvent.KEYCODE_1 && kc <= KeyEvent.KEYCODE_9;
    }

    private void openSkinPicker() {
        // The hint lists the picker's controls. The picker flag changes only when the page calls
        // setSkinPicker.
        web.evaluateJavascript("window.TVSkin && window.TVSkin.open()", null);
        Toast.makeText(this, "设置：← → 选值 · ↑ ↓ 换页(门店/桌台/皮肤) · OK 确认 · 返回取消", Toast.LENGTH_SHORT).show();
    }

    // 判别遥控 OK 键的各个键码
    private boolean isOkKey(int kc) {
        // Remotes send OK as DPAD_CENTER or as one of the Enter codes, so all three count.
        return kc == KeyEvent.KEYCODE_DPAD_CENTER
            || kc == KeyEvent.KEYCODE_ENTER
            || kc == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    // 播放/暂停类媒体键
    private boolean isPlayPauseKey(int kc) {
        // Stop is included too, and it toggles the timer just like play or pause.
        return kc == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || kc == KeyEvent.KEYCODE_MEDIA_PLAY
            || kc == KeyEvent.KEYCODE_MEDIA_PAUSE
            || kc == KeyEvent.KEYCODE_MEDIA_STOP;
    }

    // 让网页切换计时状态，并按返回值提示结果
    private void toggleTimerByRemote() {
        // The script catches its own errors and returns 'ERR' when TVRemote is missing, so the
        // callback always receives a value.
        web.evaluateJavascript(
            "(function(){try{return window.TVRemote?window.TVRemote.toggle():'ERR';}catch(e){return 'ERR';}})()",
            new ValueCallback<String>() {
                // The value arrives JSON-encoded: booleans as "true" or "false", and strings with
                // quotes, so PENDING arrives as "\"PENDING\"". "\"ERR\"", "null" and anything else
                // take the last branch.
                @Override public void onReceiveValue(String r) {
                    String msg;
                    if ("true".equals(r)) msg = "计时已开始";
                    else if ("false".equals(r)) msg = "计时已暂停";
                    else if ("\"PENDING\"".equals(r)) msg = "正在通知服务器…";
                    else msg = "计时控制准备中，请稍候";
                    // The callback runs on the UI thread, so the toast can be shown directly.
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Back arrives here only when dispatchKeyEvent passed it to super and the WebView did not
     * consume it. Overlays are closed in the same order of priority as in dispatchKeyEvent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键：依次关闭打开的面板
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only asks the page to close. honorMode clears when the page calls
            // setHonorMode(false).
            if (honorMode) {
                web.evaluateJavascript("window.TVHonor && window.TVHonor.close()", null);
                return true;
            }
            if (resetConfirmOpen) {
                web.evaluateJavascript("window.TVReset && window.TVReset.close()", null);
                return true;
            }
            if (skinPickerOpen) {
                web.evaluateJavascript("window.TVSkin && window.TVSkin.close()", null);
                return true;
            }
            // 有网页历史则后退
            if (web.canGoBack()) {
                // Only when no overlay is open. Without history, Back falls through to default
                // activity handling.
                web.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Keeps a queued reset confirm from running against a destroyed WebView.
        keyHandler.removeCallbacks(resetHoldRun);
        releaseClipPlayer();
        if (tts != null) {
            tts.stop();
            // stop cuts off any current utterance before shutdown releases the engine.
            tts.shutdown();
        }
        if (web != null) {
            // Destroyed after audio and TTS, so no bridge call is left using a live WebView.
            web.destroy();
        }
        super.onDestroy();
    }
}
