/*
 * Bridges Volley's ImageLoader to a disk store: ImageLoader asks getBitmap for a URL and, after a
 * network load, hands the decoded bitmap to putBitmap. Both go through the inherited
 * DiskBasedCache get and put, which key entries by URL inside mRootDirectory.
 */
package com.melnetix.android.studyspace.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image store in one folder. As ImageLoader's cache it keeps the loaded bitmaps in Volley's disk
 * cache format (call initialize first to see the files of earlier runs); saveImage writes raw bytes
 * under the given name instead, as the book images are read back by name.
 */
public class DiskBitmapCache extends DiskBasedCache implements ImageLoader.ImageCache {

    /**
     * The same folder the parent cache uses; saveImage writes its files next to the cache entries.
     */
    private File mRootDirectory;

    public DiskBitmapCache(File rootDirectory) {
        super(rootDirectory);
        mRootDirectory = rootDirectory;
    }

    @Override
    public Bitmap getBitmap(String url) {
        Entry entry = get(url);
        // A miss returns null, which makes ImageLoader fetch the image over the network.
        return entry == null ? null : BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect and the stored bytes decode back
        // to the same pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Entry entry = new Entry();
        entry.data = bytes.toByteArray();
        put(url, entry);
    }

    /**
     * Writes the bytes unchanged to rootDirectory/fileName, creating the folder when needed. A
     * failed write is only logged.
     */
    public void saveImage(String fileName, byte[] data) {
        // mkdirs returns false when the folder already exists; the result is ignored.
        mRootDirectory.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(mRootDirectory, fileName));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(DiskBitmapCache.class.getSimpleName(), e.toString());
        }
    }
}
