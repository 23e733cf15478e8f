package com.bratevik.v2.offline;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** 通过本机回环地址提供 APK 内 client/ 目录下的静态资源。 */
final class LocalAssetServer {
    private static final String ROOT = "client/";
    /**
     * Limit in bytes on the request head, terminator included.
     */
    private static final int MAX_HEADERS = 8 * 1024;

    /**
     * Written only inside the synchronized start.
     */
    private static LocalAssetServer instance;

    private final AssetManager assets;
    private final RequestPolicy policy;
    private final ServerSocket listener;
    /**
     * Two core threads and 24 queued connections, then up to four threads; beyond that execute
     * throws and accept closes the socket. Extra threads end after 20 seconds idle.
     */
    private final ThreadPoolExecutor handlers = new ThreadPoolExecutor(
            2, 4, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(24));

    private LocalAssetServer(AssetManager assets, RequestPolicy policy)
            throws IOException {
        this.assets = assets;
        this.policy = policy;
        // APK 必须已经包含 index；缺失时 open 直接抛出，服务不会启动。
        try (InputStream index = assets.open(ROOT + "index.html")) {
        }
        // Created unbound so address reuse can be set before bind; 32 is the backlog.
        listener = new ServerSocket();
        try {
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(
                    InetAddress.getByAddress(new byte[]{127, 0, 0, 1}),
                    policy.shellPort), 32);
        } catch (IOException failure) {
            // Closes the socket so the port is not held; the rethrow leaves instance null.
            listener.close();
            throw failure;
        }

        Thread acceptLoop = new Thread(this::accept, "podo-v2-loopback");
        acceptLoop.setDaemon(true);
        acceptLoop.start();
    }

    /**
     * Idempotent once it succeeds; after a failure a later call tries again.
     */
    static synchronized void start(AssetManager assets, RequestPolicy policy)
            throws IOException {
        if (instance == null) {
            instance = new LocalAssetServer(assets, policy);
        }
    }

    /**
     * Any IOException from accept ends the loop for good and is only logged.
     */
    private void accept() {
        try {
            while (!listener.isClosed()) {
                Socket client = listener.accept();
                try {
                    handlers.execute(() -> serve(client));
                } catch (RejectedExecutionException busy) {
                    client.close();
                }
            }
        } catch (IOException stopped) {
            Log.e("PodoV2", "本机页面服务已停止", stopped);
        }
    }

    /**
     * try-with-resources closes both streams and the socket; the 2-second read timeout throws an
     * IOException, so a silent client frees its worker.
     */
    private void serve(Socket client) {
        try (client;
             InputStream input = new BufferedInputStream(client.getInputStream());
             OutputStream output = new BufferedOutputStream(
                     client.getOutputStream())) {
            client.setSoTimeout(2_000);
            Request request = request(input);
            if (request == null) {
                // Malformed or oversized heads, a wrong Host and unmapped paths all get 400.
                headers(output, "400 Bad Request", "text/plain");
            } else if (request.method.equals("GET")
                    || request.method.equals("HEAD")) {
                sendAsset(request, output);
            } else {
                headers(output, "405 Method Not Allowed", "text/plain");
            }
            output.flush();
        } catch (IOException ignored) {
            // 单个连接的 I/O 异常只结束该连接。
        }
    }

    /**
     * HEAD gets the same headers as GET but no body; with no Content-Length the body ends when the
     * connection closes.
     */
    private void sendAsset(Request request, OutputStream output) throws IOException {
        InputStream file;
        try {
            // 只读 APK 中 client/ 下实际存在的文件，缺失即 404。
            file = assets.open(ROOT + request.path, AssetManager.ACCESS_STREAMING);
        } catch (IOException missing) {
            headers(output, "404 Not Found", "text/plain");
            return;
        }
        try (file) {
            headers(output, "200 OK", mime(request.path));
            if (!request.method.equals("GET")) return;
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = file.read(buffer)) != -1) output.write(buffer, 0, count);
        }
    }

    /**
     * Reads byte by byte; last keeps the four most recent bytes, and 0x0D0A0D0A is CR LF CR LF,
     * the blank line ending HTTP headers, which is cut off before parsing. End of stream or 8192
     * bytes without it yields null.
     */
    private Request request(InputStream input) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int last = 0;
        for (int count = 0; count < MAX_HEADERS; ++count) {
            int next = input.read();
            if (next < 0) return null;
            received.write(next);
            last = (last << 8) | next;
            if (last == 0x0D0A0D0A) {
                byte[] bytes = received.toByteArray();
                return parse(new String(
                        bytes, 0, bytes.length - 4, StandardCharsets.US_ASCII));
            }
        }
        return null;
    }

    /**
     * Needs a three-part request line ending in HTTP/1.1, every header line with a name before a
     * colon, and exactly one Host equal to shellAuthority after trimming. The query is dropped,
     * e.g. "/app.js?v=3" becomes "/app.js", before assetPath maps it.
     */
    private Request parse(String head) {
        String[] lines = head.split("\\r\\n");
        String[] first = lines[0].split(" ");
        if (first.length != 3 || !first[2].equals("HTTP/1.1")) return null;
        String host = null;
        for (int i = 1; i < lines.length; ++i) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) return null;
            if (lines[i].substring(0, colon).equalsIgnoreCase("Host")) {
                if (host != null) return null;
                host = lines[i].substring(colon + 1).trim();
            }
        }
        if (!policy.shellAuthority.equals(host)) return null;
        String target = first[1].split("\\?", 2)[0];
        String page = policy.assetPath(target);
        if (page == null) return null;
        return new Request(first[0], page);
    }

    /**
     * Adds the Content-Security-Policy header only for HTML responses.
     */
    private static void headers(
            OutputStream output, String status, String contentType) throws IOException {
        String csp = contentType.startsWith("text/html")
                ? "Content-Security-Policy: " + RequestPolicy.documentPolicy()
                        + "\r\n" : "";
        String response = "HTTP/1.1 " + status + "\r\n" + csp +
                "Content-Type: " + contentType + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "Referrer-Policy: no-referrer\r\n"
                + "Connection: close\r\n\r\n";
        output.write(response.getBytes(StandardCharsets.US_ASCII));
    }

    private static String mime(String path) {
        // Takes the text after the last dot, lowercased: "img/Logo.PNG" gives "png"; with no dot
        // the whole path is used, which usually ends in the octet-stream default.
        String extension = path.substring(path.lastIndexOf('.') + 1)
                .toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": return "text/html; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "js": case "mjs": return "text/javascript; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "wasm": return "application/wasm";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "avif": return "image/avif";
            case "ico": return "image/x-icon";
            case "ogg": return "audio/ogg";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "webmanifest": return "application/manifest+json";
            default: return "application/octet-stream";
        }
    }

    /**
     * method keeps its exact case, so "get" receives 405; path is the assetPath result appended to
     * ROOT.
     */
    private static final class Request {
        final String method;
        final String path;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }
    }
}
