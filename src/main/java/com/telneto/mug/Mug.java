/*
 * Acts as a Capacitor plugin that chooses which web bundle the bridge serves and keeps small
 * pieces of state for the web layer, such as a session object, a navigation destination and a
 * loading overlay. setDestination stores the target app, and loadApp then points the bridge at
 * either the bundled "public/<app>" assets or a downloaded copy under the external files
 * directory. An update goes through tryToUpdate, which starts a DownloadManager download, and then
 * through the receiver registered by initSetup, which unzips the package and records its version
 * in SharedPreferences. Resuming after a long pause clears the session and reloads the base
 * assets.
 */
package com.telneto.mug;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@NativePlugin()
public class Mug extends Plugin {
    
    /**
     * Lives only in memory and is shared by the add, clear and get methods; handleOnResume also
     * resets it when the pause was long.
     */
    private JSObject inMemorySession = new JSObject();
    private Date lastVisible;
    /**
     * Sets the pause length, in whole seconds, that handleOnResume must exceed before it drops the
     * session.
     */
    private int kMaxSecondsToLock = 10;
    private View mugSplashView;
    private boolean presentingBiometrics = false;
    private String destinationPage = "";
    private String destinationMeta = "";
    /**
     * Starts as "home" until setDestination overwrites it. loadApp reads it, and an empty string
     * selects the base "public" assets.
     */
    private String destinationApp = "home";
    private String activeApp = "";
    /**
     * Holds the call from tryToUpdate until the download receiver resolves or rejects it.
     */
    private PluginCall downloadCallback;

    private static final String DESTINATION_PATH = "com.ralriro.pantry";

    /**
     * Returns true whenever "updateInfo" holds any non-empty string. That happens only after the
     * download receiver has unzipped a package successfully.
     */
    private boolean useDownloadVersion() {
        SharedPreferences preferences = bridge.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String updateInfo = preferences.getString("updateInfo", "");

        if (updateInfo.equals("")) {
            return false;
        } else {
            return true;
        }
    }


