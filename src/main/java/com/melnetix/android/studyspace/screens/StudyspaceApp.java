/*
 * Application subclass that builds process-wide services before any screen runs: it initialises
 * preferences, creates the shared Volley request queue, picks and creates the app folder, hands
 * that folder to the image cache and initialises the metrics converter. The queue and folder live
 * in static fields exposed by static getters, so they are null until onCreate has run; the image
 * loader comes from the ImageCacheManager singleton set up there.
 */
package com.melnetix.android.studyspace.screens;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.ImageCacheManager;
import com.melnetix.android.studyspace.helpers.MetricsConverter;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;

/**
 * Main Apication class
 */
public class StudyspaceApp extends Application {

    private static RequestQueue mRequestQueue;
    private static LruCache<String, Bitmap> mCache = new LruCache<>(1024 * 1024 * 4);
    private static String appFolder;

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static ImageLoader getImageLoader() {
        return ImageCacheManager.getInstance().getImageLoader();
    }

    public static String getAppFolder() {
        return appFolder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceHelper.init(this);
        // With the system property studyspace.server set to a base URL, every request for the web API,
        // its file hosts or Facebook goes to that server instead, path and query kept.
        final String server = System.getProperty("studyspace.server");
        // Example: a graph.facebook.com URL loses its https scheme and host to the server value
        // while its path and query stay appended. The server value is a regex replacement string,
        // so a $ or backslash in it is read as a group reference or escape.
        mRequestQueue = server == null ? Volley.newRequestQueue(this)
                : Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                    @Override
                    public String rewriteUrl(String url) {
                        return url.replaceFirst("^https://([\\w-]+\\.example|graph\\.facebook\\.com)", server);
                    }
                }));

        createImageCache();
        MetricsConverter.init(getApplicationContext());
    }

    private void createImageCache() {
        // Must run before the cache manager is initialised, which receives appFolder.
        setAppFolder();
        ImageCacheManager.getInstance().init(this, appFolder);
    }

    /**
     * Uses external storage when writable, otherwise the app's private data directory. The
     * .nomedia marker, which tells media scanners to skip the folder, is created only when the
     * folder is new; if mkdirs fails, createNewFile throws and the error is only logged.
     */
    private void setAppFolder() {
        if (Environment.getExternalStorageDirectory().canWrite()) {
            appFolder = Environment.getExternalStorageDirectory() + File.separator
                    + getString(R.string.app_name);
        } else {
            appFolder = getApplicationInfo().dataDir;
        }

        File appDir = new File(appFolder);

        if (!appDir.exists()) {
            appDir.mkdirs();

            try {
                new File(appFolder + File.separator + ".nomedia").createNewFile();
            } catch (IOException e) {
                Log.e(StudyspaceApp.class.toString(), e.toString());
            }
        }
    }
}
