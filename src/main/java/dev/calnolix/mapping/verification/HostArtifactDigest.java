/*
 * Identifies a host artifact by its byte length and SHA-256. from streams the file through a 64
 * KiB buffer and updates the digest and a running byte count in the same pass. It then hex-encodes
 * the hash in lowercase, and cached defers to the shared cache. The compact constructor enforces
 * that canonical form, so the record's equality can be used directly to match reviewed tables,
 * record pins and contract artifacts.
 */
package dev.calnolix.mapping.verification;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The identity of one host artifact: its byte length and the lowercase hex SHA-256 of its bytes.
 * Two digests are equal only when both the length and the hash agree.
 *
 * @param size   the artifact's length in bytes
 * @param sha256 lowercase hex SHA-256, 64 characters, no separators
 */
public record HostArtifactDigest(long size, String sha256) {
    /**
     * matches() requires the whole string to be exactly 64 characters from 0-9 and a-f, with no
     * prefix, whitespace or separators.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");
    private static final int BUFFER_BYTES = 64 * 1024;

    public HostArtifactDigest {
        // Zero is accepted, since an empty file has length 0.
        if (size < 0L) {
            throw new IllegalArgumentException("artifact size must not be negative");
        }
        Objects.requireNonNull(sha256, "sha256");
        // Upper-case hex is refused rather than folded, so a table entry can never differ from
        // the computed form only by case.
        if (!SHA256_HEX.matcher(sha256).matches()) {
            throw new IllegalArgumentException("sha256 must be 64 lowercase hex characters");
        }
    }

    /** Reads the whole file once and returns its length and SHA-256. */
    public static HostArtifactDigest from(Path artifact) throws IOException {
        Objects.requireNonNull(artifact, "artifact");
        MessageDigest sha256 = newSha256();
        long size = 0L;
        byte[] buffer = new byte[BUFFER_BYTES];
        try (InputStream input = Files.newInputStream(artifact)) {
            int read;
            // read returns -1 only at end of stream. A read of 0 bytes passes the test but adds
            // nothing to the hash or the size.
            while ((read = input.read(buffer)) >= 0) {
                sha256.update(buffer, 0, read);
                // The size is a long, so artifacts larger than Integer.MAX_VALUE bytes are counted
                // without overflow.
                size += read;
            }
        }
        // HexFormat.of() uses lowercase digits and no delimiter. The 32-byte digest therefore
        // becomes 64 characters that always pass the constructor's pattern.
        return new HostArtifactDigest(size, HexFormat.of().formatHex(sha256.digest()));
    }

    /**
     * The digest through the process-wide {@link HostArtifactDigestCache}: the file is hashed again
     * only when its metadata changed since the last call.
     */
    public static HostArtifactDigest cached(Path artifact) throws IOException {
        return HostArtifactDigestCache.shared().digest(Objects.requireNonNull(artifact, "artifact"));
    }

    private static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
