/*
 * Screens strings before they go to the desktop browser; isAllowed is a pure check that answers
 * false for malformed input instead of throwing.
 */
package dev.calnolix.core.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Which links the framework hands to the desktop browser. */
public final class HttpLinks {

    /** Longer links are refused outright. */
    public static final int MAX_LENGTH = 2048;

    private HttpLinks() {
    }

    /**
     * Whether {@code value} is an absolute {@code http} or {@code https} URL with a host and no
     * user information. Anything else, such as {@code file:}, {@code javascript:} or a relative
     * path, is refused.
     */
    public static boolean isAllowed(String value) {
        // Length is checked before parsing, so oversized input never reaches the URI parser.
        if (value == null || value.isBlank() || value.length() > MAX_LENGTH) {
            return false;
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            // The scheme compares case-insensitively, so an upper-case HTTPS scheme passes. A URL
            // with user@ before the host fails on user info, and http:foo fails because an opaque
            // URI has no host.
            return scheme != null
                    && (scheme.toLowerCase(Locale.ROOT).equals("https") || scheme.toLowerCase(Locale.ROOT).equals("http"))
                    && uri.getHost() != null
                    && !uri.getHost().isBlank()
                    && uri.getRawUserInfo() == null;
        } catch (URISyntaxException malformed) {
            return false;
        }
    }
}
