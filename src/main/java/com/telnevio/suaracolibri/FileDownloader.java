/*
 * Fetches one URL per queued intent into a local file and reports each stage as a local broadcast.
 * The stages are DOWNLOADING, then PROGRESS each time at least 64 KiB more has arrived, then
 * DOWNLOADED, CANCELLED or ERROR. onStartCommand runs on the main thread as intents arrive, while
 * onHandleIntent runs them one by one on the IntentService's worker. The two share the volatile
 * cancelable and currentUri fields: the worker sets them before a transfer and clears them in
 * finally, and a CANCEL reads them to stop the matching transfer without waiting its turn. Every
 * reply copies the starting intent's extras, so receivers can tell which FROM_URI and TO_PATH it
 * concerns.
 */
package com.telnevio.suaracolibri;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Every broadcast carries the
 * extras the download was started with. A CANCEL intent is acted on in onStartCommand, before it
 * is queued, so it stops the download of its FROM_URI while that runs.
 */
public class FileDownloader extends CancelableIntentService {
    /**
     * A CANCEL intent is still queued after onStartCommand acts on it; onHandleIntent then returns
     * at once for it.
     */
    static final String ACTION_CANCEL = "com.telnevio.suaracolibri.FileDownloader.action.CANCEL";
    /**
     * Broadcast names and extra keys are these prefixes plus a short name, e.g. EXTRA_BASE +
     * "FROM_URI", and receivers must build the same strings.
     */
    private static final String BROADCAST_BASE = "com.telnevio.suaracolibri.FileDownloader.broadcast.";
    private static final String EXTRA_BASE = "com.telnevio.suaracolibri.extra.";
    /** A PROGRESS broadcast goes out each time this many more bytes have arrived, and at the end. */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * The URI being fetched now, or null between transfers, so a CANCEL naming another URI leaves
     * the running one alone.
     */
    private volatile String currentUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL with no FROM_URI stops whatever transfer is running; one naming a URI stops it only
     * when that URI is the one being fetched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            Cancelable running = cancelable;
            String uri = intent.getStringExtra(EXTRA_BASE + "FROM_URI");
            if (running != null && (uri == null || uri.equals(currentUri))) {
                running.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_BASE + "FROM_URI");
        String path = intent.getStringExtra(EXTRA_BASE + "TO_PATH");
        // Missing or empty source or target fails before cancelable is set, so no transfer state
        // is left behind.
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            send("ERROR", intent, "Nothing to download");
            return;
        }
        // A new flag for each transfer, so a cancel aimed at an earlier download cannot carry over
        // to this one.
        Cancelable flag = new CancelFlag();
        cancelable = flag;
        currentUri = uri;
        // DOWNLOADING goes out before the connection opens, so it comes first even when connecting
        // then fails.
        send("DOWNLOADING", intent, null);
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_BASE + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // Entries are matched as prefixes of the lowercased Content-Type, so "text/html"
            // rejects "text/html; charset=UTF-8"; an entry with capitals can never match.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
                        throw new IOException("Unacceptable type " + type + " for " + uri);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long reported = 0;
                // The flag is checked before each read, so after a cancel no more bytes are
                // written; a read already blocked on the network must still return first.
                for (int count; !flag.isCancelled() && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    received += count;
                    // With full 8192-byte reads, the first report goes at 65536 bytes after eight
                    // reads; reported then moves up, so reports are at least PROGRESS_STEP apart.
                    if (received - reported >= PROGRESS_STEP) {
                        sendProgress(intent, received, total);
                        reported = received;
                    }
                }
            }
            // The partial file of a cancelled transfer is removed so it is never taken for a
            // complete one.
            if (flag.isCancelled()) {
                file.delete();
                send("CANCELLED", intent, null);
            } else {
                // A last PROGRESS carries the full count even when the final stretch was under 64
                // KiB.
                sendProgress(intent, received, total);
                send("DOWNLOADED", intent, null);
            }
        } catch (IOException e) {
            // Output is removed on any I/O failure, including the status and type checks above,
            // which throw before any file is created.
            file.delete();
            // Some exceptions carry a null message; toString then at least gives the exception
            // class.
            send("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every way out of the try, so a later CANCEL finds nothing running.
            cancelable = null;
            currentUri = null;
        }
    }

    /**
     * Both counts are put as long extras, so receivers must read them with getLongExtra.
     */
    private void sendProgress(Intent started, long received, long total) {
        Intent progress = reply(BROADCAST_BASE + "PROGRESS", started);
        progress.putExtra(EXTRA_BASE + "PROGRESS_BYTES", received);
        progress.putExtra(EXTRA_BASE + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(progress);
    }

    /**
     * An error message is added only when one is given; other stages carry just the copied extras.
     */
    private void send(String name, Intent started, String errorMessage) {
        Intent intent = reply(BROADCAST_BASE + name, started);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
