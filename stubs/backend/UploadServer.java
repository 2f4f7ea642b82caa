/*
 * Stand-in for the radio backend's shout-out upload endpoint, which cannot be had here. A small
 * HTTP server on the loopback address, run with the JDK alone:
 *
 *     java stubs/backend/UploadServer.java <port> <folder>
 *
 * POST /upload takes multipart/form-data with a "file" part (the recording) and a "message" part.
 * Each upload is stored in the folder as <n>-<file name>, with its message beside it as
 * <n>-<file name>.txt, and answered 200. A request without a file gets 400.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        start(port, folder);
        System.out.println("Upload stand-in listening on http://127.0.0.1:" + port + "/upload, storing in " + folder);
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        folder.mkdirs();
        final AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", exchange -> {
            try {
                answer(exchange, store(exchange, folder, count));
            } catch (RuntimeException e) {
                answer(exchange, 400);
            }
        });
        server.start();
        return server;
    }

    private static int store(HttpExchange exchange, File folder, AtomicInteger count) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundaryMatch = BOUNDARY.matcher(type == null ? "" : type);
        if (!"POST".equals(exchange.getRequestMethod()) || !boundaryMatch.find()) {
            return 400;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        String fileName = null;
        byte[] fileData = null;
        String message = "";
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int partStart = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headersEnd = indexOf(body, crlf2, partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = NAME.matcher(headers);
            Matcher file = FILE_NAME.matcher(headers);
            if (file.find()) {
                fileName = new File(file.group(1)).getName();
                fileData = content;
            } else if (name.find() && name.group(1).equals("message")) {
                message = new String(content, StandardCharsets.UTF_8);
            }
            at = next;
        }
        if (fileData == null) {
            return 400;
        }
        String stored = count.incrementAndGet() + "-" + fileName;
        Files.write(new File(folder, stored).toPath(), fileData);
        Files.write(new File(folder, stored + ".txt").toPath(), message.getBytes(StandardCharsets.UTF_8));
        return 200;
    }

    private static void answer(HttpExchange exchange, int code) throws IOException {
        byte[] text = (code == 200 ? "stored" : "bad request").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, text.length);
        OutputStream out = exchange.getResponseBody();
        out.write(text);
        out.close();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
