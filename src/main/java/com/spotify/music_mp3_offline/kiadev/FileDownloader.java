/*
 * Runs HTTP downloads one at a time on an IntentService worker thread. Each request intent names a
 * source URI and a target path, and its body streams into a temporary file beside the target that
 * is renamed onto the target only when complete. Progress and outcome go out as in-process
 * broadcasts whose action is BROADCAST_PREFIX plus a name and whose extras copy the request's.
 * Cancels are recorded on the main thread in onStartCommand into a concurrent map, and the worker
 * checks that map before starting and before every read.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temporary file beside
 * it. Broadcasts DOWNLOADING and PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the
 * request's extras. A CANCEL for FROM_URI stops its download.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL intent carries FROM_URI and optionally TIMESTAMP; onHandleIntent treats every other
     * intent as a download request.
     */
    static final String ACTION_CANCEL = "com.spotify.music_mp3_offline.kiadev.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.spotify.music_mp3_offline.kiadev.FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = "com.spotify.music_mp3_offline.kiadev.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.spotify.music_mp3_offline.kiadev.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.spotify.music_mp3_offline.kiadev.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.spotify.music_mp3_offline.kiadev.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.spotify.music_mp3_offline.kiadev.extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = "com.spotify.music_mp3_offline.kiadev.extra.TIMESTAMP";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.spotify.music_mp3_offline.kiadev.extra.AUDIO_CACHE_FILENAME";
    /**
     * PROGRESS_BYTES and TOTAL_BYTES are added only to PROGRESS broadcasts; TOTAL_BYTES is -1 when
     * the server sends no length.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.spotify.music_mp3_offline.kiadev.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.spotify.music_mp3_offline.kiadev.extra.TOTAL_BYTES";
    /**
     * Added only to ERROR broadcasts, holding the IOException's message.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.spotify.music_mp3_offline.kiadev.extra.ERROR_MESSAGE";

    /**
     * When each URI was last cancelled. A cancel stops the requests for its URI that were made
     * before it (by TIMESTAMP), whether running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is taken here, on the main thread, since onHandleIntent may be busy downloading. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // A cancel without TIMESTAMP is stamped now, so it stops every request for that URI
            // made up to this moment. For example, a request stamped 1000 and a cancel stamped
            // 1500 stop that request, while a later request stamped 2000 still runs. A newer
            // cancel for the same URI overwrites the older entry.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is queued like any other, so it also reaches onHandleIntent, which
        // drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        // Equal stamps count as cancelled because of >=.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // This is checked before anything is sent, so a request cancelled while still queued
        // yields only CANCELLED, with no DOWNLOADING.
        if (isCancelled(request)) {
            send(result("CANCELLED", request));
            return;
        }
        // An existing target without OVERWRITE is reported as DOWNLOADED without touching the
        // network.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(result("DOWNLOADED", request));
            return;
        }
        send(result("DOWNLOADING", request));
        // Partial data lives only under the temporary name and reaches the target path only
        // through the rename after a full read.
        File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the status sends the request. Any status other than 200 becomes an
            // IOException, which the catch turns into ERROR, for example "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // is matched as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel check runs before each read, so a cancel takes effect once the
                // current blocking read returns. Each chunk sends one PROGRESS with the running
                // total.
                while (!isCancelled(request) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    send(result("PROGRESS", request).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            // The re-check tells a cancel-stop apart from end of stream. The streams are already
            // closed here, so the temp file can be deleted or renamed.
            if (isCancelled(request)) {
                temp.delete();
                send(result("CANCELLED", request));
            } else if (temp.renameTo(target)) {
                send(result("DOWNLOADED", request));
            } else {
                // A failed rename goes through the same catch as network errors, so the temp file
                // is removed and ERROR is sent.
                throw new IOException("Unable to move " + temp + " to " + target);
            }
        } catch (IOException e) {
            // This also removes whatever partial temp file a failed read or rename left behind.
            temp.delete();
            send(result("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                // The connection is released after success, cancel and error alike.
                connection.disconnect();
            }
        }
    }

    private static Intent result(String broadcast, Intent request) {
        // Every request extra is copied, so listeners get FROM_URI, TO_PATH and TIMESTAMP back.
        // Because CATEGORY_DEFAULT is added, a receiver's filter must list that category to match.
        return new Intent(BROADCAST_PREFIX + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
