/*
 * Loads the bundled index.html from the source tree into HtmlUnit and calls the page's window.TV*
 * objects directly, as MainActivity does. Before each test, fake bridges are installed that log
 * each call as "name" or "name:arg" in a page-side array; calls() empties that array, so each
 * check sees only the calls made since the previous one. Date.now is replaced with a page variable
 * that later() moves forward before waiting for the page's timers, so the clock tests do not
 * depend on real time.
 */
package com.melsaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the bundled page in HtmlUnit, with recording TVSpeak and TVDevice bridges, and drives it
 * through the same window.TV* calls that MainActivity makes.
 */
public class PageTest {
    /**
     * now is a fixed local time. Every recording bridge returns true, and ready decides what
     * isTtsReady answers.
     */
    private static final String BRIDGES = "var calls = [], ready = false, now = new Date(2026, 11, 16, 20, 0).getTime();"
            + "Date.now = function () { return now; };"
            + "function rec(name) { return function (a) { calls.push(name + (a === undefined ? '' : ':' + a)); return true; }; }"
            + "window.TVSpeak = { speak: rec('speak'), isTtsReady: function () { return ready; },"
            + "  playClip: rec('clip'), stopClip: rec('stopClip'), toast: rec('toast'),"
            + "  setSkinPicker: rec('skin'), setResetConfirm: rec('reset'), setHonorMode: rec('honor') };"
            + "window.TVDevice = { deviceId: function () { return 'dev42'; } };";

    private WebClient client;
    private HtmlPage page;

    @Before
    public void load() throws Exception {
        client = new WebClient();
        // The relative path resolves against the working directory, so the tests must run from the
        // project root.
        page = client.getPage(new File("src/main/assets/index.html").toURI().toURL());
        js(BRIDGES);
    }

    @After
    public void close() {
        client.close();
    }

    private Object js(String script) {
        return page.executeJavaScript(script).getJavaScriptResult();
    }

    /** The bridge calls made since the last look. */
    private String calls() {
        // splice(0) removes every entry and returns it, leaving the array empty for the next look.
        return (String) js("calls.splice(0).join('|')");
    }

    private String text(String id) {
        return page.getElementById(id).asNormalizedText();
    }

    /** Moves the page's time on and lets its own timer run. */
    private void later(long ms) {
        js("now += " + ms);
        // Waits up to 600 ms of real time so that the page's timer can see the new time.
        client.waitForBackgroundJavaScript(600);
    }

    @Test
    public void toggleStartsAndPausesTheClock() {
        assertEquals(true, js("TVRemote.toggle()"));
        assertEquals("进行中", text("state"));
        later(61000);
        // Starting from 15:00, 61 s of running time shows 13:59.
        assertEquals("13:59", text("time"));
        assertEquals(false, js("TVRemote.toggle()"));
        assertEquals("stopClip", calls());
        // While the clock is paused, moving time on leaves the display unchanged.
        later(60000);
        assertEquals("13:59", text("time"));
        assertEquals("已暂停", text("state"));
    }

    @Test
    public void levelChangeAndLastSecondsAreAnnouncedBySpeechOrClips() {
        js("ready = true; TVRemote.toggle()");
        // 15 min 1 s of running time puts the clock into level 2, which is announced by speech
        // because ready is true.
        later(15 * 60000 + 1000);
        assertEquals("第 2 级", text("level"));
        assertEquals("50 / 100", text("blinds"));
        assertEquals("speak:第2级，盲注 50 100", calls());
        // Elapsed time is now 901 s plus 896.5 s, which leaves 2.5 s in level 2, and the page
        // speaks "3".
        later(15 * 60000 - 1000 - 2500);
        assertEquals("speak:3", calls());

        js("ready = false");
        later(2500);
        // With ready false, the change to level 3 plays the level clip instead of speaking.
        assertEquals("clip:level", calls());
        assertEquals("第 3 级", text("level"));
        later(15 * 60000 - 4500);
        // 4.5 s are left in level 3, and the countdown plays a tick clip.
        assertEquals("clip:tick", calls());
    }

    @Test
    public void pickerAppliesChoicesOnConfirmKeepsThemAndDropsThemOnClose() throws Exception {
        js("TVSkin.open()");
        assertEquals("skin:true", calls());
        assertTrue(text("device").contains("dev42"));
        js("TVSkin.step(1); TVSkin.page(); TVSkin.step(-1); TVSkin.page(); TVSkin.step(1)");
        // The mix of step and page calls moves between fields; each field keeps its own choice.
        assertEquals("深夜蓝", text("skinValue"));
        js("TVSkin.page()");
        assertEquals("门店 2", text("skinValue"));
        js("TVSkin.confirm()");
        assertEquals("skin:false|toast:设置已保存", calls());
        assertEquals("门店 2 · 桌台 20", text("head"));

        // Reloading within the same client keeps the confirmed choices.
        page = client.getPage(page.getUrl());
        js(BRIDGES);
        assertEquals("门店 2 · 桌台 20", text("head"));
        assertTrue(((String) js("document.body.style.background")).contains("rgb(11, 29, 58)"));
        // A step that is followed by close, not confirm, is dropped.
        js("TVSkin.open(); TVSkin.step(1); TVSkin.close()");
        assertEquals("skin:true|skin:false", calls());
        assertEquals("门店 2 · 桌台 20", text("head"));
        js("TVSkin.open()");
        assertEquals("门店 2", text("skinValue"));
    }

    @Test
    public void resetRecordsTheMatchForTheHonorHallAndTheMonthlyChart() {
        js("TVHonor.open()");
        assertEquals("暂无比赛记录", text("honorBody"));
        js("TVHonor.close(); TVHonor.openMonth(); TVHonor.close()");
        assertEquals("honor:true|honor:false|honor:true|honor:false", calls());

        js("TVRemote.toggle()");
        // After 20 minutes the clock is in level 2, and the level clip plays.
        later(20 * 60000);
        js("TVReset.open(); TVReset.confirm()");
        assertEquals("clip:level|reset:true|stopClip|reset:false|toast:比赛已重置", calls());
        assertEquals("第 1 级", text("level"));
        assertEquals("15:00", text("time"));
        assertEquals("已暂停", text("state"));
        later(24 * 3600000);
        // A day later, two more resets add two more records, three in all.
        js("TVReset.open(); TVReset.confirm(); TVReset.open(); TVReset.confirm()");

        js("TVHonor.open()");
        assertEquals("1 / 3", text("honorPage"));
        assertTrue(text("honorBody").startsWith("2026-12-17"));
        // step(5) from page 1 stops at page 3 of 3; next() from the last page wraps round to the
        // first.
        js("TVHonor.step(5)");
        assertEquals("3 / 3", text("honorPage"));
        assertTrue(text("honorBody").contains("2026-12-16 · 门店 1 · 桌台 1"));
        assertTrue(text("honorBody").contains("到达第 2 级 (50 / 100) · 用时 20 分钟"));
        js("TVHonor.next()");
        assertEquals("1 / 3", text("honorPage"));

        js("TVHonor.close(); TVHonor.openMonth()");
        assertEquals("2026年12月", text("honorBody"));
        assertEquals("1 / 1", text("honorPage"));
        // The chart has one span per day of the month; the zero-based spans 15 and 16 hold the
        // counts 1 and 2 for the two days that had resets.
        assertEquals(31, js("document.querySelectorAll('#chart span').length"));
        assertEquals("1", js("document.querySelectorAll('#chart span')[15].innerHTML"));
        assertEquals("2", js("document.querySelectorAll('#chart span')[16].innerHTML"));
    }
}
