// Stand-in for the photo store that uploads go to (an outside service): a local HTTP server on
// 127.0.0.1 that keeps posted images in memory and serves them back.
//   POST {url}/upload   body: the image bytes (Content-Type image/*), or multipart/form-data whose
//                       first file part (else first part) is the image
//                       -> 200, text/plain: the stored photo's URL, {url}/photos/<id>.jpg
//   GET  {url}/photos/<id>.jpg -> the bytes as posted, with their Content-Type; 404 if unknown
package com.lannedor.vktattoo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoStoreStandIn {
    private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private HttpServer server;

    /**
     * Starts on a free port of 127.0.0.1 and returns the server's address, e.g.
     * http://127.0.0.1:40124 (uploads go to its /upload).
     */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    VkApiStandIn.send(exchange, 405, "text/plain", "POST an image".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] body = VkApiStandIn.readAll(exchange.getRequestBody());
                if (type != null && type.startsWith("multipart/form-data")) {
                    int at = type.indexOf("boundary=");
                    String boundary = at < 0 ? null : type.substring(at + 9).replace("\"", "").split(";")[0].trim();
                    String[] part = boundary == null ? null : filePart(body, boundary);
                    if (part == null) {
                        VkApiStandIn.send(exchange, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    type = part[0];
                    body = part[1].getBytes(StandardCharsets.ISO_8859_1);
                }
                if (body.length == 0) {
                    VkApiStandIn.send(exchange, 400, "text/plain", "empty image".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String id = String.valueOf(nextId.getAndIncrement());
                photos.put(id, body);
                types.put(id, type == null || !type.startsWith("image/") ? "image/jpeg" : type);
                VkApiStandIn.send(exchange, 200, "text/plain; charset=utf-8",
                        (getUrl() + "/photos/" + id + ".jpg").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/photos/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/photos/".length());
                String id = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
                byte[] photo = photos.get(id);
                if (photo == null) {
                    VkApiStandIn.send(exchange, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
                } else {
                    VkApiStandIn.send(exchange, 200, types.get(id), photo);
                }
            }
        });
        server.start();
        return getUrl();
    }

    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The Content-Type and the bytes (as ISO-8859-1 text) of the first part with a filename, else
     * of the first part; null if the body has no part.
     */
    private static String[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        String[] first = null;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            String type = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                }
            }
            String[] part = new String[]{type, text.substring(headersEnd + 4, next)};
            if (headers.contains("filename=")) {
                return part;
            }
            if (first == null) {
                first = part;
            }
            start = next + 2;
        }
        return first;
    }
}
