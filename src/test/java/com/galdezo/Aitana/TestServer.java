package com.galdezo.Aitana;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the app's http:// addresses from 127.0.0.1: the JVM's http.proxyHost / http.proxyPort
 * point at it, so the example hosts that the track data names are never reached.
 */
public class TestServer implements AutoCloseable {

    public static final String FEED = "http://media.example.com/podcast/feed.xml";

    /** The podcast feed that Audio459921's remote playlist names: two episodes. */
    public static final String FEED_XML = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Aitana Talks</title>"
            + "<item><title>Episode 1</title><description>First talk</description>"
            + "<enclosure url=\"http://media.example.com/podcast/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second talk</description>"
            + "<enclosure url=\"http://media.example.com/podcast/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final HttpServer server;
    /**
     * Url to a two-element array: content type at index 0, body at index 1.
     */
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();
    /**
     * One latch per url; handle removes it on the first request, so only the next answer waits.
     */
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    /** Every url asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at the root catches every path on every proxied host.
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is read only after create, because it is known only once the socket is bound.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        serve(FEED, "application/rss+xml", FEED_XML);
    }

    /** Answers the url with this content type and body; a null body, or a url not served, 404. */
    public void serve(String url, String type, String body) {
        if (body == null) {
            pages.remove(url);
        } else {
            pages.put(url, new String[] {type, body});
        }
    }

    /** Holds the next answer to the url until the returned latch is counted down. */
    public CountDownLatch hold(String url) {
        CountDownLatch latch = new CountDownLatch(1);
        held.put(url, latch);
        return latch;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getPath();
        requests.add(url);
        // Removing the latch before waiting means a second request to the same url is answered at
        // once.
        CountDownLatch latch = held.remove(url);
        try {
            if (latch != null) {
                latch.await();
            }
        } catch (InterruptedException e) {
            // The handler may only throw IOException, so the interrupt is wrapped.
            throw new IOException(e);
        }
        String[] page = pages.get(url);
        // ISO-8859-1 writes one byte per character, so the length equals the character count for
        // the shown bodies.
        byte[] body = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.ISO_8859_1);
        if (page != null) {
            exchange.getResponseHeaders().set("Content-Type", page[0]);
        }
        // A length of -1 tells HttpServer that no body follows; this covers every 404 and also a
        // page registered with an empty body.
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for exchanges still in progress, including any
        // blocked on a held latch.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
