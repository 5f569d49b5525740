/*
 * Keeps the list of image URLs found in page content and mirrors those images into a per-book
 * folder on disk. parseJsonObject normalises each URL, records it and queues a download for any
 * file not yet on disk. isAllImagesLoaded later counts which files exist, queues the rest, and
 * relies on checkIfAllLoaded to call an ImagesListener once every queued request has answered.
 * Downloads go through the app-wide request queue, and their callbacks write the bytes through a
 * DiskBitmapCache aimed at the folder getCacheDir builds.
 */
package com.melnetix.android.studyspace.collections;

import android.util.Log;

import com.melnetix.android.studyspace.helpers.DiskBitmapCache;
import com.melnetix.android.studyspace.helpers.ImageDownloadRequest;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Collection of images urls from pages content
 */
public class ImageCollection
{

    /**
     * Shared by isAllImagesLoaded and the download callbacks. It is reset to 0 on each call, then
     * raised once per file found on disk and once per finished request, whether it succeeded or
     * failed.
     */
    private int loadedImagesCount = 0;

    /**
     * List of images urls
     */
    private List<String> images;

    /**
     * Set once the listener has fired; after that, isAllImagesLoaded returns true without touching
     * the disk.
     */
    private boolean forceLoaded = false;

    public List<String> getImages()
    {
        return images;
    }

    public void setImages(List<String> images)
    {
        this.images = images;
    }

    public ImageCollection()
    {
        images = new ArrayList<String>();
    }

    public static ImageCollection parseJsonObject(int bookId, JSONArray json)
    {
        ImageCollection collection = new ImageCollection();
        final DiskBitmapCache dbc = new DiskBitmapCache(collection.getCacheDir(bookId));

        if (json != null && json.length() > 0) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    String imgUrl = json.getString(i);
                    if (imgUrl.startsWith("www.")) {
                        imgUrl = "https://" + imgUrl;
                    } else if (!imgUrl.startsWith("http")) {
                        imgUrl = "https://content.example/" + imgUrl;
                    }
                    collection.images.add(imgUrl);

                    final String fileName = imgUrl.substring(imgUrl.lastIndexOf('/') + 1, imgUrl.length());
                    File imageFile = new File(collection.getCacheDir(bookId) + File.separator + fileName);
                    if (!imageFile.exists()) {
                        ImageDownloadRequest idr = new ImageDownloadRequest(imgUrl,
                                new Response.Listener<byte[]>()
                                {
                                    @Override
                                    public void onResponse(byte[] response)
                                    {
                                        dbc.saveImage(fileName, response);
                                    }
                                }, new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                Log.e("ERROR", error.toString());
                            }
                        }
                        );
                        // Nothing here waits for the download, and a failure is only logged.
                        StudyspaceApp.getRequestQueue().add(idr);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return collection;
    }

    private File getCacheDir(int bookId)
    {
        String appFolder =
                StudyspaceApp.getAppFolder() + File.separator + "books" +
                        File.separator + bookId + File.separator;
        return new File(appFolder);
    }

    /**
     * Returns true only when the list is empty, the listener has already fired, or every file is
     * on disk right now. Example: with 3 URLs and 1 cached file, the count starts at 1, two
     * requests are queued and false is returned. When both callbacks finish, the count reaches 3
     * and the listener is called.
     */
    public boolean isAllImagesLoaded(int bookId, final ImagesListener listener)
    {
        if (images == null || images.size() == 0 || forceLoaded) {
            return true;
        }
        loadedImagesCount = 0;
        final DiskBitmapCache dbc = new DiskBitmapCache(getCacheDir(bookId));
        for (final String imgUrl : images) {
            final String fileName = imgUrl.substring(imgUrl.lastIndexOf('/') + 1, imgUrl.length());
            File imageFile = new File(getCacheDir(bookId) + File.separator + fileName);

            if (!imageFile.exists()) {
                final ImageDownloadRequest idr = new ImageDownloadRequest(imgUrl,
                        new Response.Listener<byte[]>()
                        {
                            @Override
                            public void onResponse(byte[] response)
                            {
                                dbc.saveImage(fileName, response);
                                checkIfAllLoaded(listener);
                            }
                        }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e("ERROR", error.toString());
                        checkIfAllLoaded(listener);
                    }

                }
                );

                StudyspaceApp.getRequestQueue().add(idr);
            } else {
                loadedImagesCount++;
            }
        }

        return loadedImagesCount == images.size();
    }

    /**
     * Runs on each callback. The listener fires only when the count equals the list size and the
     * listener is not null, so with a null listener forceLoaded never becomes true.
     */
    private void checkIfAllLoaded(ImagesListener listener)
    {
        loadedImagesCount++;
        if (loadedImagesCount == images.size() && listener != null) {
            forceLoaded = true;
            listener.onImagesLoaded();
        }
    }

    public interface ImagesListener
    {
        void onImagesLoaded();
    }
}
