/*
 * Streams one HTTP response into a file on the worker thread. It broadcasts DOWNLOADING before
 * connecting and refuses listed MIME types. It copies in 8 KiB reads, sending a PROGRESS broadcast
 * after each 64 KiB, and ends with DOWNLOADED, CANCELLED or ERROR. Both failure endings delete the
 * file. Every broadcast carries the request's extras, and ERROR adds a message.
 */
package com.gardara.zaghrouta;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads {@link AudioCacheService#EXTRA_FROM_URI} to {@link AudioCacheService#EXTRA_TO_PATH}
 * over HTTP. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each with
 * the extras of the request.
 */
public class FileDownloader extends CacheIntentService {

    /** Bytes read between two PROGRESS broadcasts. */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** Creates the service. */
    public FileDownloader() {
        super("FileDownloader", false);
    }

    /** Downloads the file of {@code intent}, broadcasting each step. */
    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        broadcast(new Intent("com.gardara.zaghrouta.FileDownloader.broadcast.DOWNLOADING").putExtras(intent));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.gardara.zaghrouta.extra.ACCEPT_HEADER"));

            // The MIME type is the content type without parameters, e.g. "text/html; charset=utf-8" gives "text/html".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.gardara.zaghrouta.extra.UNACCEPTABLE_MIME_TYPES");
            // Matching is exact on the bare type: "audio/mpeg" in the list refuses "audio/mpeg;
            // charset=x" but not "Audio/MPEG". A missing content type is compared as the text
            // "null".
            if( refused != null && refused.contains(type) ) {
                // The output file has not been opened yet on this path, so there is nothing to
                // delete.
                connection.disconnect();
                broadcast(new Intent("com.gardara.zaghrouta.FileDownloader.broadcast.ERROR").putExtras(intent)
                        .putExtra(AudioCacheService.EXTRA_MESSAGE, "Unacceptable content type " + type));
                return;
            }

            // getContentLength gives -1 when the length is unknown, and that -1 is then what
            // TOTAL_BYTES carries.
            long total = connection.getContentLength(), bytes = 0, reported = 0;
            try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath) ) {
                byte[] buffer = new byte[8192];
                int count;
                // Reading stops early when the service is stopped.
                while( ! stopped && (count = in.read(buffer)) >= 0 ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Example: with full 8192-byte reads, bytes reaches 65536 after eight reads,
                    // so a PROGRESS goes out and reported becomes 65536; the next one follows at
                    // 131072. Short reads only shift where each step is crossed.
                    if( bytes - reported >= PROGRESS_STEP ) {
                        reported = bytes;
                        broadcast(new Intent("com.gardara.zaghrouta.FileDownloader.broadcast.PROGRESS").putExtras(intent)
                                .putExtra("com.gardara.zaghrouta.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.gardara.zaghrouta.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // stopped is checked again because the loop ends either at the end of the stream or on
            // a stop.
            if( stopped ) {
                // A partial file is not kept.
                new File(toPath).delete();
                broadcast(new Intent("com.gardara.zaghrouta.FileDownloader.broadcast.CANCELLED").putExtras(intent));
            }
            else
                broadcast(new Intent("com.gardara.zaghrouta.FileDownloader.broadcast.DOWNLOADED").putExtras(intent));
        }
        catch( IOException e ) {
            // This also covers a failure before the file was opened; delete then just returns
            // false.
            new File(toPath).delete();
            broadcast(new Intent("com.gardara.zaghrouta.FileDownloader.broadcast.ERROR").putExtras(intent)
                    .putExtra(AudioCacheService.EXTRA_MESSAGE, e.toString()));
        }
    }
}
