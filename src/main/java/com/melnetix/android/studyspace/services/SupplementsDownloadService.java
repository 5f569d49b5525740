/*
 * Downloads book supplement files one at a time into each book's supplements cache folder and
 * reports each file's progress as DOWNLOAD broadcasts. onStartCommand turns an add_file request
 * into a queued DownloadContext and any other action into a cancel; processQueue then starts a
 * DownloadTask if none is running. The task takes the head file under the service's lock, streams
 * it to disk and removes it when done or failed, while a cancel of the running file only raises
 * interruptCurrentDownload for the read loop to see. When the task ends, onPostExecute stops the
 * service or starts a new task for files that arrived late.
 */
package com.melnetix.android.studyspace.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.melnetix.android.studyspace.screens.fragments.BookSupplementsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class SupplementsDownloadService extends Service {
    private final String TAG = "Download";
    private DownloadEvents downloadEvents;

    /**
     * Reassigned by the task for each file to that file's book folder, and read by
     * resolveInCacheFolder.
     */
    private File cacheFolder;
    /**
     * Values sent under STATE_KEY in each DOWNLOAD broadcast; FILE_PATH carries the saved file's
     * absolute path, which is set only after the file's read loop.
     */
    public static final String STATE_KEY = "state_key";
    public static final String STATE_CANCEL = "download_canceled";
    public static final String STATE_FINISH = "download_finished";
    public static final String STATE_START = "download_started";
    public static final String FILE_PATH = "path";


    private DownloadTask downloadTask;
    /**
     * Keyed by file id. keys holds the same ids in arrival order, and keys.get(0) is the next
     * file. Both must be changed together, under the service's lock: the main thread adds and
     * cancels files while the task takes them.
     */
    private LinkedHashMap<Integer, DownloadContext> downloadQueue = new LinkedHashMap<>();
    private LinkedList<Integer> keys = new LinkedList<>();
    /**
     * Id of the file the task is reading, or -1 when none; a cancel interrupts only when its id
     * matches.
     */
    private int currentlyDownloadingFile = -1;
    /**
     * Volatile because the background read loop checks it without the lock while the main thread
     * sets it.
     */
    private volatile boolean interruptCurrentDownload = false;

    private interface DownloadEvents{
        void onStartDownload(DownloadContext context);
        void onFinishDownload(DownloadContext context);
        void onFailOrCancelDownload(DownloadContext context);
    }

    public SupplementsDownloadService() {
        super();

        downloadEvents = new DownloadEvents() {
            @Override
            public void onStartDownload(DownloadContext context) {
                Log.d(TAG, "File " + context.fileName + " - start download");
                notifyDownloadEvent(context, STATE_START);
            }

            @Override
            public void onFinishDownload(DownloadContext context) {
                Log.d(TAG, "File " + context.fileName + " - finish download");
                notifyDownloadEvent(context, STATE_FINISH);
            }

            @Override
            public void onFailOrCancelDownload(DownloadContext context) {
                notifyDownloadEvent(context, STATE_CANCEL);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getStringExtra("com.melnetix.android.studyspace.screens.fragments.DOWNLOAD");
        // A missing or empty action gives nothing to queue or cancel, so the service stops.
        if(action != null && !TextUtils.isEmpty(action)) {
            int fileId = intent.getIntExtra("file_id", -1);
            String fileName = intent.getStringExtra("file_name");
            String fileUrl = intent.getStringExtra("file_url");
            // Any action other than add_file is treated as a cancel, and only the context's file
            // id is used to remove it; file_id defaults to -1 when absent.
            if (action.equals("add_file")) {
                DownloadContext context = new DownloadContext(fileId, fileUrl, fileName);
                context.bookId = intent.getIntExtra("book_id_key", 0);
                addFileToQueue(context);
            } else {
                DownloadContext context = new DownloadContext(fileId, fileUrl, fileName);
                deQueueFile(context);
            }
        } else{
            stopSelf();
        }

        // If the process is killed the system does not restart the service, and the in-memory
        // queue is lost.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // не используем
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
            Log.d(TAG, "Service killed.");
    }

    /**
     * A file id already queued is ignored, so it is never queued twice. When other files are
     * queued (size above 1 after the put), a start event goes out at once, and the task sends
     * another when it really begins. Example: add A to an empty queue, size 1, no event; add B
     * while A runs, size 2, B gets its start event now.
     */
    private synchronized void addFileToQueue(DownloadContext context){
        if(!keys.contains(context.fileId)) {
            this.downloadQueue.put(context.fileId, context);
            keys.add(context.fileId);
            if(downloadQueue.size() > 1){
                downloadEvents.onStartDownload(context);
            }
        }
        processQueue();
    }

    /**
     * Both callers, onStartCommand through addFileToQueue and onPostExecute, run on the main
     * thread.
     */
    private void processQueue() {
        // At most one task runs. onPostExecute resets the field, and starts a new task for a file
        // added after the loop ended, so a later add starts a new one.
        if (downloadTask == null) {
            downloadTask = new DownloadTask();
            downloadTask.execute();
        }
    }

    /**
     * Cancelling a file not in the queue does nothing. For a queued file the cancel event goes out
     * right away; if it is the one being read, the flag ends the read loop, which then sends no
     * finish event.
     */
    private synchronized void deQueueFile(DownloadContext context){
        if(keys.contains(context.fileId)) {
            this.downloadQueue.remove(context.fileId);
            keys.remove(context.fileId);
            stopDownloadingIfNeed(context);
            downloadEvents.onFailOrCancelDownload(context);
        }
    }

    private void stopDownloadingIfNeed(DownloadContext context){
        if(context.fileId == currentlyDownloadingFile){
            interruptCurrentDownload = true;
        }
    }

    private void notifyDownloadEvent(DownloadContext context, String eventKey){
        String action = "com.melnetix.android.studyspace.screens.fragments.DOWNLOAD";
        Intent downloadIntent = new Intent(action);
        downloadIntent.putExtra(STATE_KEY,eventKey);
        downloadIntent.putExtra("file_name", context.fileName);
        downloadIntent.putExtra("file_id", context.fileId);
        downloadIntent.putExtra(FILE_PATH, context.filePath);
        sendBroadcast(downloadIntent);
    }

    /**
     * Rejects a name whose canonical path is not strictly inside cacheFolder: "../x.pdf" resolves
     * to the parent and "." to the folder itself, so both throw, and the task reports the file as
     * failed.
     */
    private File resolveInCacheFolder(String name) throws IOException {
        File file = new File(cacheFolder, name);
        String basePath = cacheFolder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private class DownloadContext {

        String fileUrl;
        String filePath;
        String fileName;
        /**
         * An Integer, so keys.remove(context.fileId) calls remove(Object) and drops that id rather
         * than the element at that index.
         */
        Integer fileId;
        int bookId;

        private DownloadContext(int objectId, String objectUrl, String name){
            this.fileId = objectId;
            this.fileUrl = objectUrl;
            this.fileName = name;
        }
    }

    private class DownloadTask extends AsyncTask<Void, Void, Void>{

        private HttpURLConnection urlConnection;
        private InputStream inputStream;
        private FileOutputStream outputStream;

        @Override
        protected Void doInBackground(Void... params) {

            // This emptiness check runs without the lock; the check inside covers a queue emptied
            // in between.
            while (!downloadQueue.isEmpty()) {

                Integer key;
                DownloadContext context;
                synchronized (SupplementsDownloadService.this) {
                    // The last file may have been cancelled since the loop's check.
                    if (keys.isEmpty()) {
                        break;
                    }
                    key = keys.get(0);
                    context = downloadQueue.get(key);

                    //если запрошено отменить загрузку - отменяем и пропускаем файл
                    if(checkDownloadInterrupt(context, null)){
                        continue;
                    }

                    currentlyDownloadingFile = context.fileId;
                }
                downloadEvents.onStartDownload(context);

                try {

                    URL url = new URL(context.fileUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Each file goes to the supplements folder of its own book.
                    cacheFolder = BookSupplementsFragment.getSupplementsCacheDir(context.bookId);
                    if (!cacheFolder.exists()) {
                        cacheFolder.mkdirs();
                    }
                    // A rejected name throws here, before the output file is created.
                    File file = resolveInCacheFolder(context.fileName);
                    outputStream = new FileOutputStream(file);
                    inputStream = urlConnection.getInputStream();
                    int totalSize = urlConnection.getContentLength();
                    int downloadedSize = 0;
                    byte[] buffer = new byte[8192];
                    int bufferLength;

                    //если запрошено отменить загрузку - выходим из цикла
                    while ((bufferLength = inputStream.read(buffer)) > 0 && !interruptCurrentDownload) {

                        outputStream.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                    }

                    // Set even when interrupted, before the finish event reads it for the
                    // FILE_PATH extra.
                    context.filePath = file.getAbsolutePath();
                    synchronized (SupplementsDownloadService.this) {
                        currentlyDownloadingFile = -1;
                        // A cancelled file already had its cancel event from deQueueFile, so it
                        // gets no finish event, and removing its key again finds nothing.
                        if(!interruptCurrentDownload) {
                            downloadEvents.onFinishDownload(context);
                        }
                        downloadQueue.remove(key);
                        keys.remove(key);
                        interruptCurrentDownload = false;
                    }

                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    urlConnection.disconnect();

                } catch (IOException e) {
                    // An IOException from the URL, the connection, the name check or the streams
                    // drops the file, reports it as failed or cancelled, and the loop moves on to
                    // the next file.
                    e.printStackTrace();
                    synchronized (SupplementsDownloadService.this) {
                        downloadQueue.remove(key);
                        keys.remove(key);
                        downloadEvents.onFailOrCancelDownload(context);
                        currentlyDownloadingFile = -1;
                        interruptCurrentDownload = false;
                    }
                }

            }
            return null;
        }

        /**
         * Called under the lock with the head file; while the flag is set it drops that file,
         * sends its cancel event and clears the download state. With a null file nothing is
         * deleted.
         */
        private boolean checkDownloadInterrupt(DownloadContext context, File f){
            if (interruptCurrentDownload) {
                downloadQueue.remove(context.fileId);
                keys.remove(context.fileId);
                downloadEvents.onFailOrCancelDownload(context);
                currentlyDownloadingFile = -1;
                interruptCurrentDownload = false;

                if(f != null) {
                    f.delete();
                }
                return true;

            }

            return false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A file queued after the loop ended keeps its key and gets a new task below.
            if (downloadQueue.isEmpty()) {
                keys.clear();
            }

            try {
                // inputStream stays set once any file opened a stream, so this block runs only
                // then.
                if(inputStream != null) {
                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    urlConnection.disconnect();

                    currentlyDownloadingFile = -1;
                    Log.d(TAG, "All downloads completed... killing service...");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared before processQueue so that a new task can start; a file added after the
            // loop's last check is still queued and is picked up here.
            downloadTask = null;
            if (downloadQueue.isEmpty()) {
                stopSelf();
            } else {
                processQueue();
            }
        }

    }
}
