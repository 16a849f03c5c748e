// Stand-in for the app's own server: a small static file server on 127.0.0.1 that serves a folder
// of sample content laid out as the app asks for it (playlist, versions, songs, lyrics, images).
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServer {
    public static final int PORT = 18765;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;

    private AppServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "AppServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static AppServer start(File root, int port) throws IOException {
        AppServer appServer = new AppServer(root, port);
        appServer.server.start();
        return appServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) {
                send(exchange, 405, null, null, false);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().equals(root.getPath())
                    && !file.getPath().startsWith(root.getPath() + File.separator)) {
                send(exchange, 403, null, null, false);
            } else if (!file.isFile()) {
                send(exchange, 404, null, null, false);
            } else {
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()), head);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, boolean head)
            throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "json":
                return "application/json; charset=utf-8";
            case "lrc":
                return "text/plain; charset=utf-8";
            case "wav":
                return "audio/wav";
            case "jpg":
                return "image/jpeg";
            case "html":
                return "text/html; charset=utf-8";
            default:
                return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/appserver/content");
        start(root, PORT);
        System.out.println("AppServer serving " + root + " at http://127.0.0.1:" + PORT + "/");
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
