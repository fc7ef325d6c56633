/*
 * Runs one HTTP GET per request on a RequestService worker and copies the body into the target
 * file, sending progress broadcasts through the task. work decides the outcome and cleans up, and
 * download talks to the server and returns an error text or null. Cancellation is checked between
 * reads. For a cancelled task, AsyncTask calls onCancelled instead of onPostExecute, so the
 * DOWNLOADED answer of a cancelled run gives way to CANCELLED.
 */
package com.renrofen.sholawatnabilengkap;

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
 * Downloads FROM_URI over HTTP into TO_PATH, with DOWNLOADING when it starts, PROGRESS as bytes
 * arrive and DOWNLOADED at the end. An HTTP error status, a Content-Type listed in
 * UNACCEPTABLE_MIME_TYPES, an existing TO_PATH while OVERWRITE is false, or an I/O failure gives
 * ERROR with ERROR_MESSAGE. No partial file is left.
 */
public class FileDownloader extends RequestService {
    public FileDownloader() {
        super("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.", 0);
    }

    @Override
    Intent work(RequestTask task, Intent request) {
        // Sent through progress so it reaches the main thread before the answer does.
        task.progress(this.answer(request, "DOWNLOADING"));
        File file = new File(request.getStringExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH"));
        String errorMessage;
        if (file.exists() && !request.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.OVERWRITE", false)) {
            errorMessage = file.getPath() + " already exists";
        } else {
            try {
                errorMessage = this.download(task, request, file);
            } catch (IOException e) {
                errorMessage = e.toString();
            }
            // A cancelled run returns null from download with part of the body already written, so
            // cancellation also deletes the file.
            if (errorMessage != null || task.isCancelled()) {
                file.delete();
            }
        }
        if (errorMessage != null) {
            return this.answer(request, "ERROR").putExtra("com.renrofen.sholawatnabilengkap.extra.ERROR_MESSAGE", errorMessage);
        }
        return this.answer(request, "DOWNLOADED");
    }

    /**
     * This returns null once the file holds the whole body, or the reason it does not.
     */
    private String download(RequestTask task, Intent request, File file) throws IOException {
        String uri = request.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra("com.renrofen.sholawatnabilengkap.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Example: 404 gives 4 and an error, and 206 gives 2 and is accepted. A reply that is
            // not valid HTTP makes getResponseCode return -1, which gives 0 and an error.
            if (code / 100 != 2) {
                return uri + ": HTTP " + code + " " + connection.getResponseMessage();
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.renrofen.sholawatnabilengkap.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html before
            // the lookup.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                return uri + ": unacceptable content type " + contentType;
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; !task.isCancelled() && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS broadcast per read, of at most 8192 bytes each.
                    task.progress(this.answer(request, "PROGRESS")
                            .putExtra("com.renrofen.sholawatnabilengkap.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.renrofen.sholawatnabilengkap.extra.TOTAL_BYTES", totalBytes));
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }
}
