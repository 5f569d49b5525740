/*
 * Downloads videos for one book through a bound VideoCacheService and keeps a preference map from
 * each video URL to its downloaded file. downloadVideo starts and binds the service on first use
 * and builds a progress dialog. The service then reports back through broadcasts on
 * VIDEO_CACHE_EVENTS, which the inner receiver routes to show progress, record the file, or report
 * failure. While a download is STARTED, a main-thread handler polls the service every 500 ms to
 * move the progress bar. The receiver is registered in the constructor, so onDestroy must be
 * called to unregister it and release the service.
 */
package com.melnetix.android.studyspace.helpers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.services.VideoCacheService;

import java.io.File;

public class VideoCacheManager {
    public static final String VIDEO_CACHE_EVENTS = "com.melnetix.android.studyspace.VIDEO_CACHE_EVENTS";
    private Context context;
    private int bookId;
    private VideoCacheService videoCacheService;
    private ServiceConnection videoCacheConnection;
    private Intent intent;
    private TextView tvSize;
    private ProgressBar pbProgress;
    private AlertDialog progressDialog;
    private View dialogContent;
    private Handler updateProgressHandler;
    private final DownloadEventsReceiver downloadEventsReceiver;
    /**
     * URL of the most recent downloadVideo call. Completion, failure and cancel all act on this
     * URL, so a later call changes which URL they apply to.
     */
    private String curUrl;

    /**
     * Polls the service for percent progress (the bar's max is 100) and re-posts itself every 500
     * ms while the status is STARTED. Any other status ends the loop.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoCacheService.getDownloadStatus() == VideoCacheService.DownloadStatus.STARTED) {
                pbProgress.setProgress(videoCacheService.getDownloadProgress());
                updateProgressHandler.postDelayed(this, 500);
            } else {
                updateProgressHandler.removeCallbacks(this);
            }
        }
    };

    public VideoCacheManager(Context context, int bookId) {
        this.context = context;
        this.bookId = bookId;
        downloadEventsReceiver = new DownloadEventsReceiver();
        // Registered here for the object's whole life; onDestroy is the only place it is
        // unregistered.
        context.registerReceiver(downloadEventsReceiver, new IntentFilter(VIDEO_CACHE_EVENTS));
    }

    public void downloadVideo(final String url) {
        curUrl = url;
        final String fileName = getFileNameFromUrl(url);

        // Only the first call binds, starts the service and builds the dialog. Later calls reuse
        // the connected service directly.
        if (videoCacheService == null) {
            intent = new Intent(context, VideoCacheService.class);
            intent.putExtra("bookId", String.valueOf(bookId));

            videoCacheConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    videoCacheService = ((VideoCacheService.VideoCacheServiceBinder) service).getService();
                    // The first download is requested only once the binder arrives, so it starts
                    // asynchronously after bindService returns.
                    videoCacheService.downloadVideo(url, fileName);
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {}
            };

            // Flag 0 does not create the service, so the binding completes only after startService
            // has brought it up. The started service keeps running apart from the binding.
            context.bindService(intent, videoCacheConnection, 0);
            context.startService(intent);

            // Inflated once and reused for every later download. The dialog stays hidden until the
            // first progress broadcast.
            dialogContent = LayoutInflater.from(context).inflate(R.layout.video_cache_dialog_content, null, false);
            tvSize = (TextView) dialogContent.findViewById(R.id.tv_video_cache_size);
            pbProgress = (ProgressBar) dialogContent.findViewById(R.id.pb_video_cache_downloaded);
            pbProgress.setMax(100);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    videoCacheService.cancelDownload();
                }
            });

            // The back key only acts while a download is STARTED. It cancels the download and
            // drops any cache entry for the URL being downloaded whose file is readable.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(videoCacheService != null && videoCacheService.getDownloadStatus() == VideoCacheService.DownloadStatus.STARTED) {
                        videoCacheService.cancelDownload();
                        removeVideoFromCache(curUrl);
                    }
                }
            });

            progressDialog = builder.create();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setView(dialogContent, 0, 0, 0, 0);

        } else {
            videoCacheService.downloadVideo(url, fileName);
        }
    }

    /**
     * Takes the text after the last '/', e.g. "videos/intro.mp4" gives "intro.mp4". Because split
     * drops trailing empty parts, a URL ending in '/' gives the segment before it.
     */
    private String getFileNameFromUrl(String url) {
        String[] split = url.split("/");
        return split[split.length - 1];
    }

    /**
     * Stops the service only if it ever connected, and unregisters the receiver added by the
     * constructor. Android rejects a second unregister, so this runs once, when the owner is
     * destroyed.
     */
    public void onDestroy() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        if(videoCacheConnection != null) {
            context.unbindService(videoCacheConnection);
        }
        if(videoCacheService != null) {
            context.stopService(intent);
        }
        context.unregisterReceiver(downloadEventsReceiver);
    }

    /**
     * Checks that the stored path names an existing, readable file. A stored path that fails this
     * check is removed from preferences, so later calls return false without touching the file
     * system.
     */
    public boolean hasCache(String url) {
        boolean hasCache = false;
        String path = PreferenceHelper.getVideoCache(url);

        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            hasCache = file.exists() && file.canRead();
            if (!hasCache) {
                PreferenceHelper.removeVideoCacheKey(url);
            }
        }

        return hasCache;
    }

    /**
     * Deletes the cached file, then its preference entry. If the file is not writable or the
     * delete fails, the entry is kept and still points at the file.
     */
    public void removeVideoFromCache(String key) {
        if (hasCache(key)) {
            File file = new File(PreferenceHelper.getVideoCache(key));
            if (file.canWrite() && file.delete()) {
                PreferenceHelper.removeVideoCacheKey(key);
            }
        }
    }

    public String getVideoCache(String url){
        return PreferenceHelper.getVideoCache(url);
    }

    private void showDownloadProgress(Intent intent) {
        progressDialog.show();

        // The size arrives in the broadcast, defaulting to 0. For example, 12.345 is shown as the
        // resource text followed by " 12.35 mb", formatted in the default locale.
        float fileSize = intent.getFloatExtra("file_size", 0F);
        String textFileSize = String.format(context.getString(R.string.video_cache_size) + " %.2f mb", fileSize);
        tvSize.setText(textFileSize);

        if (updateProgressHandler == null) {
            updateProgressHandler = new Handler(context.getMainLooper());
        }
        updateProgressHandler.post(updateRunnable);
    }

    private void onComplete(Intent intent) {
        progressDialog.dismiss();

        String path = intent.getStringExtra("file_path");
        if (!TextUtils.isEmpty(path)) {
            // The entry is keyed by curUrl and written only when the service sent a non-empty
            // path.
            PreferenceHelper.putVideoToCache(curUrl, path);
        }
    }

    private void onFailed(Intent intent) {
        String message = intent.getStringExtra("message");

        progressDialog.dismiss();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // Called for its side effect: it drops the preference entry for curUrl if that file is
        // missing or unreadable.
        hasCache(curUrl);
    }

    private class DownloadEventsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatch follows the broadcast's extras, since the service's status may have moved
            // on by the time it arrives: "message" on failure, "file_path" on completion.
            if (intent.hasExtra("message")) {
                onFailed(intent);
            } else if (intent.hasExtra("file_path")) {
                onComplete(intent);
            } else {
                // A broadcast with neither extra is taken as progress. It shows the dialog, sets
                // the size from "file_size" and starts polling.
                showDownloadProgress(intent);
            }
        }
    }
}
