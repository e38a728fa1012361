// Stand-in for the KnowMe app's server (the real one can't be had): the photo store. It keeps the
// profile and group photos uploaded with SetProfile, CreateGroup and SetGroupProfile in memory and
// serves them over HTTP on localhost, at the URLs the server hands out as iconURL and imageURL.
package standin.hubble;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Photos by URL. Every upload gets a new URL, so a changed photo never hides behind a cached one.
 */
final class ImageStore implements Closeable {

    private static final String PATH = "/images/";

    private final HttpServer http;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    ImageStore() throws IOException {
        http = HttpServer.create(new InetSocketAddress(0), 0);
        http.createContext(PATH, this::serve);
        http.start();
    }

    /** Stores the bytes and returns their URL. */
    String put(ByteString bytes) {
        String name = lastId.incrementAndGet() + ".jpg";
        images.put(name, bytes.toByteArray());
        return "http://localhost:" + http.getAddress().getPort() + PATH + name;
    }

    /** Drops the photo at oldUrl (if any) and stores the new bytes; empty bytes delete, giving null. */
    String replace(String oldUrl, ByteString bytes) {
        remove(oldUrl);
        return bytes.isEmpty() ? null : put(bytes);
    }

    void remove(String url) {
        if (url != null) {
            images.remove(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] bytes = images.get(path.substring(path.lastIndexOf('/') + 1));
        if (bytes == null || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
