/*
 * Builds the latest.json address for a channel and passes it through UpdateServerOverride.route
 * before connecting. It then insists on an HTTP connection and turns off redirects and caches. It
 * also sets 10-second connect and read timeouts, asks for uncompressed JSON and accepts only
 * status 200. The body is read up to one byte past the cap to detect an oversized answer, and the
 * connection is always disconnected.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

/**
 * Fetches a channel's discovery document from {@value UpdateIncrementalDiscovery#ORIGIN} over
 * HTTPS. Redirects are refused, as the discovery source demands, and the answer is capped at
 * {@link UpdateDiscovery#MAX_BYTES}.
 */
public final class HttpUpdateTransport implements RuntimeUpdateService.Transport {
    private static final int TIMEOUT_MILLIS = 10_000;

    public HttpUpdateTransport() {
    }

    @Override
    public byte[] fetchDiscovery(String channel) throws IOException {
        // Only one or more lowercase ASCII letters are allowed, so the channel can never add path
        // segments or query text, or be empty.
        if (channel == null || !channel.matches("[a-z]+")) {
            throw new IllegalArgumentException("invalid channel: " + channel);
        }
        URI published = URI.create(UpdateIncrementalDiscovery.ORIGIN + "/v1/channels/" + channel + "/latest.json");
        URLConnection opened = UpdateServerOverride.route(published).toURL().openConnection();
        // HttpsURLConnection is a subclass and passes. Any other connection kind returned for the
        // routed URI is refused.
        if (!(opened instanceof HttpURLConnection connection)) {
            throw new IOException("Update discovery needs an HTTP connection");
        }
        try {
            // With redirects off, a 3xx answer comes back as its status and fails the 200 check
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            // Identity encoding keeps the byte count that is checked equal to the document's own
            // size.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("Update discovery failed with HTTP " + status);
            }
            try (InputStream input = connection.getInputStream()) {
                // Reading one byte past the limit tells "exactly MAX_BYTES" apart from "larger".
                // For a limit of 1000, a 1001-byte read fails, and memory stays bounded whatever
                // Content-Length claims.
                byte[] body = input.readNBytes(UpdateDiscovery.MAX_BYTES + 1);
                if (body.length > UpdateDiscovery.MAX_BYTES) {
                    throw new IOException("Update discovery answer is too large");
                }
                return body;
            }
        } finally {
            connection.disconnect();
        }
    }
}
