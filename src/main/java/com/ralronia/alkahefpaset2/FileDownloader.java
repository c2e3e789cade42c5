package com.ralronia.alkahefpaset2;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, ERROR (ERROR_MESSAGE says why) or CANCELLED,
 * each with the request's extras. The answer is refused when its status is not a success or its
 * type is one of UNACCEPTABLE_MIME_TYPES. With OVERWRITE false a file already at TO_PATH is kept.
 */
public class FileDownloader extends CacheWorker {
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            report("DOWNLOADED", intent);
            return;
        }
        report("DOWNLOADING", intent);

        // Written beside the target and renamed when whole, so TO_PATH never holds a part.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        progress(intent, done, total);
                    }
                }
            }
            if (cancelled) {
                part.delete();
                report("CANCELLED", intent);
            } else if (part.renameTo(target)) {
                progress(intent, done, total);
                report("DOWNLOADED", intent);
            } else {
                part.delete();
                error(intent, "Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = new Intent(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        report("PROGRESS", intent);
    }

    private void error(Intent request, String message) {
        Intent intent = new Intent(request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        report("ERROR", intent);
    }
}
