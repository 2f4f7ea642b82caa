/*
 * Uploads a recorded audio file with a text message as one multipart/form-data POST. send starts a
 * new thread that runs upload and then calls the listener's onSuccess or onFailure on that same
 * worker thread. A listener that touches views must therefore hand the work to the main thread.
 * The upload URL is read from a string resource in the constructor, so LocaleUtils must be
 * initialized first.
 */
package com.sollavo.core.requests;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a recorded shout-out and its message to the radio's upload URL as multipart/form-data, on
 * a background thread. A 2xx answer reports success; any other answer or an I/O error, failure.
 */
public class RecordedFilesUploader {

    /**
     * The header names the boundary as given, each part begins with "--" plus the boundary, and
     * the body ends with "--", the boundary and "--"; the boundary must not occur inside the
     * message or the audio.
     */
    private static final String BOUNDARY = "----SollavoShoutOut";
    /**
     * Multipart bodies need CRLF line endings, not a bare newline.
     */
    private static final String LINE_END = "\r\n";

    private final String filePath;
    private final String message;
    String uploadUrl;
    private OnResponseListener onResponseListener;

    public RecordedFilesUploader(String filePath, String message) {
        this.filePath = filePath;
        this.message = message;
        this.uploadUrl = LocaleUtils.getInstance().getString(R.string.upload_url);
    }

    public void setOnResponseListener(OnResponseListener onResponseListener) {
        this.onResponseListener = onResponseListener;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    success = upload();
                } catch (IOException e) {
                    Logger.logE("Shout-out upload failed: " + e);
                    success = false;
                }
                // The listener is read only once the upload ends, so one set after send but before
                // that point still gets the result; with none set, the result is dropped.
                if (onResponseListener != null) {
                    if (success) {
                        onResponseListener.onSuccess();
                    } else {
                        onResponseListener.onFailure();
                    }
                }
            }
        }).start();
    }

    private boolean upload() throws IOException {
        File file = new File(filePath);
        HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes("--" + BOUNDARY + LINE_END);
            out.writeBytes("Content-Disposition: form-data; name=\"message\"" + LINE_END);
            out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
            // writeBytes keeps only the low byte of each char, so the message goes through
            // getBytes to keep non-ASCII text intact as UTF-8.
            out.write(message.getBytes("UTF-8"));
            out.writeBytes(LINE_END);
            out.writeBytes("--" + BOUNDARY + LINE_END);
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END);
            out.writeBytes("Content-Type: audio/wav" + LINE_END + LINE_END);
            // A missing file throws FileNotFoundException here, which is an IOException, so send
            // reports failure.
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
            out.flush();
            out.close();
            int code = connection.getResponseCode();
            // Any 2xx status counts as success; for example, 201 succeeds while 302 or 500 fails.
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }

    public interface OnResponseListener {
        void onSuccess();

        void onFailure();
    }
}
