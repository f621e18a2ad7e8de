package com.melsaro.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (see README): launches the app from the manifest's launcher entry as the TV does, then
 * presses the remote keys named in -Dkeys, printing what the activity asked of the page and the
 * toast it showed. Robolectric stands in for the TV and runs no page JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class TvStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("started " + name + " showing " + web.getLastLoadedUrl());

        for (String key : System.getProperty("keys", "").trim().split("[\\s,]+")) {
            if (key.isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
            ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null);
            ShadowToast.reset();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(key + ": page <- " + web.getLastEvaluatedJavascript()
                    + " | toast: " + ShadowToast.getTextOfLatestToast()
                    + (activity.isFinishing() ? " | activity finished" : ""));
        }
    }
}
