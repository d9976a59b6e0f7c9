/*
 * Hashes a byte array with SHA-256 and renders the digest as lowercase hex, which is 64 characters
 * for any input.
 */
package dev.calnolix.core.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 digests as lowercase hex. */
public final class Sha256 {

    private Sha256() {
    }

    /** The lowercase hex SHA-256 digest of {@code bytes}. */
    public static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(bytes));
    }

    private static MessageDigest digest() {
        try {
            // getInstance returns a new digest on every call, so concurrent hex calls share no
            // digest state.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is unavailable", missing);
        }
    }
}
