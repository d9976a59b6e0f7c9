/*
 * Caches host-artifact digests by resolved file path. A stored digest is returned only while a new
 * metadata stamp of the file equals the one saved with it. On a miss, the pluggable reader
 * computes the digest. The file is then stamped again, and the result is rejected if the size or
 * stamp moved in the meantime, so a file caught mid-change is never cached. Every cache access
 * goes through one synchronized method.
 */
package dev.calnolix.mapping.verification;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32C;

/**
 * Reuses a host-artifact digest while the artifact's observable file metadata is unchanged. The cache is held in memory only: no persistent state is trusted across processes.
 */
public final class HostArtifactDigestCache {
    /**
     * Process-wide instance returned by shared(); caches built with either constructor keep
     * separate entries.
     */
    private static final HostArtifactDigestCache SHARED = new HostArtifactDigestCache();
    /**
     * Keyed by real path, so links to one file share an entry; entries are dropped only on a miss
     * for the same path.
     */
    private final Map<Path, Entry> entries = new HashMap<>();
    private final DigestReader reader;

    public HostArtifactDigestCache() {
        this(HostArtifactDigest::from);
    }

    public HostArtifactDigestCache(DigestReader reader) {
        this.reader = reader;
    }

    public static HostArtifactDigestCache shared() {
        return SHARED;
    }

    public synchronized HostArtifactDigest digest(Path artifact) throws IOException {
        // Resolves links, and fails with IOException if the file does not exist.
        Path path = artifact.toRealPath();
        FileStamp before = FileStamp.from(path);
        Entry cached = entries.get(path);
        if (cached != null && cached.stamp().equals(before)) {
            return cached.digest();
        }
        // Removed before reading, so a failed read or a failed check below leaves no stale entry
        // behind.
        entries.remove(path);
        // The reader runs while the cache lock is held, so digests of other files wait until it
        // finishes.
        HostArtifactDigest digest = reader.read(path);
        // The digest's size must match the earlier stamp, and a second stamp must equal the first;
        // otherwise the file changed while it was being read.
        if (digest.size() != before.size() || !before.equals(FileStamp.from(path))) {
            throw new IOException("host artifact changed during fingerprinting");
        }
        entries.put(path, new Entry(before, digest));
        return digest;
    }

    @FunctionalInterface
    public interface DigestReader { HostArtifactDigest read(Path path) throws IOException; }

    private record Entry(FileStamp stamp, HostArtifactDigest digest) {}

    /**
     * Record equality compares every component, so a change in size, times, file key, change time
     * or sample counts as a different file; absent values are null and equal only to null.
     */
    private record FileStamp(
            long size,
            FileTime modified,
            FileTime created,
            Object fileKey,
            FileTime changed,
            Long contentSample) {
        /**
         * Files up to 8 KiB are checksummed whole; larger files only by their first and last 4
         * KiB. For example, a 10,000-byte file hashes bytes 0–4095 and 5904–9999. Since the size
         * is above 8192, the two windows never overlap.
         */
        private static final long FULL_CONTENT_LIMIT = 8L * 1024L;
        private static final int EDGE_SAMPLE_BYTES = 4 * 1024;

        static FileStamp from(Path path) throws IOException {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            // unix:ctime is read only when the file system offers the unix view; elsewhere the
            // change time stays null.
            FileTime changed = path.getFileSystem().supportedFileAttributeViews().contains("unix")
                    ? (FileTime) Files.getAttribute(path, "unix:ctime")
                    : null;
            // Without a file key or change time, fall back to a content checksum to detect replacement.
            Long contentSample = attributes.fileKey() == null && changed == null
                    ? Long.valueOf(sampleContent(path, attributes.size()))
                    : null;
            return new FileStamp(
                    attributes.size(),
                    attributes.lastModifiedTime(),
                    attributes.creationTime(),
                    attributes.fileKey(),
                    changed,
                    contentSample);
        }

        private static long sampleContent(Path path, long size) throws IOException {
            CRC32C checksum = new CRC32C();
            if (size <= FULL_CONTENT_LIMIT) {
                checksum.update(Files.readAllBytes(path));
                return checksum.getValue();
            }
            ByteBuffer sample = ByteBuffer.allocate(EDGE_SAMPLE_BYTES);
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                readFully(channel, sample, 0L);
                checksum.update(sample.flip());
                // update consumed the buffer, so clear() resets it and the tail read refills all 4
                // KiB.
                sample.clear();
                readFully(channel, sample, size - EDGE_SAMPLE_BYTES);
                checksum.update(sample.flip());
            }
            return checksum.getValue();
        }

        /**
         * Positional reads leave the channel position unused. Reaching end of file before the
         * buffer is full means the file shrank, and the fingerprint fails.
         */
        private static void readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
            long offset = position;
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer, offset);
                if (read < 0) throw new IOException("host artifact changed during fingerprinting");
                offset += read;
            }
        }
    }
}
