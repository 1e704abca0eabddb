/*
 * Stand-in for the network path to the app's server: hands https URLs whose host is
 * buildermarket.example to the StandInServer on 127.0.0.1, with the same path and query, and
 * refuses every other host. The JVM takes one URL stream handler factory, so install runs once.
 */
package org.garlevik.buildermarket;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class ServerRoute {
    private static StandInServer server;

    /** Starts the stand-in server and the route on first use; later calls reseed its state. */
    static synchronized StandInServer install() throws Exception {
        if (server == null) {
            server = new StandInServer(); server.start();
            int port = server.port();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    String host = url.getHost();
                    if (!"buildermarket.example".equalsIgnoreCase(host) && !"www.buildermarket.example".equalsIgnoreCase(host))
                        throw new IOException("No network here for " + host);
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
            MemoryKeyStore.install();
        } else server.seed();
        return server;
    }
}
