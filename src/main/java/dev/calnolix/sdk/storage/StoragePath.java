/*
 * Names a file or directory under one plugin storage root. The constructor refuses empty, absolute
 * and trailing-slash paths, backslashes, colons, NUL characters, and empty, "." or ".." segments.
 */
package dev.calnolix.sdk.storage;

import java.util.Objects;

/**
 * A file or directory inside one of the plugin's storage roots.
 *
 * @param root         storage root
 * @param relativePath '/'-separated path below the root, without '.' or '..' segments
 */
public record StoragePath(StorageRoot root, String relativePath) {
    public StoragePath {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(relativePath, "relativePath");
        if (relativePath.isEmpty() || relativePath.startsWith("/") || relativePath.endsWith("/")
                || relativePath.indexOf('\\') >= 0 || relativePath.indexOf(':') >= 0
                || relativePath.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid storage path: " + relativePath);
        }
        // The limit of -1 keeps empty segments, so "a//b" splits into "a", "" and "b" and fails;
        // leading and trailing slashes were already refused above.
        for (final String segment : relativePath.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid storage path: " + relativePath);
            }
        }
    }
}
