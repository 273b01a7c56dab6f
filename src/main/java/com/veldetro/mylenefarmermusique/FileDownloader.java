/*
 * Each request runs on the IntentService worker thread. It sends DOWNLOADING and opens an HTTP
 * connection with the caller's Accept header. It rejects error statuses and listed MIME types
 * before writing anything, then streams the body to the target path, broadcasting progress after
 * each read. A partial file is deleted on cancel or I/O failure, and the connection is always
 * disconnected.
 */
package com.veldetro.mylenefarmermusique;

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
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH off the main thread, whatever the file holds, and broadcasts
 * DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED; ERROR with a message on an HTTP error
 * status, a failed connection or an unacceptable content type; CANCELLED when the service is
 * stopped during a download. Each answer carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.veldetro.mylenefarmermusique.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.veldetro.mylenefarmermusique.extra.";

    /**
     * volatile so the worker thread's copy loop sees the write that onDestroy makes on the main
     * thread.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final File toFile = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;

        // Sent before connecting, so the receiver hears of the start even when the connection then
        // fails.
        send(answer(intent, "DOWNLOADING"));

        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));

            // getResponseCode connects and sends the request; HttpURLConnection follows a redirect
            // within one protocol before the code is read.
            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();

            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                send(answer(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }

            // Parameters are cut off before comparing, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg". A missing type or a missing list lets the body through.
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                send(answer(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Unacceptable content type " + contentType));
                return;
            }

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            final long total = connection.getContentLength();
            long done = 0;

            // The target is opened only after the response is accepted, so a rejected download
            // leaves any existing file at the path untouched.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                final byte[] buffer = new byte[65536];
                int count;

                // stopped is checked before each read, so a read under way is finished and written
                // first. For example, 150000 bytes in full 65536-byte reads gives PROGRESS at
                // 65536, 131072 and 150000.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;

                    send(answer(intent, "PROGRESS").putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done).putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            } catch (IOException e) {
                // The partial file is removed before the outer catch turns the exception into
                // ERROR.
                toFile.delete();
                throw e;
            }

            if (stopped) {
                toFile.delete();
                send(answer(intent, "CANCELLED"));
            } else {
                send(answer(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            send(answer(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent answer(Intent request, String result) {
        final Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(request);

        return answer;
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
