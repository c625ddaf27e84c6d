/*
 * An IntentService that downloads one URL per queued intent to a file or directory on its worker
 * thread. It reports each stage through local broadcasts (downloading, progress, downloaded,
 * cancelled, error), copying the extras of the intent behind each broadcast so receivers can match
 * them. onHandleIntent reads the extras and calls downloadFile, which holds a WiFi lock around
 * FileFetcher.fetch and passes a ProgressReporter as the listener. Cancel intents are caught in
 * onStartCommand on the main thread, which sets the volatile cancelled flags on the service and
 * the current reporter. The reporter hands its flag back to FileFetcher, and onHandleIntent checks
 * the service flag once the download returns.
 */
package com.gallenix.pjmilenia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * The PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE extras are only written here, while
	 * ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, OVERWRITE and TIMESTAMP are only read.
	 */
	private static final String ACTION_CANCEL = "com.gallenix.pjmilenia.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADED = "com.gallenix.pjmilenia.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.gallenix.pjmilenia.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.gallenix.pjmilenia.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_CANCELLED = "com.gallenix.pjmilenia.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.gallenix.pjmilenia.FileDownloader.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = "com.gallenix.pjmilenia.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.gallenix.pjmilenia.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.gallenix.pjmilenia.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.gallenix.pjmilenia.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.gallenix.pjmilenia.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.gallenix.pjmilenia.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.gallenix.pjmilenia.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.gallenix.pjmilenia.extra.ERROR_MESSAGE";
	private static final String EXTRA_TIMESTAMP = "com.gallenix.pjmilenia.extra.TIMESTAMP";

	/**
	 * Set in onCreate, before any intent is handled, and used by every broadcast path.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread in downloadFile and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	volatile ProgressReporter progressReporter;
	private volatile boolean cancelled;
	/**
	 * URI and timestamp of the request being handled, which onStartCommand compares against
	 * incoming cancel requests.
	 */
	private volatile String uri;
	private volatile long timestamp;

	/**
	 * Creates a FileDownloader service.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads a file from the specified URL to the specified path
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		// Returns null without broadcasting; onHandleIntent has already sent an error for this
		// case.
		if (fromUri == null || toPath == null) {
			return null;
		}
		File file = new File(toPath);
		// If toPath points to a directory, use the filename from the URL.
		if (file.isDirectory()) {
			// The name comes from the URL's last path segment, e.g. a URL ending in
			// /media/song.mp3 with toPath /sdcard/Music gives /sdcard/Music/song.mp3.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				file = new File(file, filename);
			}
		}
		// Don't overwrite if we're not supposed to and file exists
		if (!overwrite && file.exists()) {
			// An existing file counts as success: onHandleIntent then sends DOWNLOADED with no
			// DOWNLOADING or PROGRESS broadcast before it.
			return file;
		}

		// Hold a WiFi lock during the download, if one is available.
		WifiManager.WifiLock wifilock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifilock != null) {
				// Not reference counted, so the single release in finally frees it however many
				// times it was acquired.
				wifilock.setReferenceCounted(false);
				try {
					wifilock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failed acquire is only logged, and the download continues without the
					// lock.
					e.printStackTrace();
				}
			}
			String pathForIntent = file.getAbsolutePath();
			Intent downloadingIntent = new Intent();
			downloadingIntent.setAction(BROADCAST_DOWNLOADING);
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				downloadingIntent.putExtras(intent.getExtras());
			}
			downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadingIntent.putExtra(EXTRA_TO_PATH, pathForIntent);
			broadcastManager.sendBroadcast(downloadingIntent);

			// A fresh reporter for each download, published in the volatile field before fetch
			// starts so that a cancel arriving during fetch can flag it.
			progressReporter = new ProgressReporter(fromUri, new Intent(intent));
			FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
		} catch (IOException e) {
			// An IOException from fetch becomes an ERROR broadcast, and the null result stops
			// onHandleIntent from sending DOWNLOADED.
			e.printStackTrace();
			this.broadcastError(fromUri, e.getMessage(), intent);
			return null;
		} finally {
			// Runs on success and on failure alike, so the lock is not held past the download.
			if (wifilock != null && wifilock.isHeld()) {
				wifilock.release();
			}
		}
		return file;
	}

	private void broadcastCancelled(String url, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			broadcast.putExtras(intent.getExtras());
		}
		// Put after the copied extras, so this URI replaces any FROM_URI those extras carried.
		broadcast.putExtra(EXTRA_FROM_URI, url);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The url is null when the request lacked FROM_URI; it is written after the copied extras, so
	 * it overrides theirs.
	 */
	private void broadcastError(String url, String message, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, url);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags any download still running so it stops sending progress and, once fetch returns,
		// ends with CANCELLED instead of DOWNLOADED.
		this.cancelled = true;
		if (this.progressReporter != null) {
			this.progressReporter.cancelled = true;
		}

		super.onDestroy();
	}

	/**
	 * Implementation of FileFetcher.ProgressListener that broadcasts download
	 * progress.
	 */
	private final class ProgressReporter implements FileFetcher.ProgressListener {

		private String fromUri;
		private long totalBytes;
		private Intent intent;

		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total with a floor of 2097152 bytes: a 100,000,000-byte file
			// gives 5,000,000, while a 10,000,000-byte file gives 500,000, so the floor applies,
			// as it does when the total is 0.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		/**
		 * Set on the main thread and read on the download thread, hence volatile.
		 */
		volatile boolean cancelled;

		@Override
		public final boolean reportProgress(long bytes) {
			if (!this.cancelled) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PROGRESS);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
				broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(broadcast);
			}
			// Sends nothing once cancelled, and returns the flag to FileFetcher as its answer.
			return this.cancelled;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand. Handled here as well, it would follow the
		// CANCELLED broadcast with an ERROR for missing parameters for the same URI.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		this.uri = intent.getStringExtra(EXTRA_FROM_URI);
		// A value of 0 means no timestamp, which makes any later cancel pass the timestamp check.
		this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A request that does not say otherwise overwrites an existing file.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (this.uri == null || toPath == null) {
			this.broadcastError(this.uri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(this.uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// A cancel during the download gives CANCELLED even if a file was written; together with
		// the broadcast sent from onStartCommand, a receiver can see two CANCELLED broadcasts for
		// one request.
		if (cancelled) {
			this.broadcastCancelled(this.uri, intent);
			return;
		}

		// A null file means the ERROR broadcast has already gone out, so nothing more is sent.
		if (file != null) {
			String pathToBroadcast = file.getAbsolutePath();
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(BROADCAST_DOWNLOADED);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				downloadedIntent.putExtras(intent.getExtras());
			}
			downloadedIntent.putExtra(EXTRA_FROM_URI, this.uri);
			downloadedIntent.putExtra(EXTRA_TO_PATH, pathToBroadcast);
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	/**
	 * When a cancel request is received, set cancelled to true.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Passes when either side has no timestamp, or when the cancel is at least as new,
				// e.g. a cancel stamped 100 stops a request stamped 90 or 100 but not one stamped
				// 120.
				boolean timestampOK = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// && binds tighter than ||, so a cancel without a URI always applies, while one
				// with a URI must equal the current URI and pass the timestamp check; an empty URI
				// never matches.
				if (uri == null || (uri.length() > 0 && uri.equals(this.uri)) && timestampOK) {
					this.cancelled = true;
					if (this.progressReporter != null) {
						this.progressReporter.cancelled = true;
					}
					// Uses the current request's URI with the cancel intent's extras.
					this.broadcastCancelled(this.uri, intent);
					// stopSelf() without a start id stops the service even while other intents are
					// still queued.
					stopSelf();
				}
			}
		}
		// Cancel intents still reach the queue through super, so onHandleIntent sees them too.
		return super.onStartCommand(intent, flags, startId);
	}

}
