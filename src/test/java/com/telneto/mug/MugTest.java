/*
 * Drives the Mug Capacitor plugin from Robolectric tests the way the web app would: each call is
 * posted as a JSON message to the bridge's JavaScript interface. Its reply is then picked out of
 * the web view's last evaluated script by callback id. Updates are simulated through the shadow
 * DownloadManager: the test writes the zip to the requested destination itself and broadcasts
 * completion. Absences are faked by backdating Mug's private lastVisible field between pause and
 * resume. Each test starts a fresh activity, so plugin state carries over only within a single
 * test.
 */
package com.telneto.mug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;


import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.ralriro.pantry.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MugTest {
    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    /**
     * Counter behind the numeric callback ids "1", "2" and so on; named ids such as "install" or
     * "broken" can never clash with them.
     */
    private int calls;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the bridge already
        // exists and its first page has loaded.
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
        // The options text is spliced in unquoted, so callers must pass a valid JSON object such
        // as "{}".
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Mug\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Lets the main looper and Capacitor's plugin thread run until the condition holds. */
    private void until(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, roughly five seconds. The condition is checked before the
        // first sleep, so a condition that already holds costs no wait.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop so that running out of rounds fails with "timed out"
        // rather than returning silently.
        assertTrue("timed out", condition.call());
    }

    private JSObject answer(String id) throws Exception {
        JSObject result = result(id);
        // Any rejected call fails the test here; tests that expect a rejection use result()
        // instead.
        assertTrue(result.getBoolean("success"));
        return result.getJSObject("data", new JSObject());
    }

    private JSObject result(String id) throws Exception {
        // Only the most recently evaluated script is inspected, so each posted call must be
        // awaited before the next reply can overwrite it.
        until(() -> String.valueOf(shadowOf(bridge.getWebView()).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')' of the evaluated script; for a
        // script of the form f({...}) this is the {...} reply object.
        return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private static void zip(File file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry's content is its own name, so "a/b.txt" unpacks to a file whose text
                // is "a/b.txt".
                out.write(entry.getBytes());
            }
        }
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Asks for the update; as the phone would, puts the zip where the request says and announces it complete. */
    private File install(String version) throws Exception {
        post("install", "tryToUpdate", update(version));
        // tryToUpdate runs off the test thread, so the test must wait for the request to be
        // enqueued before reading it.
        until(() -> downloads().getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("https://updates.test/app.zip", request.getUri().toString());
        File zip = new File(request.getDestination().getPath());
        assertEquals("package.zip", zip.getName());
        // The test plays the download itself by writing a valid archive at the destination Mug
        // chose.
        zip(zip, "home/index.html");
        controller.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Mug is expected to unpack only after this broadcast arrives; the call's success answer
        // then confirms the install.
        answer("install");
        // The unpacked package folder sits next to package.zip.
        return new File(zip.getParentFile(), "package");
    }

    private static String update(String version) {
        return "{\"data\":{\"source\":\"https://updates.test/app.zip\",\"installingVersion\":\"" + version + "\"}}";
    }

    @Test
    public void startsTheBridgeWithMugOnTheBaseApp() throws Exception {
        assertTrue(bridge.getPlugin("Mug").getInstance() instanceof Mug);
        assertEquals("public", bridge.getServerBasePath());
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // open() throws if the bundled asset is absent, which fails the test.
        controller.get().getAssets().open("public/index.html").close();
    }

    @Test
    public void loadingScreenCoversTheWebViewUntilHidden() throws Exception {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        call("showLoadingScreen", "{}");
        // The overlay is expected to be the last child added to the content view.
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Color.parseColor("#2c716c"), ((ColorDrawable) splash.getBackground()).getColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        call("hideLoadingScreen", "{}");
        // Hiding must detach the overlay view, not just make it invisible.
        assertNull(splash.getParent());
    }

    /** Sends the app to the background for that many seconds of the wall clock that Mug reads. */
    private void away(int seconds) throws Exception {
        controller.pause();
        Field lastVisible = Mug.class.getDeclaredField("lastVisible");
        lastVisible.setAccessible(true);
        // Set between pause and resume so that resume sees the backdated value; for 11 seconds
        // this is the current time minus 11000 ms.
        lastVisible.set(bridge.getPlugin("Mug").getInstance(), new Date(System.currentTimeMillis() - seconds * 1000L));
        controller.resume();
    }

    @Test
    public void biometricsPromptKeepsTheSessionOverALongAbsence() throws Exception {
        call("addSharedData", "{\"data\":{\"user\":\"ann\"}}");
        call("setBiometricPresenting", "{\"isPresenting\":true}");
        // Eleven seconds would otherwise clear shared data (see locksAfterTenSecondsAway), but a
        // presenting biometric prompt keeps the session.
        away(11);
        assertEquals("ann", call("getSharedData", "{}").getJSObject("data").getString("user"));
    }

    @Test
    public void askingForTheInstalledVersionAgainKeepsThePackage() throws Exception {
        call("initSetup", "{}");
        File installed = install("8.0.0");
        call("tryToUpdate", update("8.0.0"));
        // Asking for the version already installed enqueues no second download, so the count stays
        // at 1.
        assertEquals(1, downloads().getRequestCount());
        assertTrue(new File(installed, "home/index.html").isFile());
    }

    @Test
    public void oneTimeSplashIsFalseOnlyTheFirstTime() throws Exception {
        assertFalse(call("oneTimeSplash", "{}").getBoolean("data"));
        // The flag persists, so every call after the first returns true.
        assertTrue(call("oneTimeSplash", "{}").getBoolean("data"));
    }

    @Test
    public void destinationComesBackAsSet() throws Exception {
        // Before any setDestination, the destination app defaults to "home".
        assertEquals("home", call("getDestination", "{}").getString("app"));
        call("setDestination", "{\"page\":\"list\",\"meta\":\"7\",\"app\":\"shop\"}");
        assertEquals("{\"page\":\"list\",\"meta\":\"7\",\"app\":\"shop\"}", call("getDestination", "{}").toString());
        call("setDestination", "{\"page\":\"cart\",\"app\":\"shop\"}");
        // A new destination replaces the old one entirely instead of merging with it, so the
        // earlier meta is gone.
        assertFalse(call("getDestination", "{}").has("meta"));
    }

    @Test
    public void sharedDataComesBackUntilCleared() throws Exception {
        call("addSharedData", "{\"data\":{\"user\":\"ann\"}}");
        assertEquals("{\"user\":\"ann\"}", call("getSharedData", "{}").getJSObject("data").toString());
        call("clearSharedData", "{}");
        assertEquals("{}", call("getSharedData", "{}").getJSObject("data").toString());
    }

    @Test
    public void loadAppServesTheDestinationAppOrTheBaseApp() throws Exception {
        call("loadApp", "{}");
        // With the default destination, loadApp serves the destination app's folder inside the
        // bundled assets. An authRedirect or an empty app name falls back to the base app.
        assertEquals("public/home", bridge.getServerBasePath());
        call("loadApp", "{\"authRedirect\":true}");
        assertEquals("public", bridge.getServerBasePath());
        call("setDestination", "{\"page\":\"\",\"app\":\"\"}");
        call("loadApp", "{}");
        assertEquals("public", bridge.getServerBasePath());
    }

    @Test
    public void locksAfterTenSecondsAway() throws Exception {
        call("addSharedData", "{\"data\":{\"user\":\"ann\"}}");
        call("loadApp", "{}");
        // Nine seconds away stays under the limit, so data and served app are kept; eleven seconds
        // clears shared data and returns to the base app.
        away(9);
        assertEquals("ann", call("getSharedData", "{}").getJSObject("data").getString("user"));
        assertEquals("public/home", bridge.getServerBasePath());
        away(11);
        assertEquals("{}", call("getSharedData", "{}").getJSObject("data").toString());
        assertEquals("public", bridge.getServerBasePath());
    }

    @Test
    public void updateIsInstalledServedAndRemoved() throws Exception {
        // With nothing installed, updateInfo comes back as the string "null".
        assertEquals("null", call("getInstalledVersion", "{}").getString("updateInfo"));
        call("initSetup", "{}");
        File installed = install("8.0.0");
        assertTrue(new File(installed, "home/index.html").isFile());
        assertEquals("8.0.0", call("getInstalledVersion", "{}").getJSObject("updateInfo").getString("installingVersion"));
        call("loadApp", "{}");
        // Once installed, the destination app is served from the package folder instead of the
        // assets.
        assertEquals(installed.getPath() + "/home", bridge.getServerBasePath());
        call("removeOTAInstallations", "{}");
        assertFalse(installed.exists());
        assertEquals("null", call("getInstalledVersion", "{}").getString("updateInfo"));
        call("loadApp", "{}");
        // After removal, loadApp falls back to the bundled assets.
        assertEquals("public/home", bridge.getServerBasePath());
    }

    @Test
    public void brokenOrMissingDownloadIsRejectedAndTheAssetsAreServed() throws Exception {
        call("initSetup", "{}");
        install("8.0.0");
        post("broken", "tryToUpdate", update("9.0.0"));
        until(() -> downloads().getRequestCount() == 2);
        File whole = new File(controller.get().getCacheDir(), "whole.zip");
        zip(whole, "home/index.html");
        // Writes only the first 50 bytes of a valid archive to the second request's destination,
        // leaving a truncated zip.
        Files.write(Paths.get(shadowOf(downloads().getRequest(1)).getDestination().getPath()), Arrays.copyOf(Files.readAllBytes(whole.toPath()), 50));
        controller.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertFalse(result("broken").getBoolean("success"));
        // After the failed update, no version is reported any more, not even the earlier 8.0.0,
        // and loadApp serves the assets.
        assertEquals("null", call("getInstalledVersion", "{}").getString("updateInfo"));
        call("loadApp", "{}");
        assertEquals("public/home", bridge.getServerBasePath());
        post("missing", "tryToUpdate", update("9.0.0"));
        until(() -> downloads().getRequestCount() == 3);
        // Nothing is written to the third request's destination, so completion arrives for a file
        // that does not exist.
        controller.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertFalse(result("missing").getBoolean("success"));
    }

    @Test
    public void unzipSkipsEntriesOutsideTheFolder() throws Exception {
        File zip = new File(controller.get().getCacheDir(), "test.zip");
        File folder = new File(controller.get().getCacheDir(), "out");
        // "../escaped.txt" would resolve into the cache directory beside "out"; unzip must extract
        // a/b.txt but leave that entry unwritten.
        zip(zip, "a/b.txt", "../escaped.txt");
        Mug.unzip(zip, folder);
        assertEquals("a/b.txt", new String(Files.readAllBytes(new File(folder, "a/b.txt").toPath())));
        assertFalse(new File(controller.get().getCacheDir(), "escaped.txt").exists());
    }
}
