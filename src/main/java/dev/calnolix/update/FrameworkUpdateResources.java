/*
 * Reads one bundled resource, within a byte limit, from the runtime artifact's jar. It returns
 * null when there is no artifact or no such entry, and throws when the name, the limit or the size
 * is invalid.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class FrameworkUpdateResources {
    private FrameworkUpdateResources() {
    }

    static byte[] read(String resource, int limit) throws IOException {
        // The name must lie under /META-INF/calnolix/ and contain no "..", and the limit must be
        // positive.
        if (!resource.startsWith("/META-INF/calnolix/") || resource.contains("..") || limit <= 0) {
            throw new IOException("Invalid bundled update resource");
        }
        Path artifact = FrameworkRuntimeArtifact.resolve();
        if (artifact == null || !Files.isRegularFile(artifact, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        if (Files.size(artifact) > 128L * 1024 * 1024) {
            throw new IOException("Runtime artifact exceeds resource limit");
        }
        try (ZipFile jar = new ZipFile(artifact.toFile())) {
            // Zip entry names carry no leading slash, so the first character is dropped.
            ZipEntry entry = jar.getEntry(resource.substring(1));
            if (entry == null) {
                return null;
            }
            // An unknown declared size (-1) is rejected along with one over the limit.
            if (entry.isDirectory() || entry.getSize() < 0 || entry.getSize() > limit) {
                throw new IOException("Invalid bundled update resource size");
            }
            try (InputStream input = jar.getInputStream(entry)) {
                // The read takes limit + 1 bytes, so content larger than its declared size is
                // caught.
                byte[] bytes = input.readNBytes(limit + 1);
                if (bytes.length > limit) {
                    throw new IOException("Bundled update resource grew beyond limit");
                }
                return bytes;
            }
        }
    }
}
