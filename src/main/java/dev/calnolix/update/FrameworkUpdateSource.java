/*
 * Holds the base URI for framework downloads, either absent (downloads disabled) or checked by a
 * factory. open builds a connection for a document or an object identified by its SHA-256 hex
 * hash.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Objects;

public final class FrameworkUpdateSource {
    private final URI base;

    private FrameworkUpdateSource(URI base) {
        this.base = base;
    }

    public static FrameworkUpdateSource disabled() {
        return new FrameworkUpdateSource(null);
    }

    static FrameworkUpdateSource configured(URI base) {
        Objects.requireNonNull(base, "base");
        // Requires https, one fixed host, the default port, no user info, query or fragment, and a
        // path of lowercase segments each ending in a slash, such as /v1/framework/.
        if (!"https".equals(base.getScheme()) || !"api.updates.example".equals(base.getHost())
                || base.getPort() != -1 || base.getRawUserInfo() != null || base.getRawQuery() != null
                || base.getRawFragment() != null || !base.getRawPath().matches("/(?:[a-z0-9-]+/)+")) {
            throw new IllegalArgumentException("Untrusted framework endpoint configuration");
        }
        return new FrameworkUpdateSource(base);
    }

    static FrameworkUpdateSource loopbackForTest(URI base) {
        if (!"http".equals(base.getScheme()) || !"127.0.0.1".equals(base.getHost())
                || base.getPort() <= 0 || !"/".equals(base.getRawPath())
                || base.getRawUserInfo() != null || base.getRawQuery() != null || base.getRawFragment() != null) {
            throw new IllegalArgumentException("Not a loopback fixture");
        }
        return new FrameworkUpdateSource(base);
    }

    HttpURLConnection open(String kind, String hash) throws IOException {
        if (base == null) {
            throw new IOException("Framework downloads disabled pending endpoint contract");
        }
        // The hash must be exactly 64 lowercase hex characters.
        if ((!kind.equals("document") && !kind.equals("object")) || !hash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid resource identity");
        }
        String relative = kind.equals("document")
                ? "documents/" + hash
                : "objects/" + hash + "/payload";
        return (HttpURLConnection) base.resolve(relative).toURL().openConnection();
    }
}
