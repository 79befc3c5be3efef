/*
 * Runs queued download requests on the IntentService worker thread and reports each stage as a
 * local broadcast that carries the request's extras. onHandleIntent reads the source URI and
 * target path from the request. downloadFile resolves the target file, holds a Wi‑Fi lock while
 * HttpDownloader writes it, and BroadcastProgressCallback turns size reports into PROGRESS
 * broadcasts. Cancellation arrives through onStartCommand on the main thread, which sets the
 * volatile cancelled flags on the service and on the current callback. fromUri and timestamp
 * record the request in progress so that a CANCEL can be matched against it.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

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

/**
 * Custom file downloader.
 *
 * This is an IntentService that downloads files and broadcasts
 * results back to the requester.
 *
 */
public class FileDownloader extends IntentService {
    /**
     * Assigned in onCreate, and every broadcast helper sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Source URI of the request that onHandleIntent is working on. It is volatile because
     * onStartCommand reads it on the main thread to match CANCEL requests.
     */
    private volatile String fromUri;
    /**
     * TIMESTAMP extra of the current request, or 0 when the request has none. A CANCEL stamped
     * earlier than this value is ignored.
     */
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy and never cleared within this instance, so any
     * request finishing afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Callback of the latest download. onStartCommand and onDestroy flag it so that a transfer in
     * progress sees the cancel.
     */
    BroadcastProgressCallback progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false and the
     * file is present. Returns null when an argument is null or an IOException occurred, and in
     * the IOException case ERROR has already been broadcast. When to names a directory, the file
     * name comes from URLUtil.guessFileName applied to the source URL.
     */
    private File downloadFile(String from, String to, String acceptableMimeTypePrefix, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (from != null && to != null) {
            File f = new File(to);
            if (f.isDirectory()) {
                // The name is guessed from the source URL. If no name results, the
                // IllegalArgumentException escapes, since it is thrown outside the try.
                String fileName = URLUtil.guessFileName(from, null, null);
                if (fileName != null)
                    f = new File(f, fileName);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            // An existing file is returned with no DOWNLOADING broadcast and no transfer, and
            // onHandleIntent then reports it as DOWNLOADED.
            if (!overwrite && f.exists())
                return f;

            // A full Wi‑Fi lock is created for each call and keeps the radio active during the
            // transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Making the lock non-counted means the single release in finally fully undoes
                    // the acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged, and the download continues without the
                        // lock.
                        e.printStackTrace();
                    }
                }

                // Announce in-progress
                String toPath = f.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copying the request's extras lets receivers match the broadcast to their own
                // request. FROM_URI and TO_PATH are written afterwards and replace any copies
                // under the same keys.
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", from);
                // TO_PATH holds the resolved file path, which differs from the requested path when
                // that path named a directory.
                broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Start download.
                progressCallback = new BroadcastProgressCallback(from, new Intent(originalIntent));
                // progressCallback is replaced before each transfer so that a cancel reaches the
                // current download. It receives a copy of the request intent, which it adds to its
                // PROGRESS broadcasts.
                HttpDownloader.download(from, f, acceptableMimeTypePrefix, unacceptableMimeTypes, progressCallback);
                return f;
            } catch (IOException e) {
                e.printStackTrace();
                // The ERROR broadcast carries the exception message, and control then falls
                // through to return null.
                broadcastError(from, e.getMessage(), originalIntent);
            } finally {
                // The isHeld check skips the release when the acquire failed or the lock was never
                // created.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return null;
    }

    /**
     * CANCELLED adds only FROM_URI on top of the request's extras and carries no TO_PATH.
     */
    private void broadcastCancelled(String from, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", from);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ERROR_MESSAGE can be null when the exception had no message.
     */
    private void broadcastError(String from, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running callback, so onProgress returns true at the
        // transfer's next report after the service is destroyed.
        cancelled = true;
        if (progressCallback != null)
            progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand.
        if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // These fields are stored before the download begins so that onStartCommand can compare a
        // CANCEL against them. A missing TIMESTAMP becomes 0, which turns off the age check.
        this.fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH");
        String acceptableMimeTypePrefix = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.OVERWRITE", true);

        // When either value is missing, ERROR is sent and nothing is downloaded. Its FROM_URI is
        // null if the source was the missing value.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptableMimeTypePrefix, unacceptableMimeTypes, overwrite, intent);

        // This check comes before the success case, so a cancelled request reports CANCELLED even
        // if downloadFile returned a file. A cancel matched in onStartCommand has already
        // broadcast CANCELLED once from the main thread.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means downloadFile has already broadcast ERROR, so nothing more is sent
        // here.
        if (downloaded != null) {
            String downloadedTo = downloaded.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH", downloadedTo);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may still be downloading on the worker thread,
     * which is why the shared fields are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.action.CANCEL")) {
                    String from = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI");
                    long ts = intent.getLongExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TIMESTAMP", 0);
                    // Rejects a CANCEL stamped earlier than the current request, and a 0 on either
                    // side skips the test. For example, with a current timestamp of 1000, a CANCEL
                    // stamped 900 is ignored, while one stamped 1000 or 0 applies.
                    boolean notBefore = ts == 0 || timestamp == 0 || ts >= timestamp;
                    // A CANCEL without FROM_URI cancels whatever request is running. One that
                    // carries FROM_URI must equal the current fromUri, and an empty string never
                    // matches.
                    if (from == null || (from.length() > 0 && from.equals(fromUri) && notBefore)) {
                        cancelled = true;
                        if (progressCallback != null)
                            progressCallback.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        // stopSelf() with no start id stops the service even when other requests
                        // are still queued, which leads on to onDestroy.
                        stopSelf();
                    }
                }
            }
        }
        // CANCEL intents are also passed on, and so are queued; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader's size reports into PROGRESS broadcasts and passes the cancel flag back
     * as onProgress's return value.
     */
    final class BroadcastProgressCallback implements HttpDownloader.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until HttpDownloader calls setTotalBytes.
         */
        private long totalBytes;
        volatile boolean cancelled;

        BroadcastProgressCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never less than 2 MiB. A 100 MiB total gives
            // 5 MiB. A 10 MiB total gives 0.5 MiB, which is raised to 2 MiB, and an unknown total
            // of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS is broadcast, and the true return value passes
            // the cancel back to HttpDownloader.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * TOTAL_BYTES is 0 when setTotalBytes was never called, so receivers cannot compute a fraction
     * in that case.
     */
    private void broadcastProgress(String from, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
