/*
 * Handles download requests one at a time on its worker thread, while cancels are recorded at once
 * on the main thread in a shared concurrent set. Each request is checked against that set before
 * connecting and before every buffer read. The response code and content type are vetted first,
 * then bytes stream into the partial file with progress broadcasts, and the final rename or
 * cleanup decides the last broadcast. The URL leaves the set when its request ends.
 */
package com.tormeren.ozuna_piano_music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time. The file is written beside
 * TO_PATH with PARTIAL_SUFFIX and takes its name only once whole, so a cancelled or failed
 * download leaves nothing at TO_PATH. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. CANCEL is acted on as it arrives, in onStartCommand.
 */
public class FileDownloader extends IntentService {
    static final String PARTIAL_SUFFIX = ".part";
    private static final String PREFIX = "com.tormeren.ozuna_piano_music.FileDownloader.";
    private static final String EXTRA = "com.tormeren.ozuna_piano_music.extra.";
    /**
     * Progress goes out at most once per 64 KiB read. With 8 KiB reads, the first broadcast comes
     * at 65536 bytes, the next at 131072.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** URLs whose download is to stop, or not start. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start. A CANCEL therefore takes effect while an
        // earlier download is still streaming, not after it.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // The set is concurrent because it is written here on the main thread and read and
                // cleared by onHandleIntent on the worker thread.
                cancelled.add(url);
            }
        }
        // A CANCEL is still queued, and onHandleIntent passes over it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File partial = new File(toPath + PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // A cancel that arrived before this request started is honoured without connecting,
            // and finally still removes the URL.
            if (cancelled.contains(url)) {
                send(intent, "CANCELLED");
                return;
            }
            send(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code of 300 or above fails. For example, 404 broadcasts ERROR with the message
            // "HTTP 404 for" followed by the URL.
            if (code >= 300) {
                fail(intent, "HTTP " + code + " for " + url);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, after lowercasing:
            // "Text/HTML; charset=utf-8" becomes "text/html". The refused list must therefore hold
            // lowercase types.
            if (type != null && refused != null && refused.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                fail(intent, "Unacceptable content type " + type + " for " + url);
                return;
            }
            // This is -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                // The cancel check runs before each read, so a cancel stops the loop once the read
                // in progress returns.
                while (!cancelled.contains(url) && (read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        // An unknown total is sent as 0 while streaming.
                        sendProgress(intent, bytes, Math.max(total, 0));
                    }
                }
            }
            // Checked again because the loop also ends on a cancel. By now try-with-resources has
            // closed both streams, so the partial file can be deleted.
            if (cancelled.contains(url)) {
                partial.delete();
                send(intent, "CANCELLED");
            } else if (!partial.renameTo(new File(toPath))) {
                fail(intent, "Unable to write " + toPath);
            } else {
                // The last progress always has a total: with no length header it is the byte
                // count, e.g. 300000 of 300000, so receivers reach 100%.
                sendProgress(intent, bytes, total < 0 ? bytes : total);
                send(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // A malformed URL (MalformedURLException is an IOException), a failed connection,
            // response or read, or a file write error all end in ERROR with the exception text.
            fail(intent, e.toString());
        } finally {
            // Removing the URL here means a cancel lasts only until one request for that URL ends;
            // a later request for it starts fresh.
            cancelled.remove(url);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(Intent request, String message) {
        // The partial file is deleted even on failures that happen before it was created, so no
        // ERROR leaves one behind.
        new File(request.getStringExtra(EXTRA + "TO_PATH") + PARTIAL_SUFFIX).delete();
        send(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void sendProgress(Intent request, long bytes, long total) {
        send(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void send(Intent request, String name) {
        Intent extras = new Intent();
        // Only DOWNLOADED carries the request's autoplay flag and PendingIntent.
        if ("DOWNLOADED".equals(name)) {
            extras.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT",
                            (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        send(request, name, extras);
    }

    /** Every broadcast names the download: its URL, its path and the cache file it is for. */
    private void send(Intent request, String name, Intent broadcast) {
        // The action is PREFIX + "broadcast." + name, e.g. the one ending in broadcast.PROGRESS,
        // and it carries the default category.
        broadcast.setAction(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                        request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
