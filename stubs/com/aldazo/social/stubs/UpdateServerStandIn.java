package com.aldazo.social.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

/**
 * Stand-in for the update servers updates.example and updates-mirror.example, which can't be had
 * here: an HTTP server on loopback that serves the files of a folder it is given, one subfolder per
 * host name (HOST/android-social-update.json, HOST/downloads/...). route() points the test JVM's
 * https requests for those two hosts at it; every other https request is refused, so nothing
 * reaches the outside network.
 */
public final class UpdateServerStandIn {
    private static final String PORT = "orion.update.port";

    private UpdateServerStandIn() {
    }

    /** Serves folder on a free loopback port, which route() then uses. */
    public static HttpServer start(File folder) throws IOException {
        route();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String root = folder.getCanonicalPath() + File.separator;
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.getPath().startsWith(root) && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /**
     * The handler factory can be set once per JVM, and each Robolectric sandbox has its own static
     * fields, so what is shared lives in system properties.
     */
    public static synchronized void route() {
        if (System.getProperty(PORT + ".routed") != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String host = url.getHost();
                if (!host.equals("updates.example") && !host.equals("updates-mirror.example")
                        || System.getProperty(PORT) == null) {
                    throw new IOException("Sem rede externa: " + url);
                }
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                        Integer.parseInt(System.getProperty(PORT)), "/" + host + url.getFile()).openConnection();
            }
        });
        System.setProperty(PORT + ".routed", "true");
    }
}