    @PluginMethod()
    public void oneTimeSplash(PluginCall call) {
        SharedPreferences preferences = bridge.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Reads the flag before writing it, so the first call returns false and every later call
        // returns true.
        Boolean splash = preferences.getBoolean("splash", false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("splash", true);
        editor.apply();
        JSObject ret = new JSObject();
        ret.put("data",splash);
        call.success(ret);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Records when the activity left the foreground, for the timeout check in handleOnResume.
        lastVisible = new Date();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        Date now = new Date();
        if (lastVisible != null) {
            // Integer division truncates the elapsed time. A resume after 10.9 s gives 10, which
            // does not exceed 10, so the session survives; a resume after 11.2 s gives 11 and
            // triggers the reset.
            long diffInSeconds = (now.getTime() - lastVisible.getTime()) / 1000;

            // After too long in the background, drop the session and reload the base app
            if (diffInSeconds > kMaxSecondsToLock && !presentingBiometrics) {
                inMemorySession = new JSObject();
                bridge.setServerAssetPath("");
                bridge.setServerAssetPath("public");
            }
        }
    }


    @PluginMethod()
    public void initSetup(PluginCall call) {
        // Must run before tryToUpdate. Without this receiver, the completed download is never
        // unzipped and the pending call never resolves.
        getContext().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        call.success();
    }

    @PluginMethod()
    public void setBiometricPresenting(PluginCall call){
        // While this is true, handleOnResume keeps the session no matter how long the activity was
        // paused.
        presentingBiometrics = call.getBoolean("isPresenting");
        call.success();
    }

    @PluginMethod()
    public void loadApp(PluginCall call){
        // Only the presence of the key matters here: both true and false take this branch and
        // serve the base assets.
        if (call.getBoolean("authRedirect") != null) {
            bridge.setServerAssetPath("public");
            activeApp = "";
        } else {
            if (destinationApp.equals("")) {
                activeApp = "";
                bridge.setServerAssetPath("public");
            } else {

                if (useDownloadVersion()){
                    // Serves the downloaded copy from the filesystem and returns early, so
                    // activeApp keeps its previous value.
                    bridge.setServerBasePath(getContext().getExternalFilesDir("").getAbsolutePath() + "/package/" + destinationApp);
                    call.success();
                    return;
                }

                // Uses the bundled assets, for example destination "home" gives the asset path
                // "public/home".
                String appPath = "public/" + destinationApp;
                activeApp = destinationApp;

                bridge.setServerAssetPath(appPath);
            }
        }
        call.success();
    }

    @PluginMethod()
    public void getDestination(PluginCall call){
        JSObject ret = new JSObject();
        ret.put("page", destinationPage);
        ret.put("meta", destinationMeta);
        ret.put("app",destinationApp);
        call.success(ret);
    }

    @PluginMethod()
    public void setDestination(PluginCall call){
        // When "meta" is absent, the stored meta becomes null, and getDestination returns it as
        // null.
        if (call.getString("meta") != null) {
            destinationMeta = call.getString("meta");
        } else {
            destinationMeta = null;
        }
        destinationPage = call.getString("page");
        destinationApp = call.getString("app");
        call.success();
    }


    @PluginMethod()
    public void addSharedData(PluginCall call){
        // Replaces the whole session object with the new data; nothing is merged.
        inMemorySession = call.getObject("data");
        call.success();
    }

    @PluginMethod()
    public void clearSharedData(PluginCall call){
        inMemorySession = new JSObject();
        call.success();
    }

    @PluginMethod()
    public void getSharedData(PluginCall call){
        JSObject ret = new JSObject();
        ret.put("data",inMemorySession);
        call.success(ret);
    }

    @PluginMethod()
    public void showLoadingScreen(PluginCall call){
            // Adding a view must happen on the UI thread. The overlay fills the content area on
            // top of the web view.
            bridge.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = bridge.getWebView().getContext();
                    mugSplashView = new View(context);
                    mugSplashView.setBackgroundColor(Color.parseColor("#2c716c"));
                    bridge.getActivity().addContentView(mugSplashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            });
        call.success();
    }
    @PluginMethod()
    public void hideLoadingScreen(PluginCall call){
        // Removes the view that showLoadingScreen last stored from the activity's content
        // container.
        bridge.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) bridge.getActivity().findViewById(android.R.id.content)).removeView(mugSplashView);
            }
        });
        call.success();
    }

    @PluginMethod()
    public void getInstalledVersion(PluginCall call){
        SharedPreferences preferences = bridge.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String updateInfo = preferences.getString("updateInfo", "");

        // With no installed update, the result holds the string "null"; otherwise it holds an
        // object carrying the stored version.
        if (updateInfo.isEmpty()){
            JSObject ret = new JSObject();
            ret.put("updateInfo", "null");
            call.success(ret);
        } else {
            JSObject ret = new JSObject();
            JSObject obj = new JSObject();
            obj.put("installingVersion", updateInfo);
            ret.put("updateInfo", obj);
            call.success(ret);
        }
    }

    @PluginMethod()
    public void removeOTAInstallations(PluginCall call){
        // Deletes the whole external files directory, including package.zip and the unpacked
        // package folder.
        File toDelete = new File(getContext().getExternalFilesDir("").getAbsolutePath());
        deleteRecursive(toDelete);
        
        SharedPreferences preferences = bridge.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the preference is gone before the call resolves.
        preferences.edit().remove("updateInfo").commit();

        call.success();
    }
    /**
     * Works depth-first: children are deleted before their directory, because a non-empty
     * directory cannot be deleted.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    @PluginMethod()
    public void tryToUpdate(PluginCall call) {
        JSObject source = call.getObject("data");
        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(source.getString("source"));

        SharedPreferences preferences = bridge.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String updateInfo = preferences.getString("updateInfo", "");

        // Resolves at once when the requested version matches the one already installed.
        if ((updateInfo.isEmpty()==false) && updateInfo.equals(source.getString("installingVersion"))) {
            call.success();
        } else {
            // Wipes the old files and version first, so the unzip starts from an empty directory
            // and loadApp falls back to bundled assets until the new package is ready.
            File toDelete = new File(getContext().getExternalFilesDir("").getAbsolutePath());
            deleteRecursive(toDelete);
            preferences.edit().remove("updateInfo").commit();
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalFilesDir(getContext(),"", "package.zip");
            downloadManager.enqueue(request);
            // The call stays pending here; the broadcast receiver completes it.
            downloadCallback = call;
        }
    }

    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Ignores the broadcast when no update call is pending.
            if (downloadCallback == null) return;

            try {
                unzip(new File(getContext().getExternalFilesDir("").getAbsolutePath() + "/package.zip"), new File(getContext().getExternalFilesDir("").getAbsolutePath() + "/package/"));
                SharedPreferences preferences = bridge.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Records the version only after a successful unzip, which makes
                // useDownloadVersion return true from then on.
                editor.putString("updateInfo", downloadCallback.getObject("data").getString("installingVersion"));
                editor.apply();
                downloadCallback.success();


                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure "updateInfo" stays removed, so loadApp keeps serving the
                        // bundled assets.
                        downloadCallback.error(e.getMessage(), e);
                    }
        }
    };


    public static void unzip(File source, File out) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            int read;
            // The trailing separator stops sibling-name matches. With out "/x/package", the entry
            // "../packageB/a" resolves to "/x/packageB/a/", which does not start with
            // "/x/package/".
            String outPath = out.getCanonicalPath() + File.separator;

            while (null != (entry = zis.getNextEntry())) {
                File file = new File(out, entry.getName());
                // Skip entries that would land outside the target directory
                if (!(file.getCanonicalPath() + File.separator).startsWith(outPath))
                    continue;
                // A file entry needs its parent directory, since entries may arrive without
                // separate directory entries.
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (entry.isDirectory())
                    continue;
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    while (-1 != (read = zis.read(buffer)))
                        fos.write(buffer, 0, read);
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrows after logging, so the receiver's catch reports the failure to the pending
            // call.
            throw e;
        } finally {
            zis.close();
        }
    }
}
