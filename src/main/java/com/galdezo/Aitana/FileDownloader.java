/*
 * onStartCommand, on the main thread, turns each download intent into a Download and appends it to
 * the shared downloads queue before handing the intent to IntentService. IntentService's single
 * worker later calls onHandleIntent in the same order, and onHandleIntent runs the head Download
 * and then removes it. A cancel intent only sets the volatile cancelled flag of matching
 * Downloads, which run() checks before connecting and between reads. onDestroy sets the flag on
 * whatever is left. Every result leaves as a local broadcast built by newReply, so receivers match
 * replies to requests by url and cache file name.
 */
package com.galdezo.Aitana;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time on a background thread, sending the
 * ACCEPT_HEADER and refusing an answer whose MIME type is one of UNACCEPTABLE_MIME_TYPES. It
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and the
 * request's AUDIO_CACHE_FILENAME. The CANCEL action stops a download of that url, queued or
 * running, that was asked for before it: it is handled on the main thread as it arrives, while the
 * worker downloads. The file is written beside TO_PATH and replaces it once it is complete. The
 * service stops itself when no request is left.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.galdezo.Aitana.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING =
            "com.galdezo.Aitana.FileDownloader.broadcast.DOWNLOADING";

    private static final String BROADCAST_PROGRESS =
            "com.galdezo.Aitana.FileDownloader.broadcast.PROGRESS";

    private static final String BROADCAST_DOWNLOADED =
            "com.galdezo.Aitana.FileDownloader.broadcast.DOWNLOADED";

    private static final String BROADCAST_CANCELLED =
            "com.galdezo.Aitana.FileDownloader.broadcast.CANCELLED";

    private static final String BROADCAST_ERROR =
            "com.galdezo.Aitana.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.galdezo.Aitana.extra.FROM_URI";

    private static final String EXTRA_TO_PATH = "com.galdezo.Aitana.extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER = "com.galdezo.Aitana.extra.ACCEPT_HEADER";

    /**
     * The autoplay flag and its PendingIntent are only copied from the request into the DOWNLOADED
     * broadcast; this service never sends the PendingIntent itself.
     */
    private static final String EXTRA_AUTOPLAY = "com.galdezo.Aitana.extra.AUTOPLAY";

    private static final String EXTRA_AUTOPLAY_INTENT = "com.galdezo.Aitana.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.galdezo.Aitana.extra.AUDIO_CACHE_FILENAME";

    /**
     * cancel() compares against this value: a cancel stops only downloads whose timestamp is not
     * later than its own.
     */
    private static final String EXTRA_TIMESTAMP = "com.galdezo.Aitana.extra.TIMESTAMP";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.galdezo.Aitana.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_PROGRESS_BYTES = "com.galdezo.Aitana.extra.PROGRESS_BYTES";

    /**
     * Zero in a PROGRESS broadcast means the server sent no length.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.galdezo.Aitana.extra.TOTAL_BYTES";

    private static final String EXTRA_ERROR_MESSAGE = "com.galdezo.Aitana.extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT = 15000; // milliseconds

    private static final int READ_TIMEOUT = 30000; // milliseconds

    // least time between two PROGRESS broadcasts of a download
    private static final long PROGRESS_INTERVAL = 500; // milliseconds

    // downloads queued or running, oldest first: onStartCommand adds them on the main thread, in
    // the order of their intents in the worker's queue, and the worker takes them off when done
    private final Queue<Download> downloads = new ConcurrentLinkedQueue<Download>();

    public FileDownloader() {
        // The name given to super labels the IntentService's worker thread.
        super("FileDownloader");
    }

    /**
     * One download request.
     */
    private final class Download {

        final String url;
        final String toPath;
        final String accept;
        final boolean autoplay;
        final PendingIntent autoplayIntent;
        final String cacheFileName;
        final long timestamp;
        final List<String> unacceptableMimeTypes;

        // set on the main thread by a CANCEL request or onDestroy
        volatile boolean cancelled;

        /**
         * All extras are read once here, on the main thread, so run() on the worker uses only
         * these final fields and never the Intent.
         */
        Download(Intent request) {
            url = request.getStringExtra(EXTRA_FROM_URI);
            toPath = request.getStringExtra(EXTRA_TO_PATH);
            accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            autoplay = request.getBooleanExtra(EXTRA_AUTOPLAY, false);
            autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            cacheFileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A request without a timestamp reads as 0, so any cancel of the same url that carries
            // a timestamp matches it.
            timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
            List<String> types = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Never null, so the contains check in run() needs no null test.
            unacceptableMimeTypes = types == null ? new ArrayList<String>() : types;
        }

        /**
         * Runs on the worker thread.
         */
        void run() {
            // A cancel that arrived while this request waited in the queue ends it here: no
            // connection is made and no DOWNLOADING broadcast is sent.
            if (cancelled) {
                broadcast(newReply(BROADCAST_CANCELLED, url, cacheFileName));
                return;
            }
            File target = new File(toPath);
            // Data goes to a .part file beside the target, so the target only ever appears whole.
            // A failed or cancelled download deletes the part and leaves any existing target as it
            // was.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                // DOWNLOADING is sent before connecting and carries the target path, so receivers
                // learn where the file will go even when the connection then fails.
                Intent downloading = newReply(BROADCAST_DOWNLOADING, url, cacheFileName);
                downloading.putExtra(EXTRA_TO_PATH, toPath);
                broadcast(downloading);

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // A missing or empty accept value leaves the connection's default Accept header.
                if (accept != null && accept.length() > 0) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request. Any code outside 2xx, such as 404, becomes an
                // ERROR broadcast and no file is written.
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    sendError(getString(R.string.download_failed, "HTTP " + code));
                    return;
                }
                String mimeType = getMimeType(connection.getContentType());
                // The types in the list must be in lower case and without parameters to match,
                // because getMimeType normalizes the header that way. A response with no
                // Content-Type gives "", which is refused only if "" is listed.
                if (unacceptableMimeTypes.contains(mimeType)) {
                    sendError(getString(R.string.download_refused_type, mimeType));
                    return;
                }
                // getContentLength returns -1 when the length is unknown; that becomes 0 here,
                // which PROGRESS receivers read as an unknown total.
                long totalBytes = Math.max(connection.getContentLength(), 0);
                long progressBytes = 0;
                // Because this starts at 0, the first chunk always sends a PROGRESS, since
                // elapsedRealtime counts from boot and is far past 500 ms by then.
                long lastProgressTime = 0;
                File directory = target.getParentFile();
                if (directory != null) {
                    // The result of mkdirs is not checked. If the directory can't be made, opening
                    // the part file throws FileNotFoundException, which the IOException catch
                    // below reports as an ERROR.
                    directory.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect after the
                    // current read of up to 8192 bytes returns, or after the 30 s read timeout if
                    // the server stalls.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = SystemClock.elapsedRealtime();
                        // Limits PROGRESS to one broadcast per 500 ms. For example, with chunks
                        // arriving 200 ms apart, one PROGRESS goes out every third chunk.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                            lastProgressTime = now;
                            sendProgress(progressBytes, totalBytes);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancel that stopped the loop early lands here: the partial file is removed and
                // CANCELLED is sent instead of DOWNLOADED.
                if (cancelled) {
                    part.delete();
                    broadcast(newReply(BROADCAST_CANCELLED, url, cacheFileName));
                    return;
                }
                // One last PROGRESS carries the final count, so a receiver sees the full size even
                // when the interval check skipped the last chunks.
                sendProgress(progressBytes, totalBytes);
                // renameTo returns false instead of throwing. The error message then names the
                // target path rather than an exception text.
                if (!part.renameTo(target)) {
                    part.delete();
                    sendError(getString(R.string.download_failed, toPath));
                    return;
                }
                Intent downloaded = newReply(BROADCAST_DOWNLOADED, url, cacheFileName);
                downloaded.putExtra(EXTRA_TO_PATH, toPath);
                downloaded.putExtra(EXTRA_AUTOPLAY, autoplay);
                if (autoplayIntent != null) {
                    downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                broadcast(downloaded);
            } catch (IOException e) {
                part.delete();
                if (cancelled) {
                    broadcast(newReply(BROADCAST_CANCELLED, url, cacheFileName));
                } else {
                    // String.valueOf gives the text "null" when the exception carries no message.
                    sendError(getString(R.string.download_failed, String.valueOf(e.getMessage())));
                }
            } finally {
                // Runs on every path, including the early returns after an HTTP or MIME type
                // refusal.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Every PROGRESS also carries the target path, so a receiver can follow a download by path
         * as well as by url.
         */
        private void sendProgress(long progressBytes, long totalBytes) {
            Intent progress = newReply(BROADCAST_PROGRESS, url, cacheFileName);
            progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            progress.putExtra(EXTRA_TO_PATH, toPath);
            broadcast(progress);
        }

        private void sendError(String message) {
            Intent error = newReply(BROADCAST_ERROR, url, cacheFileName);
            error.putExtra(EXTRA_ERROR_MESSAGE, message);
            broadcast(error);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a download that the worker is running
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
        } else if (intent != null) {
            // The Download is added before super queues the intent. That way it is already in
            // downloads when the worker's onHandleIntent peeks at the head for this same intent.
            downloads.add(new Download(intent));
        }
        // Every intent is queued, a cancel too, so that the service stops after the last one
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the worker only through the queue and are skipped here, since
        // cancel() already acted on the main thread.
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            // the download that onStartCommand added for this intent
            downloads.peek().run();
            // The Download is removed only after run() returns, so a cancel that arrives during
            // the download still finds it in downloads.
            downloads.remove();
        }
    }

    @Override
    public void onDestroy() {
        // Marks every remaining Download, so a worker still reading stops at its next check and
        // deletes its part file.
        for (Download download : downloads) {
            download.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Cancels the downloads of the url asked for before the cancel request. When there is none,
     * CANCELLED is broadcast at once, so the requester's record leaves its queued state.
     */
    private void cancel(Intent request) {
        String url = request.getStringExtra(EXTRA_FROM_URI);
        // A cancel without a timestamp defaults to Long.MAX_VALUE and so matches every download of
        // the url. For example, a cancel stamped 100 stops downloads stamped 90 and 100, but not
        // one stamped 120.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
        boolean found = false;
        for (Download download : downloads) {
            // A cancel without a url matches nothing and so falls through to the immediate
            // CANCELLED reply.
            if (url != null && url.equals(download.url) && download.timestamp <= timestamp) {
                download.cancelled = true;
                found = true;
            }
        }
        // When a match was found, its CANCELLED broadcast comes from run() on the worker, so none
        // is sent from here.
        if (!found) {
            broadcast(newReply(BROADCAST_CANCELLED, url,
                    request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME)));
        }
    }

    /**
     * A broadcast with the extras that every one of them carries.
     */
    private static Intent newReply(String action, String url, String cacheFileName) {
        Intent reply = new Intent(action);
        // With this category set, a receiver's IntentFilter must also list CATEGORY_DEFAULT to
        // match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FROM_URI, url);
        reply.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        return reply;
    }

    /**
     * Sent through LocalBroadcastManager, which delivers on the main thread later.
     */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The MIME type of a Content-Type header, in lower case and without its parameters; "" when
     * there is none.
     */
    private static String getMimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Cuts at the first ';'. For example, "Audio/MPEG; charset=x" gives "audio/mpeg".
        // Locale.US keeps the lower-casing the same whatever the device's language.
        int end = contentType.indexOf(';');
        if (end >= 0) {
            contentType = contentType.substring(0, end);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }
}
