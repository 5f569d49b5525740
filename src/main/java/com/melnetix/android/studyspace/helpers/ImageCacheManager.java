/*
 * Lazily creates one shared manager; init wires a DiskBitmapCache into the ImageLoader that
 * screens later fetch with getImageLoader.
 */
package com.melnetix.android.studyspace.helpers;

import android.content.Context;

import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Holds the app's one ImageLoader. init must run first (StudyspaceApp.onCreate, after the request
 * queue and the app folder exist); until then getImageLoader returns null.
 */
public class ImageCacheManager {

    private static ImageCacheManager mInstance;

    private ImageLoader mImageLoader;

    public static ImageCacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageCacheManager();
        }
        return mInstance;
    }

    /**
     * The loaded images are kept in the "images" folder inside appFolder, across runs.
     */
    public void init(Context context, String appFolder) {
        DiskBitmapCache cache = new DiskBitmapCache(new File(appFolder, "images"));
        // initialize scans the folder so that images cached by earlier runs are found; it reads
        // the disk on the calling thread.
        cache.initialize();
        // Calling init again replaces the loader with one over a new cache of the same folder.
        mImageLoader = new ImageLoader(StudyspaceApp.getRequestQueue(), cache);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
