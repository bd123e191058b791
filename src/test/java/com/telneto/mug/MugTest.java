package com.telneto.mug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;


import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.ralriro.pantry.MainActivity;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MugTest {
    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private int calls;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    /** Posts a call as the web app does and waits for its answer; returns the answer's data. */
    private JSObject call(String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        post(id, method, options);
        return answer(id);
    }

    private void post(String id, String method, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Mug\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    private JSObject answer(String id) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                JSObject result = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                assertTrue(result.getBoolean("success"));
                return result.getJSObject("data", new JSObject());
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }

    @Test
    public void startsTheBridgeWithMugOnTheBaseApp() throws Exception {
        assertTrue(bridge.getPlugin("Mug").getInstance() instanceof Mug);
        assertEquals("public", bridge.getServerBasePath());
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        controller.get().getAssets().open("public/index.html").close();
    }

    @Test
    public void loadingScreenCoversTheWebViewUntilHidden() throws Exception {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        call("showLoadingScreen", "{}");
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Color.parseColor("#2c716c"), ((ColorDrawable) splash.getBackground()).getColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        call("hideLoadingScreen", "{}");
        assertNull(splash.getParent());
    }

    /** Sends the app to the background for that many seconds of the wall clock that Mug reads. */
    private void away(int seconds) throws Exception {
        controller.pause();
        Field lastVisible = Mug.class.getDeclaredField("lastVisible");
        lastVisible.setAccessible(true);
        lastVisible.set(bridge.getPlugin("Mug").getInstance(), new Date(System.currentTimeMillis() - seconds * 1000L));
        controller.resume();
    }

    @Test
    public void biometricsPromptKeepsTheSessionOverALongAbsence() throws Exception {
        call("addSharedData", "{\"data\":{\"user\":\"ann\"}}");
        call("setBiometricPresenting", "{\"isPresenting\":true}");
        away(11);
        assertEquals("ann", call("getSharedData", "{}").getJSObject("data").getString("user"));
    }
}
