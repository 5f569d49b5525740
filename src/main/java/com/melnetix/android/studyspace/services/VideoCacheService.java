package com.melnetix.android.studyspace.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.VideoCacheManager;
import com.melnetix.android.studyspace.screens.StudyspaceApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Service used to handle video download to app`s internal memory.
 */

public class VideoCacheService extends Service {

	/**
	 * Bound clients get this same service instance through the binder and call downloadVideo and
	 * cancelDownload on it directly.
	 */
	private VideoCacheServiceBinder binder = new VideoCacheServiceBinder();
	private File cacheDirectory;

	/**
	 * Declaration of possible statuses for video caching. Before video can be downloaded use this to track service status.
	 */
	public enum DownloadStatus {
		/**
		 * The status moves IDLE to STARTED, then to COMPLETED or FAILED, and back to IDLE once the
		 * task finishes; a cancelled download returns straight to IDLE.
		 */
		IDLE, STARTED, COMPLETED, FAILED
	}

	/**
	 * Callback for handle download progress
	 */
	public interface OnDownloadEvent {
		void onStarted(VideoFile videoFile);

		void onCompleted(VideoFile videoFile);

		void onFailed(String originalMessage);
	}

	private OnDownloadEvent onDownloadEvent;

	private DownloadStatus downloadStatus;

	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(DownloadStatus status) {
		this.downloadStatus = status;
		Log.d("VIDEO_CACHE", "setDownloadStatus " + status.name());
	}

	private int downloadProgress;

	public int getDownloadProgress() {
		return downloadProgress;
	}

	private float fileSize;

	private VideoFile videoFile;
	private File file;

	/**
	 * This flag is set from the caller's thread and read in the download loop, which stops at the
	 * next buffer read after it is set.
	 */
	private boolean cancelDownload = false;

	/**
	 * Cancel download when it started
	 */
	public void cancelDownload() {
		cancelDownload = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setDownloadStatus(DownloadStatus.IDLE);

		// All three events go out with the same action. Receivers tell them apart by extras:
		// "file_size" on start, "file_path" on completion, and "file_path" plus "message" on
		// failure.
		onDownloadEvent = new OnDownloadEvent() {
			@Override
			public void onStarted(VideoFile videoFile) {
				Log.d("VIDEO_CACHE", "onStarted " + videoFile.filePath);
				Intent intent = new Intent(VideoCacheManager.VIDEO_CACHE_EVENTS);
				intent.putExtra("file_size", fileSize);
				sendBroadcast(intent);
			}

			@Override
			public void onCompleted(VideoFile videoFile) {
				Log.d("VIDEO_CACHE", "onCompleted " + videoFile.filePath);
				Intent intent = new Intent(VideoCacheManager.VIDEO_CACHE_EVENTS);
				intent.putExtra("file_path", videoFile.filePath);
				sendBroadcast(intent);
			}

			@Override
			public void onFailed(String originalMessage) {
				Log.d("VIDEO_CACHE", "onCompleted " + originalMessage);
				Intent intent = new Intent(VideoCacheManager.VIDEO_CACHE_EVENTS);
				// No file yet when the link was malformed or the connection failed first.
				intent.putExtra("file_path", videoFile != null ? videoFile.filePath : null);
				// An empty message is replaced with the generic download error text for this
				// video.
				intent.putExtra("message", TextUtils.isEmpty(originalMessage) ? getString(R.string.download_error) + " "
						+ getString(R.string.this_video) : originalMessage);
				sendBroadcast(intent);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cache directory is resolved only on the first start command with an intent (a restart
		// of the sticky service brings none), so later start intents keep the first bookId's folder.
		if (cacheDirectory == null && intent != null) {
			cacheDirectory = getVideoCacheDir(intent.getStringExtra("bookId"));
			if (!cacheDirectory.exists()) cacheDirectory.mkdirs();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class VideoCacheServiceBinder extends Binder {
		public VideoCacheService getService() {
			return VideoCacheService.this;
		}
	}

	private File getVideoCacheDir(String bookId) {
		// For bookId "42" this gives <app folder>/books/42/videoCache/.
		String rootCache = StudyspaceApp.getAppFolder() + File.separator + "books" + File.separator + bookId + File.separator + "videoCache"
				+ File.separator;
		return new File(rootCache);
	}

	/**
	 * Start video caching
	 * 
	 * @param url
	 *            - url of file
	 * @param name
	 *            - name under which the file being stored
	 */
	public void downloadVideo(final String url, final String name) {

		// Only one download runs at a time. Calls are ignored until onPostExecute resets the
		// status to IDLE.
		if (getDownloadStatus() != DownloadStatus.IDLE) return;
		class DownloadFiles extends AsyncTask<String, Void, VideoFile> {

			private HttpURLConnection urlConnection;
			private FileOutputStream outputStream;
			private InputStream inputStream;

			@Override
			protected VideoFile doInBackground(String... params) {
				String url = params[0];
				try {
					URL mUrl = new URL(url);
					urlConnection = (HttpURLConnection) mUrl.openConnection();

					file = new File(cacheDirectory, name);
					// A file with the same name is deleted first, so the new download replaces it.
					if (file.exists() && file.canWrite()) file.delete();
					videoFile = new VideoFile(name, file.getAbsolutePath());

					outputStream = new FileOutputStream(file);

					inputStream = urlConnection.getInputStream();
					long total = 0;
					// This is -1 when the server sends no length. The size is then negative, and
					// the space check always passes.
					int totalFileSize = urlConnection.getContentLength();
					fileSize = bytesToMegabytes(totalFileSize);

					setDownloadStatus(DownloadStatus.STARTED);
					// onStarted broadcasts fileSize, so fileSize must be assigned before this
					// call.
					onDownloadEvent.onStarted(videoFile);
					// Free space is measured on the volume that holds the just-created file.
					if (megabytesAvailable(file) - fileSize < 0) throw new NotEnoughSpaceException();
					byte[] buffer = new byte[8192];
					int bufferLength;
					while ((bufferLength = inputStream.read(buffer)) > 0 && !cancelDownload) {
						outputStream.write(buffer, 0, bufferLength);
						total += bufferLength;
						// For example, 3 MB read of a 12 MB file gives 25.
						downloadProgress = (int) ((float) total / (float) totalFileSize * 100);
					}

					if (!cancelDownload) {
						setDownloadStatus(DownloadStatus.COMPLETED);
						onDownloadEvent.onCompleted(videoFile);
					} else {
						// A cancelled download sends no event and removes the partial file.
						setDownloadStatus(DownloadStatus.IDLE);
						if (file.exists() && file.canWrite()) file.delete();
					}
				} catch (NotEnoughSpaceException e) {
					setDownloadStatus(DownloadStatus.FAILED);
					onDownloadEvent.onFailed(getString(R.string.not_enough_free_space));
					if (file.exists() && file.canWrite()) file.delete();
				} catch (IOException e) {
					setDownloadStatus(DownloadStatus.FAILED);
					if (file != null && file.exists() && file.canWrite()) file.delete();
					onDownloadEvent.onFailed("");
					e.printStackTrace();
				}

				try {
					// streams stay null when the connection failed before they were opened
					if (outputStream != null) {
						outputStream.flush();
						outputStream.close();
					}
					if (inputStream != null) inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// the connection also stays null when the link was malformed
				if (urlConnection != null) urlConnection.disconnect();
				// These are reset so the next download starts uncancelled, with zero progress and
				// zero size, and no failure of it deletes this download's file.
				cancelDownload = false;
				downloadProgress = 0;
				fileSize = 0;
				file = null;
				videoFile = null;
				return null;
			}

			private float bytesToMegabytes(int bytes) {
				// For example, 5242880 bytes is 5.0.
				return bytes / 1024.0f / 1024.0f;
			}

			public float megabytesAvailable(File f) {
				StatFs stat = new StatFs(f.getPath());
				// The operands are widened to long before multiplying, so large volumes do not
				// overflow int.
				long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				return bytesAvailable / (1024.f * 1024.f);
			}

			@Override
			protected void onPostExecute(VideoFile videoFile) {
				super.onPostExecute(videoFile);
				// This runs on the main thread after doInBackground. COMPLETED or FAILED is only
				// visible until this point, and then new downloads are allowed.
				setDownloadStatus(DownloadStatus.IDLE);
			}
		}

		DownloadFiles downloadFiles = new DownloadFiles();
		downloadFiles.execute(url);
	}

	private class VideoFile {
		String fileTitle;
		String filePath;

		private VideoFile(String fileTitle, String filePath) {
			this.fileTitle = fileTitle;
			this.filePath = filePath;
		}
	}

	private class NotEnoughSpaceException extends Exception {
	}

}
