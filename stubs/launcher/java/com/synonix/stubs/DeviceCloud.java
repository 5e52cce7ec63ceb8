// Stand-in for the device cloud that MqttCmdHandler posts to (no outside network here): an HTTP
// server on loopback that answers every POST with 200 and keeps its path and body for the run to
// read.
package com.synonix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class DeviceCloud implements Closeable {
    /** One request received: its path and body. */
    public static class Post {
        public final String path;
        public final byte[] body;

        Post(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Post> posts = new ArrayList<>();

    /** Listens on 127.0.0.1:port (0 = any free port). */
    public DeviceCloud(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Post post = new Post(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
            synchronized (posts) {
                posts.add(post);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** The base address to give as "devicecloud.host". */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests received so far, oldest first. */
    public List<Post> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
