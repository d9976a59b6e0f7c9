/*
 * Holds the address of a running MCP server and the bearer token its requests carry, and refuses a
 * missing endpoint or a null or blank token when the record is built.
 */
package dev.calnolix.sdk.mcp;

import java.net.URI;
import java.util.Objects;

/**
 * Where the running MCP server listens and the bearer token its requests must carry.
 *
 * @param endpoint    HTTP endpoint of the server
 * @param bearerToken token sent as {@code Authorization: Bearer <token>}
 */
public record McpHttpConnection(URI endpoint, String bearerToken) {
    public McpHttpConnection {
        Objects.requireNonNull(endpoint, "endpoint");
        Objects.requireNonNull(bearerToken, "bearerToken");
        // isBlank also refuses tokens made only of whitespace, such as "  ", not just the empty
        // string.
        if (bearerToken.isBlank()) {
            throw new IllegalArgumentException("bearerToken must not be blank");
        }
    }

    /** Leaves the token out, so a logged connection does not disclose it. */
    @Override
    public String toString() {
        return "McpHttpConnection[endpoint=" + endpoint + "]";
    }
}
