/*
 * Stand-in for the app's content server (http://content-server.example/content/...), which can't be had
 * here. It serves real files from the folders it is given:
 *   GET /content/?<locale>[&etag=<old>]             200, a zip of the content folder (entry names relative
 *                                                   to it), an Etag header computed from that content
 *   GET /content/pdf/?lang=<locale>&file=<path>     200, the file at <path> under the PDF folder; 404 if none
 * The app reaches it through the JVM's http.proxyHost/http.proxyPort, so requests arrive in proxy form.
 * Run: java stubs/contentserver/ContentServer.java <content dir> <pdf dir> <port>
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

    /** Starts serving on the loopback address; port 0 takes a free port. */
    public static HttpServer start(File content, File pdfs, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/content/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/content/pdf/")) {
                    servePdf(exchange, pdfs.toPath(), query(exchange.getRequestURI().getRawQuery()).get("file"));
                } else if (path.equals("/content/")) {
                    serveZip(exchange, content.toPath());
                } else {
                    send(exchange, 404, new byte[0], null);
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, new byte[0], null);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serveZip(HttpExchange exchange, Path root) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        MessageDigest digest = sha1();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Path file : files) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                byte[] data = Files.readAllBytes(file);
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(data);
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
        StringBuilder etag = new StringBuilder();
        for (byte b : digest.digest()) {
            etag.append(String.format("%02x", b));
        }
        send(exchange, 200, zip.toByteArray(), etag.toString());
    }

    private static void servePdf(HttpExchange exchange, Path root, String file) throws IOException {
        Path base = root.toRealPath();
        Path target = file == null ? base : base.resolve(file).normalize();
        if (!target.startsWith(base) || !Files.isRegularFile(target)) {
            send(exchange, 404, new byte[0], null);
        } else {
            send(exchange, 200, Files.readAllBytes(target), null);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String etag) throws IOException {
        if (etag != null) {
            exchange.getResponseHeaders().set("Etag", etag);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
        System.out.println("Content server on port " + server.getAddress().getPort());
    }
}
