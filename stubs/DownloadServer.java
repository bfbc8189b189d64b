import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the launcher's download server, an outside program. It listens on 127.0.0.1 only,
 * on the port it is given, and serves under /downloads/ the client jar (built from the stand-in
 * GameClient), a cache zip and a Java runtime zip, all made here. Any other path answers 404.
 * A path in cutOnce is answered once with half its file, then the connection drops.
 */
public class DownloadServer {

    public static final String CLIENT = "/downloads/zephyrx-client.jar";
    public static final String CACHE = "/downloads/zephyrx-cache.zip";
    public static final String JAVA = "/downloads/jdk-11.zip";

    /**
     * The served files by path; tests change them between runs.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * Paths whose next download breaks off midway.
     */
    public final Set<String> cutOnce = ConcurrentHashMap.newKeySet();

    private final HttpServer server;

    public DownloadServer(int port) throws IOException {
        files.put(CLIENT, clientJar("1"));
        files.put(CACHE, zip("readme.txt", "cache", "maps/map1.dat", "map one"));
        files.put(JAVA, zip("jdk-13.0.2/bin/java", "#!/bin/sh\n"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (cutOnce.remove(path)) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("download cut midway");
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A runnable jar of the stand-in client, its manifest carrying the given version.
     */
    public static byte[] clientJar(String version) throws IOException {
        try (InputStream in = DownloadServer.class.getResourceAsStream("/GameClient.class")) {
            return zip("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: GameClient\nImplementation-Version: "
                    + version + "\n", "GameClient.class", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * A zip of the given entries: a name, then its contents (one char a byte), in turn.
     */
    public static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        DownloadServer server = new DownloadServer(Integer.parseInt(args[0]));
        System.out.println("Serving on http://127.0.0.1:" + server.port() + "/downloads/");
    }
}
