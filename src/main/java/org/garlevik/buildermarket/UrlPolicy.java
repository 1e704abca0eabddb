/*
 * Decides which URLs belong to the app's own site or to the payment provider, and turns internal
 * URLs into canonical public share links. Each check parses with java.net.URI and returns false or
 * null on any parse error.
 */
package org.garlevik.buildermarket;

import java.net.URI;
import java.util.Locale;

final class UrlPolicy {
    static final String HOME = "https://buildermarket.example/community";

    static boolean isInternal(String value) {
        try {
            URI uri = new URI(value);
            // Requires https, no user-info part, and either the default port or 443, so http or
            // :8443 forms are rejected.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) return false;
            if (uri.getPort() != -1 && uri.getPort() != 443) return false;
            return "buildermarket.example".equalsIgnoreCase(uri.getHost())
                || "www.buildermarket.example".equalsIgnoreCase(uri.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean paymentProviderUrl(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                && host != null
                && (host.equalsIgnoreCase("onekhusa.com")
                    || host.toLowerCase(Locale.ROOT).endsWith(".onekhusa.com"))
                && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    static String publicShareUrl(String value) {
        if (!isInternal(value)) return null;
        try {
            URI uri = new URI(value);
            String path = uri.getRawPath();
            if (path.equals("/builder/product.php") && uri.getRawQuery() != null
                    && uri.getRawQuery().matches("id=[1-9][0-9]*")) {
                return "https://buildermarket.example" + path + "?" + uri.getRawQuery();
            }
            if (path.matches("/b/[1-9][0-9]*(/(shop|support))?/?")
                    || path.matches("/watch/(pitch/)?[1-9][0-9]*/?")
                    || path.matches("/community(/(post|project)/[1-9][0-9]*)?/?")) {
                return "https://buildermarket.example" + path;
            }
        } catch (Exception ignored) {}
        return null;
    }
}
