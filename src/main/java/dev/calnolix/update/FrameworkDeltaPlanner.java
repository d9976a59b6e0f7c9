/*
 * Decides, for each entry of a verified update manifest, whether the installed file can be kept or
 * must be downloaded, and totals the bytes to download. `plan` normalizes the installation root
 * and checks every existing ancestor, then, per entry, walks from the root to the target,
 * requiring each existing intermediate to be a real directory. An existing target must be a
 * regular file with a receipt hash, within the 536870912-byte cap, whose current SHA-256 equals
 * that receipt; otherwise planning fails with `IOException`. Interrupt status is checked between
 * steps, so cancellation surfaces as `InterruptedException`.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/** Compares a verified manifest with current bytes and owner-verified receipt hashes. */
public final class FrameworkDeltaPlanner {
    /**
     * Static-only utility; never instantiated.
     */
    private FrameworkDeltaPlanner() {}

    public enum Action { REUSE, DOWNLOAD }
    public record Decision(UpdateManifestEntry entry, Action action) {
        public Decision { Objects.requireNonNull(entry, "entry"); Objects.requireNonNull(action, "action"); }
    }
    public record Plan(List<Decision> decisions, long bytesToDownload) {
        /**
         * Copies into an unmodifiable list so later changes to the caller's list cannot alter the
         * plan.
         */
        public Plan { decisions = List.copyOf(decisions); }
    }

    public static Plan plan(Path installationRoot, TrustedUpdateManifest trustedManifest) throws IOException, InterruptedException {
        Objects.requireNonNull(installationRoot, "installationRoot");
        Objects.requireNonNull(trustedManifest, "trustedManifest");
        checkInterrupted();
        // The absolute, normalized form is what the ancestor walk and `relativize` below operate
        // on.
        Path root = installationRoot.toAbsolutePath().normalize();
        validateSafeRootAndAncestors(root);

        List<Decision> decisions = new ArrayList<>();
        long bytes = 0;
        for (UpdateManifestEntry entry : trustedManifest.entries()) {
            checkInterrupted();
            Path target = root.resolve(entry.relativePath());
            // Null when the target or any directory on the way to it does not exist yet, which
            // leads to a download.
            BasicFileAttributes targetAttrs = targetAttributes(root, target);

            boolean exactReceiptMatch = false;
            if (targetAttrs != null) {
                // Attributes were read without following links, so a symbolic link shows up here
                // as a link and is rejected.
                if (!targetAttrs.isRegularFile() || targetAttrs.isSymbolicLink() || targetAttrs.isOther()) {
                    throw new IOException("Installed target is not a regular file: " + target);
                }
                String receipt = trustedManifest.installedFrameworkHashes().get(entry.relativePath());
                // An existing file with no receipt entry, or one above the cap, is refused before
                // any hashing is attempted.
                if (receipt == null || targetAttrs.size() > 536870912L) {
                    throw new IOException("FRAMEWORK_OWNERSHIP_VIOLATION: no bounded installation evidence: " + target);
                }
                String current = sha256(target);
                // A file whose bytes differ from its receipt is treated as locally modified and
                // aborts the whole plan.
                if (!current.equals(receipt)) {
                    throw new IOException("FRAMEWORK_OWNERSHIP_VIOLATION: local file conflicts with installation receipt: " + target);
                }
                // Reuse needs both size and hash to match the new entry; for example, a file
                // matching its receipt but not the new manifest hash still yields DOWNLOAD.
                exactReceiptMatch = targetAttrs.size() == entry.bytes() && current.equals(entry.sha256());
            }
            checkInterrupted();
            Action action = exactReceiptMatch ? Action.REUSE : Action.DOWNLOAD;
            decisions.add(new Decision(entry, action));
            // Only downloads count: entries of 100 and 200 bytes with the first reused give 200.
            if (action == Action.DOWNLOAD) bytes += entry.bytes();
        }
        checkInterrupted();
        return new Plan(decisions, bytes);
    }

    /**
     * `isInterrupted` leaves the flag set, so callers still see the interrupt after this
     * exception.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Framework delta planning cancelled");
        }
    }

    /**
     * Only a missing file maps to null; any other I/O error propagates.
     */
    private static BasicFileAttributes attributesIfPresent(Path path) throws IOException {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            return null;
        }
    }

    private static void requireDirectory(Path path, BasicFileAttributes attrs) throws IOException {
        if (!attrs.isDirectory() || attrs.isSymbolicLink() || attrs.isOther()) {
            throw new IOException("Unsafe or non-directory ancestor: " + path);
        }
    }

    /**
     * Walks from the filesystem root down, requiring each existing component to be a plain
     * directory rather than a link or special file.
     */
    private static void validateSafeRootAndAncestors(Path root) throws IOException, InterruptedException {
        Path current = root.getRoot();
        BasicFileAttributes filesystemRoot = UpdateFileSupport.ancestorAttributesIfPresent(current);
        if (filesystemRoot == null) {
            throw new IOException("Filesystem root unavailable: " + current);
        }
        requireDirectory(current, filesystemRoot);
        for (Path component : root) {
            checkInterrupted();
            current = current.resolve(component);
            BasicFileAttributes attrs = UpdateFileSupport.ancestorAttributesIfPresent(current);
            if (attrs == null) {
                // The first missing component ends the check, since nothing below it exists.
                return;
            }
            requireDirectory(current, attrs);
        }
    }

    /**
     * Walks each component of the target's path relative to the root; intermediates must be
     * directories, while the target's own attributes are returned for the caller to judge.
     */
    private static BasicFileAttributes targetAttributes(Path root, Path target) throws IOException, InterruptedException {
        Path current = root;
        for (Path component : root.relativize(target)) {
            checkInterrupted();
            current = current.resolve(component);
            BasicFileAttributes attrs = attributesIfPresent(current);
            if (attrs == null) {
                return null;
            }
            if (current.equals(target)) {
                return attrs;
            }
            requireDirectory(current, attrs);
        }
        // Reached only if iteration ends without meeting the target.
        throw new IOException("Empty target path");
    }

    /**
     * Streams the file through SHA-256 in 8192-byte chunks, recounting bytes so a file that grew
     * past the cap after its size check still fails; the result is lowercase hex, which is what
     * receipts are compared against.
     */
    private static String sha256(Path path) throws IOException, InterruptedException {
        checkInterrupted();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is required on every Java platform, so this path is not expected.
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkInterrupted();
                total += read;
                if (total > 536870912L) {
                    throw new IOException("Installed file grew beyond limit");
                }
                digest.update(buffer, 0, read);
            }
        }
        checkInterrupted();
        return HexFormat.of().formatHex(digest.digest());
    }
}
