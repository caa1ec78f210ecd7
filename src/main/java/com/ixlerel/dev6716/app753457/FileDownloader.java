/*
 * Downloads a URI to a file or directory on the IntentService worker thread, taking queued
 * requests one at a time, and reports each stage through local broadcasts (downloading, progress,
 * downloaded, error, cancelled), each carrying the request's extras. onStartCommand runs on the
 * main thread and can cancel the running download by setting the volatile cancelled flags on the
 * service and its ProgressNotifier. The worker reads those flags through onProgress and after
 * downloadFile returns. onHandleIntent writes fromUri and timestamp, and cancel requests are
 * matched against them. broadcastManager is set in onCreate, so every send depends on onCreate
 * having run.
 */
package com.ixlerel.dev6716.app753457;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
        extends IntentService {

    /**
     * Intents with this action ask to stop a download; EXTRA_FROM_URI and EXTRA_TIMESTAMP select
     * which one, as checked in onStartCommand.
     */
    public final static String ACTION_CANCEL = "com.ixlerel.dev6716.app753457.FileDownloader.action.CANCEL";

    /**
     * Each status broadcast copies the request's extras first, then writes EXTRA_FROM_URI, so the
     * service's value wins over any value in the request.
     */
    private final static String BROADCAST_CANCELLED = "com.ixlerel.dev6716.app753457.FileDownloader.broadcast.CANCELLED";
    private final static String BROADCAST_ERROR = "com.ixlerel.dev6716.app753457.FileDownloader.broadcast.ERROR";
    private final static String BROADCAST_PROGRESS = "com.ixlerel.dev6716.app753457.FileDownloader.broadcast.PROGRESS";
    private final static String BROADCAST_DOWNLOADING = "com.ixlerel.dev6716.app753457.FileDownloader.broadcast.DOWNLOADING";
    private final static String BROADCAST_DOWNLOADED = "com.ixlerel.dev6716.app753457.FileDownloader.broadcast.DOWNLOADED";

    public final static String EXTRA_FROM_URI = "com.ixlerel.dev6716.app753457.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.ixlerel.dev6716.app753457.extra.TO_PATH";
    public final static String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev6716.app753457.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.ixlerel.dev6716.app753457.extra.TOTAL_BYTES";
    /**
     * When these are absent from a request, the accept header is null and overwrite defaults to
     * true.
     */
    private final static String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev6716.app753457.extra.ACCEPT_HEADER";
    private final static String EXTRA_OVERWRITE = "com.ixlerel.dev6716.app753457.extra.OVERWRITE";
    /**
     * Marks a request; 0 means unset, and a cancel stamped earlier than the running download is
     * ignored.
     */
    public final static String EXTRA_TIMESTAMP = "com.ixlerel.dev6716.app753457.extra.TIMESTAMP";

    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev6716.app753457.extra.UNACCEPTABLE_MIME_TYPES";

    public final static String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev6716.app753457.extra.ERROR_MESSAGE";

    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    /* package */ volatile ProgressNotifier progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy and never reset to false within this instance.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        // The name is used for the worker thread.
        super("FileDownloader");
    }

    private void sendCancelled(@Nullable String fromUri, @Nullable Intent srcIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
            Bundle srcExtras = srcIntent.getExtras();
            if (srcExtras != null) {
                cancelledIntent.putExtras(srcExtras);
            }
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Same layout as sendCancelled plus EXTRA_ERROR_MESSAGE, which may be null, for example when
     * the IOException has no message.
     */
    private void sendError(@Nullable String fromUri,
                           @Nullable String errorMessage,
                           @Nullable Intent srcIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
            Bundle srcExtras = srcIntent.getExtras();
            if (srcExtras != null) {
                errorIntent.putExtras(srcExtras);
            }
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the target file when it was downloaded or already exists with overwrite off; returns
     * null for a null URI or path, or after an IOException, which it reports through sendError.
     * Blocks the worker thread until Downloader.download returns.
     */
    @Nullable
    private File downloadFile(@Nullable String fromUri,
                              @Nullable String toPath,
                              @Nullable String acceptHeader,
                              @Nullable Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              @Nullable Intent srcIntent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            // A directory target gets a file name guessed from the URI, e.g. a URI ending in
            // /report.pdf with toPath /sdcard/Download saves to /sdcard/Download/report.pdf.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
            }
            // An existing file is kept with no downloading broadcast; onHandleIntent still reports
            // it as downloaded.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }
            // Need to disable Wi-Fi sleep
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context
                    .WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged; the download proceeds without the lock.
                        e.printStackTrace();
                    }
                }
                String absolutePath = toFile.getAbsolutePath();

                // Announces the resolved absolute path before any bytes are transferred.
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (srcIntent != null) {
                    Bundle srcExtras = srcIntent.getExtras();
                    if (srcExtras != null) {
                        downloadingIntent.putExtras(srcExtras);
                    }
                }
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, absolutePath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // Stored in the field so a cancel handled on the main thread can flag this
                // notifier; it receives a copy of the request.
                progressListener = new ProgressNotifier(fromUri, new Intent(srcIntent));
                // IOExceptions go to the catch below; any other exception passes to the caller
                // after the finally block runs.
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                        progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), srcIntent);
            } finally {
                // Runs on every exit path, including a return or an exception, so the lock is
                // released only while actually held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running notifier so a download still in progress stops
        // sending progress once the service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can match cancel requests against the download now
        // running.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A request without a URI or target path gets an error broadcast and no download.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);
        // Checked before the result, so a cancelled download is reported as cancelled even if
        // downloadFile returned a file.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        // Null here means an IOException already reported as an error, so nothing more is sent.
        if (file != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                Bundle srcExtras = intent.getExtras();
                if (srcExtras != null) {
                    downloadedIntent.putExtras(srcExtras);
                }
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String requestFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // Timestamps are compared only when both are non-zero: with the running download
                // stamped 200, a cancel stamped 150 is rejected, while 200, 300 or 0 passes.
                boolean validTimestamp = requestTimestamp == 0L || timestamp == 0L ||
                        requestTimestamp >= timestamp;
                // && binds tighter than ||: a null URI cancels whatever is running; otherwise the
                // URI must be non-empty, equal the running fromUri and pass the timestamp check.
                if (requestFromUri == null || requestFromUri.length() > 0 &&
                        requestFromUri.equals(fromUri) && validTimestamp) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Sent at once from the main thread, before the worker notices the flag;
                    // onHandleIntent sends its own cancelled broadcast once downloadFile returns.
                    sendCancelled(fromUri, intent);
                    // Stops the service, which runs onDestroy and flags the notifier again.
                    stopSelf();
                }
            }
        }
        // Cancel intents also fall through to the base class, which queues them so the service
        // stops as usual; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives callbacks from Downloader for one download and turns them into progress broadcasts;
     * its cancelled flag is the only way a cancel reaches the transfer.
     */
    final class ProgressNotifier
            implements Downloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent srcIntent;
        volatile boolean cancelled;

        ProgressNotifier(String fromUri, Intent srcIntent) {
            this.fromUri = fromUri;
            this.srcIntent = srcIntent;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total but at least 2 MiB: a 100 MiB file gives 5 MiB, a 10
            // MiB file or an unset total of 0 gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05d), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled it returns true and sends no further progress broadcasts; otherwise
            // it broadcasts and returns false.
            if (cancelled) {
                return true;
            }
            Intent progressIntent = new Intent();
            progressIntent.setAction(BROADCAST_PROGRESS);
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (srcIntent != null) {
                Bundle srcExtras = srcIntent.getExtras();
                if (srcExtras != null) {
                    progressIntent.putExtras(srcExtras);
                }
            }
            progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
            progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            // Holds whatever setTotalBytes last stored, or 0 if it was never called.
            progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(progressIntent);
            return false;
        }
    }
}
