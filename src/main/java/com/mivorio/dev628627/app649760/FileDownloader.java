/*
 * Downloads one URL to a local file per queued intent on the IntentService worker thread,
 * announcing each stage with broadcasts (downloading, progress, downloaded, cancelled or error),
 * each keyed by the source URI. onStartCommand runs on the main thread and handles a cancel
 * request at once by setting the volatile cancelled flags on the service and on the current
 * DownloadListener, which the worker and the transfer callback read. downloadFile resolves the
 * target path, holds a Wi-Fi lock, opens the connection through NetworkUtils and streams into the
 * file with the listener; onHandleIntent then reports the outcome.
 */
package com.mivorio.dev628627.app649760;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader()
	{
        super("FileDownloader");
	}

	/**
	 * Written by the worker thread for each download and read on the main thread to decide whether
	 * a cancel request targets the current transfer.
	 */
	private volatile String fromUri;
	/**
	 * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the transfer
	 * returns, so a cancelled download reports cancellation instead of success.
	 */
	private volatile boolean cancelled;
    /**
     * Replaced for each download; the cancel paths also flag it so the transfer callback sees the
     * request.
     */
    DownloadListener listener;

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; its queued copy has nothing to do here.
		if ("com.mivorio.dev628627.app649760.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		fromUri = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev628627.app649760.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so an existing file is fetched again unless the sender
		// passes false.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app649760.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}
		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// A null file without cancellation means downloadFile has already broadcast the error, so
		// nothing more is sent here.
		if (cancelled) sendCancelledBroadcast(fromUri); else if (toFile != null) {
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", false);
			Intent i = new Intent();
			i.setAction("com.mivorio.dev628627.app649760.FileDownloader.broadcast.DOWNLOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", fromUri);
			i.putExtra("com.mivorio.dev628627.app649760.extra.TO_PATH", toFile.getAbsolutePath());
			i.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", autoplay);
			sendBroadcast(i);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev628627.app649760.FileDownloader.action.CANCEL")) {
				String cancelFromUri = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.FROM_URI");
				// && binds before ||: a null extra cancels whatever is running; otherwise the
				// extra must be non-empty and equal the URI being downloaded, and a request for
				// any other URI is ignored.
				if (cancelFromUri == null || cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri)) {
					cancelled = true;
					if (listener!=null) listener.cancelled = true;
					// Sent from the main thread, so receivers learn of the cancel before the
					// worker unwinds.
					sendCancelledBroadcast(fromUri);
					stopSelf();
				}
			}
		}
		// Cancel intents still go to the superclass, so they queue behind the current download and
		// reach onHandleIntent, which ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        // Flags both, so a transfer still running when the service is destroyed sees the cancel
        // through the listener.
        cancelled = true;
        if (listener!=null) listener.cancelled = true;
        super.onDestroy();
    }

    private File downloadFile(String from, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (from == null || toPath == null) return null;
        File toFile = new File(toPath);
        // A directory target gets a name guessed from the URL; e.g. a source ending in /song.mp3
        // with toPath /data/dl becomes /data/dl/song.mp3. The IllegalArgumentException is not an
        // IOException, so it escapes the catch below.
        if (toFile.isDirectory()) {
             String filename = URLUtil.guessFileName(from, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // Without overwrite an existing file is returned untouched, with no network access, and
        // onHandleIntent still reports it as downloaded.
        if (!overwrite && toFile.exists()) return toFile;
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Studio-FileDownloader");
        try {
            if (wifiLock!=null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired; acquire failures are only logged and the download goes on
                // without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            Intent i = new Intent();
            i.setAction("com.mivorio.dev628627.app649760.FileDownloader.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", from);
            i.putExtra("com.mivorio.dev628627.app649760.extra.TO_PATH", toFile.getAbsolutePath());
            sendBroadcast(i);
            // Created before connecting, so a cancel during connection setup already reaches this
            // listener.
            listener = new DownloadListener(from);
            HttpURLConnection connection = NetworkUtils.openConnection(from, acceptHeader, null, 30000, 60000);
            // A null connection is an error; nothing was written.
            if (connection != null) {
                // The content-type rejection is thrown as FileNotFoundException, an IOException,
                // so it ends in the error broadcast with that message.
                if (unacceptableMimeTypes != null && NetworkUtils.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                NetworkUtils.downloadToFile(connection, toFile, listener);
            } else {
                throw new IOException("No connection to " + from);
            }
            // The caller checks the cancelled flag before treating this file as a success.
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(from, e.getMessage());
            return null;
        } finally {
            // Releases only if held, since acquire may have failed or been skipped above.
            if (wifiLock!=null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    /**
     * Reports progress for one source URI and hands the cancel state back to
     * NetworkUtils.downloadToFile through the onProgress return value.
     */
    private final class DownloadListener implements NetworkUtils.DownloadCallback {
        private String fromUri;
        /**
         * Running sum of the bytes passed to onDataWritten; it is sent as TOTAL_BYTES beside the
         * currentBytes value the caller supplies, and is not read from any response header.
         */
        private long totalBytes;
        volatile boolean cancelled;
        DownloadListener(String fromUri) {
            this.fromUri = fromUri;
        }
        @Override
        public final boolean onProgress(long currentBytes) {
            // Once cancelled, progress broadcasts stop but the flag is still returned to the
            // caller.
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev628627.app649760.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev628627.app649760.extra.PROGRESS_BYTES", currentBytes);
                i.putExtra("com.mivorio.dev628627.app649760.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.sendBroadcast(i);
            }
            return cancelled;
        }

        @Override
        public final void onDataWritten(long bytesWritten) {
            totalBytes += bytesWritten;
        }
    }

    private void sendCancelledBroadcast(String fromUri) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev628627.app649760.FileDownloader.broadcast.CANCELLED");
		i.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", fromUri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}
    
	private void sendErrorBroadcast(String fromUri, String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev628627.app649760.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev628627.app649760.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(i);
	}
}
