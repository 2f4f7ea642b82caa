/*
 * Checks RecordedFilesUploader end to end over real HTTP. One test uploads a generated recording
 * with a message to a local UploadServer and compares the files it stored. The other targets a
 * port with nothing listening and expects the failure callback. Both go through send, which blocks
 * on a latch until a listener callback fires, so the asynchronous upload is awaited for at most 20
 * seconds.
 */
package com.sollavo.core.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class RecordedFilesUploaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void uploadDeliversTheRecordingAndMessage() throws Exception {
        File recording = temp.newFile("shout.wav");
        // Bytes cycle through multiples of 7, so a reordered or truncated upload would not compare
        // equal.
        byte[] audio = new byte[20000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        Files.write(recording.toPath(), audio);
        File received = temp.newFolder("received");
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // URL.
        HttpServer server = UploadServer.start(0, received);
        try {
            String result = send(recording.getPath(), "Hello from Haifa", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            assertEquals("success", result);
            // The server stores the first upload with a "1-" prefix and saves the message beside
            // it with a .txt suffix.
            assertArrayEquals(audio, Files.readAllBytes(new File(received, "1-shout.wav").toPath()));
            assertEquals("Hello from Haifa", new String(Files.readAllBytes(new File(received, "1-shout.wav.txt").toPath()), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nothingListeningReportsFailure() throws Exception {
        File recording = temp.newFile("shout.wav");
        int port;
        // Opening and closing a socket on port 0 yields a port that was free a moment ago, so the
        // connection is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals("failure", send(recording.getPath(), "hi", "http://127.0.0.1:" + port + "/upload"));
    }

    private String send(String path, String message, String url) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A single-element array lets the anonymous listener hand the outcome back to this method.
        final String[] result = new String[1];
        RecordedFilesUploader uploader = new RecordedFilesUploader(path, message);
        // The field is overwritten before send so the request goes to the local address.
        uploader.uploadUrl = url;
        uploader.setOnResponseListener(new RecordedFilesUploader.OnResponseListener() {
            @Override
            public void onSuccess() {
                result[0] = "success";
                done.countDown();
            }

            @Override
            public void onFailure() {
                result[0] = "failure";
                done.countDown();
            }
        });
        uploader.send();
        // The test fails if neither callback arrives within 20 seconds, so a null result is never
        // returned silently.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }
}
