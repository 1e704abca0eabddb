/*
 * Stand-in for the network path to the app's server: hands https URLs whose host is
 * buildermarket.example to the StandInServer on 127.0.0.1, with the same path and query, and
 * refuses every other host. The JVM takes one URL stream handler factory, so install runs once.
 * The JDK's HttpURLConnection in fixed-length streaming mode hides a 401 reply's body, which the
 * phone's does not, so the routed connection sends its body unstreamed.
 */
package org.garlevik.buildermarket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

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
                    return new Routed(url, (HttpURLConnection) new URL("http", "127.0.0.1", port, url.getFile()).openConnection());
                }
            });
            MemoryKeyStore.install();
        } else server.seed();
        return server;
    }

    /** Passes everything to the loopback connection except the streaming modes. */
    private static final class Routed extends HttpURLConnection {
        private final HttpURLConnection inner;
        Routed(URL url, HttpURLConnection inner) { super(url); this.inner = inner; }
        @Override public void setFixedLengthStreamingMode(int length) { }
        @Override public void setFixedLengthStreamingMode(long length) { }
        @Override public void setChunkedStreamingMode(int size) { }
        @Override public void connect() throws IOException { inner.connect(); }
        @Override public void disconnect() { inner.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public void setRequestMethod(String method) throws ProtocolException { inner.setRequestMethod(method); }
        @Override public String getRequestMethod() { return inner.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { inner.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { inner.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return inner.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return inner.getRequestProperties(); }
        @Override public void setDoOutput(boolean output) { inner.setDoOutput(output); }
        @Override public void setDoInput(boolean input) { inner.setDoInput(input); }
        @Override public void setUseCaches(boolean caches) { inner.setUseCaches(caches); }
        @Override public void setConnectTimeout(int timeout) { inner.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { inner.setReadTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { inner.setInstanceFollowRedirects(follow); }
        @Override public OutputStream getOutputStream() throws IOException { return inner.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return inner.getInputStream(); }
        @Override public InputStream getErrorStream() { return inner.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return inner.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return inner.getResponseMessage(); }
        @Override public Map<String, List<String>> getHeaderFields() { return inner.getHeaderFields(); }
        @Override public String getHeaderField(String name) { return inner.getHeaderField(name); }
        @Override public String getHeaderField(int index) { return inner.getHeaderField(index); }
        @Override public String getHeaderFieldKey(int index) { return inner.getHeaderFieldKey(index); }
        @Override public long getContentLengthLong() { return inner.getContentLengthLong(); }
        @Override public int getContentLength() { return inner.getContentLength(); }
        @Override public String getContentType() { return inner.getContentType(); }
        @Override public String getContentEncoding() { return inner.getContentEncoding(); }
    }
}
