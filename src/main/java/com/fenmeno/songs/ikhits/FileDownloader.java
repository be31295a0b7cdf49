/*
 * Streams one HTTP response into a file on the IntentService worker, one request after another.
 * handle() checks the status code and the content type before it opens the file. It then copies in
 * 8192-byte chunks, broadcasting the running byte count after each chunk, and stops once
 * BroadcastingIntentService reports the request cancelled. An IOException or a cancellation
 * deletes the target file; only a copy that reaches the end of the stream answers DOWNLOADED.
 */
package com.fenmeno.songs.ikhits;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads EXTRA_FROM_URI over HTTP into the file EXTRA_TO_PATH, one download at a time, and
 * answers DOWNLOADING, PROGRESS, then DOWNLOADED, or ERROR with EXTRA_ERROR_MESSAGE for an HTTP
 * error status, a failed request or an unacceptable content type (no file is left then).
 */
public class FileDownloader extends BroadcastingIntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    void handle(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Sent before connecting, so listeners learn that the download started even if the
        // connection then fails.
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.fenmeno.songs.ikhits.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit, so codes 200 to 299 pass. For example,
            // 404 gives 4 and fails.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.fenmeno.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any semicolon is compared, trimmed and lower-cased, so
            // "text/html; charset=UTF-8" becomes text/html. Entries in the list must be lower-case
            // to match.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            // Creates any missing parent folders of the target before FileOutputStream opens it.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before every read, so the copy stops at most one chunk
                // after onDestroy clears the request.
                while (!isCancelled(intent) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    Bundle progress = new Bundle();
                    progress.putLong("com.fenmeno.songs.ikhits.extra.PROGRESS_BYTES", bytes);
                    progress.putLong("com.fenmeno.songs.ikhits.extra.TOTAL_BYTES", total);
                    // One PROGRESS broadcast per chunk, and the count only grows; for example,
                    // three full chunks give 24576 bytes.
                    broadcast("PROGRESS", intent, progress);
                }
            }
            // After cancellation no answer is sent, since broadcast() would drop it anyway; only
            // the partial file is removed.
            if (isCancelled(intent)) {
                file.delete();
            } else {
                broadcast("DOWNLOADED", intent, null);
            }
        } catch (IOException e) {
            // Deletes the target even when the failure came before the copy started, so an older
            // file already at that path is removed too.
            file.delete();
            Bundle error = new Bundle();
            // getMessage can be null for some IOExceptions, and it is passed on as it is.
            error.putString(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast("ERROR", intent, error);
        } finally {
            if (connection != null) {
                // Runs on every path, including success, error and cancellation.
                connection.disconnect();
            }
        }
    }
}
