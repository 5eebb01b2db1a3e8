// Stand-in for the photo store that uploads go to (an outside service): a local HTTP server on
// 127.0.0.1 that keeps posted images in memory and serves them back.
//   POST {url}/upload   body: the image bytes (Content-Type image/*)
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
                String id = String.valueOf(nextId.getAndIncrement());
                photos.put(id, VkApiStandIn.readAll(exchange.getRequestBody()));
                types.put(id, exchange.getRequestHeaders().getFirst("Content-Type"));
                VkApiStandIn.send(exchange, 200, "text/plain; charset=utf-8",
                        (getUrl() + "/photos/" + id + ".jpg").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/photos/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/photos/".length());
                String id = name.substring(0, name.length() - ".jpg".length());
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
}
