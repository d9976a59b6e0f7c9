/*
 * Rewrites absolute request URIs onto a locally configured server by moving the original host into
 * the path.
 */
package dev.calnolix.update;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

/**
 * Sends the update and plugin-market clients' requests to a server on this machine instead of
 * the published hosts, when the {@value #PROPERTY} system property names one, such as
 * {@code -Dcalnolix.updateServer=http://localhost:8787/}. A request for
 * {@code https://host/path} then goes to {@code <server>/host/path}. Only where a request is
 * sent changes: every address is still checked in its published form before it is used, and
 * every signature, digest and size check applies to what comes back.
 */
public final class UpdateServerOverride {
    public static final String PROPERTY = "calnolix.updateServer";

    private UpdateServerOverride() {
    }

    /** Where to send a request for {@code uri}: the override server when one is set, else {@code uri}. */
    public static URI route(URI uri) {
        Objects.requireNonNull(uri, "uri");
        // The property is read on every call, so setting or clearing it takes effect for the next
        // request.
        String server = System.getProperty(PROPERTY, "").strip();
        // URIs without a host, such as relative or opaque ones, are never rerouted.
        if (server.isEmpty() || uri.getHost() == null) {
            return uri;
        }
        URI base = URI.create(server.endsWith("/") ? server : server + "/");
        String scheme = base.getScheme() == null ? "" : base.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            // A misconfigured property fails every routed request instead of silently falling back
            // to the published host.
            throw new IllegalArgumentException(PROPERTY + " must be an http or https URI: " + server);
        }
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return base.resolve(uri.getHost().toLowerCase(Locale.ROOT) + path + query);
    }
}
