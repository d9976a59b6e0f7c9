/*
 * Loads and validates the update client policy bundled as a JSON resource. `bundled` reads at most
 * 4096 bytes, and a missing resource gives a disabled policy with a disabled source. `parse`
 * requires exactly three fields: integer `schemaVersion` equal to 1, boolean `enabled`, and
 * textual `endpoint`.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;

/** Reads the bundled framework update client policy. */
final class FrameworkUpdateClientPolicy {
    static final String RESOURCE = "/META-INF/calnolix/framework-update-client.json";

    record Policy(boolean enabled, FrameworkUpdateSource source) {}

    private FrameworkUpdateClientPolicy() {}

    static Policy bundled() throws IOException {
        byte[] bytes = FrameworkUpdateResources.read(RESOURCE, 4096);
        return bytes == null ? new Policy(false, FrameworkUpdateSource.disabled()) : parse(bytes);
    }

    static Policy parse(byte[] bytes) throws IOException {
        if (bytes.length == 0 || bytes.length > 4096) {
            throw new IOException("Invalid update client policy size");
        }
        JsonNode node = UpdateFileSupport.JSON.readTree(UpdateManifest.strictUtf8(bytes));
        // `size() != 3` rejects extra keys, and `canConvertToInt` keeps a huge integral value from
        // wrapping to 1.
        if (node == null || !node.isObject() || node.size() != 3 || !node.path("schemaVersion").isIntegralNumber()
                || !node.path("schemaVersion").canConvertToInt() || node.path("schemaVersion").intValue() != 1
                || !node.path("enabled").isBoolean() || !node.path("endpoint").isTextual()) {
            throw new IOException("Invalid update client policy schema");
        }
        try {
            return new Policy(node.path("enabled").booleanValue(),
                    FrameworkUpdateSource.configured(URI.create(node.path("endpoint").textValue())));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Untrusted framework update endpoint policy", invalid);
        }
    }
}
