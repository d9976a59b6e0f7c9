/*
 * Loads the Ed25519 keyring bundled as a classpath resource and validates it into a Policy of
 * named public keys plus a set of revoked names. A missing resource yields an empty policy.
 * Malformed content throws an IOException rather than producing a partial policy. activeKeys
 * returns the keys that remain once revoked names are removed.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class FrameworkUpdateTrust {
    static final String RESOURCE = "/META-INF/calnolix/framework-update-trusted-keys.json";
    private static final int LIMIT = 16 * 1024;

    record Policy(Map<String, PublicKey> keys, Set<String> revoked) {
        Policy {
            keys = Map.copyOf(keys);
            revoked = Set.copyOf(revoked);
        }

        /**
         * Revoked names need not appear in keys, and removing an absent name has no effect. For
         * example, keys {a, b} with revoked {b, c} leaves only a.
         */
        Map<String, PublicKey> activeKeys() {
            var result = new HashMap<>(keys);
            revoked.forEach(result::remove);
            return Map.copyOf(result);
        }
    }

    private FrameworkUpdateTrust() {
    }

    static Policy bundled() throws IOException {
        var bytes = FrameworkUpdateResources.read(RESOURCE, LIMIT);
        return bytes == null ? new Policy(Map.of(), Set.of()) : parse(bytes);
    }

    static Policy parse(byte[] bytes) throws IOException {
        if (bytes.length == 0 || bytes.length > LIMIT) {
            throw new IOException("Invalid framework keyring size");
        }
        var root = UpdateFileSupport.JSON.readTree(UpdateManifest.strictUtf8(bytes));
        // Three fields plus the type checks on schemaVersion, keys and revoked mean the root holds
        // exactly those fields, since path returns a missing node for any absent one.
        if (root == null || !root.isObject() || root.size() != 3
                || !root.path("schemaVersion").isIntegralNumber()
                || !root.path("schemaVersion").canConvertToInt()
                || root.path("schemaVersion").intValue() != 1 || !root.path("keys").isObject()
                || root.path("keys").size() > 8 || !root.path("revoked").isArray()
                || root.path("revoked").size() > 32) {
            throw new IOException("Invalid framework keyring schema");
        }
        var keys = new HashMap<String, PublicKey>();
        for (var entry : (Iterable<Map.Entry<String, JsonNode>>) root.path("keys")::fields) {
            if (!validId(entry.getKey()) || !entry.getValue().isTextual()) {
                throw new IOException("Invalid framework key entry");
            }
            try {
                var encoded = Base64.getDecoder().decode(entry.getValue().textValue());
                // 44 bytes is the fixed length of an X.509 SPKI encoding for an Ed25519 key: a
                // 12-byte header followed by the 32-byte key.
                if (encoded.length != 44) {
                    throw new IllegalArgumentException("Expected Ed25519 SPKI");
                }
                var key = KeyFactory.getInstance("Ed25519")
                        .generatePublic(new X509EncodedKeySpec(encoded));
                keys.put(entry.getKey(), key);
            } catch (GeneralSecurityException | IllegalArgumentException invalid) {
                throw new IOException("Invalid framework public key", invalid);
            }
        }
        var revoked = new HashSet<String>();
        for (var id : root.path("revoked")) {
            // add returns false for a name already seen, so a name listed twice is rejected.
            if (!id.isTextual() || !validId(id.textValue()) || !revoked.add(id.textValue())) {
                throw new IOException("Invalid revoked framework key");
            }
        }
        return new Policy(keys, revoked);
    }

    private static boolean validId(String id) {
        // Names are lowercase alphanumeric runs joined by single hyphens, e.g. release-key-1.
        // Leading, trailing or doubled hyphens fail.
        return id.length() <= 64 && id.matches("[a-z0-9]+(?:-[a-z0-9]+)*");
    }
}
