/*
 * Gives update code a checked view of an installation: a root identity string, a bounded read of a
 * receipt document, and byte verification of an installed entry. `Local` records the root's owner
 * at construction, and every later check requires each examined path to have that owner, every
 * ancestor to be a real directory, and, on POSIX, no group or other write. Each file's attributes
 * are read before and after its bytes, and any change in identity, size or modification time fails
 * the call. Paths checked as private state must be owner-only, by mode on POSIX or by ACL allow
 * entries otherwise.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Bounded owner/permission/identity-checked view of the active installation and receipt document. */
interface FrameworkInstallationFiles extends AutoCloseable {
    /**
     * No handles are held between calls, since each read opens and closes its own stream.
     */
    @Override default void close() throws IOException {}
    /**
     * Construction performs the full root validation, so a returned instance has already passed it
     * once.
     */
    static FrameworkInstallationFiles system(Path root) throws IOException { return new Local(root); }
    String rootIdentity() throws IOException;
    byte[] document(Path path, int limit) throws IOException, InterruptedException;
    void verify(UpdateManifestEntry entry) throws IOException, InterruptedException;

    /**
     * Opens an instance for a given directory; `system` is one such way.
     */
    @FunctionalInterface interface Factory {
        FrameworkInstallationFiles open(Path locatorDirectory) throws IOException;
    }

    final class Local implements FrameworkInstallationFiles {
        private final Path root;
        private final UserPrincipal owner;
        /**
         * True only when both `posix` and `unix` views exist; the `unix` view supplies the device
         * and inode used in `rootIdentity`.
         */
        private final boolean posix;

        Local(Path root) throws IOException {
            this.root = root;
            // Unlike the delta planner's walk, every ancestor must already exist; a missing one
            // throws.
            chain(root);
            FileStore store = Files.getFileStore(root);
            posix = store.supportsFileAttributeView("posix") && store.supportsFileAttributeView("unix");
            if (!posix && !store.supportsFileAttributeView("acl")) {
                throw new IOException("Receipt loader requires POSIX permissions or ACL support");
            }
            // The root's owner becomes the required owner for every later path.
            owner = Files.getOwner(root, LinkOption.NOFOLLOW_LINKS);
            // The root is checked as a directory but never held to the private mode.
            permissions(root, false, true);
        }

        /**
         * Re-validates the root, then hashes its path together with device:inode on POSIX, or the
         * store's `volume:vsn` attribute plus creation time otherwise; a different directory
         * placed at the same path therefore yields a different identity.
         */
        @Override public String rootIdentity() throws IOException {
            chain(root);
            permissions(root, false, true);
            String output;
            if (posix) {
                Map<String, Object> unix = Files.readAttributes(root, "unix:dev,ino", LinkOption.NOFOLLOW_LINKS);
                output = unix.get("dev") + ":" + unix.get("ino");
            } else {
                BasicFileAttributes attributes = Files.readAttributes(root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                output = Files.getFileStore(root).getAttribute("volume:vsn") + ":" + attributes.creationTime();
            }
            return FrameworkUpdateTaskStore.hash((root + "\n" + output).getBytes(StandardCharsets.UTF_8));
        }

        @Override public byte[] document(Path path, int limit) throws IOException, InterruptedException {
            interrupted();
            BasicFileAttributes first = file(path, true);
            // Empty documents are rejected as well as oversized ones.
            if (first.size() == 0 || first.size() > limit) {
                throw new IOException("Receipt document size invalid");
            }
            byte[] bytes;
            try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
                // Reading one byte past the limit lets growth during the read show up as a length
                // mismatch instead of silently truncating.
                bytes = input.readNBytes(limit + 1);
            }
            // Attributes are re-read after the bytes; for example, with size 1000 before and 1200
            // after, `stable` throws.
            stable(first, file(path, true));
            if (bytes.length != first.size()) {
                throw new IOException("Receipt changed during read");
            }
            interrupted();
            return bytes;
        }

        @Override public void verify(UpdateManifestEntry entry) throws IOException, InterruptedException {
            interrupted();
            Path path = root.resolve(entry.relativePath());
            BasicFileAttributes first = file(path, false);
            // The expected length is passed to the hash, bounding how much is read.
            if (first.size() != entry.bytes()
                    || !FrameworkUpdateCache.hash(path, entry.bytes()).equals(entry.sha256())) {
                throw new IOException("Installed bytes conflict with signed receipt");
            }
            stable(first, file(path, false));
            interrupted();
        }

        private BasicFileAttributes file(Path path, boolean ownerOnly) throws IOException {
            // `Path.startsWith` compares whole name elements, so a sibling such as `/opt/app2` is
            // not inside `/opt/app`; the root itself is excluded.
            if (!path.startsWith(root) || path.equals(root)) {
                throw new IOException("Receipt path outside installation");
            }
            chain(path.getParent());
            // Climbs from the parent up to the root; with ownerOnly, intermediates must be private
            // but the root is not, e.g. for `/r/a/x.json` only `/r/a` must be `rwx------`.
            for (Path directory = path.getParent(); directory.startsWith(root); directory = directory.getParent()) {
                permissions(directory, ownerOnly && !directory.equals(root), true);
                if (directory.equals(root)) break;
            }
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.isOther()
                    || !FrameworkUpdateCache.singleLink(path)) {
                throw new IOException("Unsafe installation file or alias");
            }
            permissions(path, ownerOnly, false);
            return attributes;
        }

        /**
         * Owner equality is required on every platform; without POSIX, only private-state paths
         * get a further ACL check.
         */
        private void permissions(Path path, boolean privateState, boolean directory) throws IOException {
            if (!owner.equals(Files.getOwner(path, LinkOption.NOFOLLOW_LINKS))) {
                throw new IOException("Installation owner mismatch");
            }
            if (!posix) {
                if (privateState) {
                    for (AclEntry entry : Files.getFileAttributeView(path, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).getAcl()) {
                        // Only ALLOW entries are examined; DENY entries never cause rejection.
                        if (entry.type() == AclEntryType.ALLOW && !trusted(entry)) {
                            throw new IOException("Receipt state is not private");
                        }
                    }
                }
                return;
            }
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
            if (permissions.contains(PosixFilePermission.GROUP_WRITE)
                    || permissions.contains(PosixFilePermission.OTHERS_WRITE)
                    || !permissions.contains(PosixFilePermission.OWNER_READ)
                    || (directory && !permissions.contains(PosixFilePermission.OWNER_EXECUTE))) {
                throw new IOException("Unsafe installation permissions");
            }
            // Private state demands the exact mode, so even group read on a receipt file fails.
            if (privateState && !permissions.equals(PosixFilePermissions.fromString(directory ? "rwx------" : "rw-------"))) {
                throw new IOException("Receipt state is not private");
            }
        }

        private boolean trusted(AclEntry entry) {
            if (entry.principal().equals(owner)) {
                return true;
            }
            // Uppercasing with the root locale makes the suffix match case-insensitive independent
            // of the default locale.
            String name = entry.principal().getName().toUpperCase(Locale.ROOT);
            return name.endsWith("\\SYSTEM") || name.endsWith("\\ADMINISTRATORS");
        }

        /**
         * Requires the filesystem root and each prefix of the path to exist as a directory that is
         * not a link or special file.
         */
        private static void chain(Path path) throws IOException {
            Path current = path.getRoot();
            directory(current);
            for (Path component : path) {
                current = current.resolve(component);
                directory(current);
            }
        }

        private static void directory(Path path) throws IOException {
            BasicFileAttributes attributes = UpdateFileSupport.ancestorAttributesIfPresent(path);
            if (attributes == null || !attributes.isDirectory() || attributes.isSymbolicLink() || attributes.isOther()) {
                throw new IOException("Unsafe installation ancestor");
            }
        }

        private static void stable(BasicFileAttributes before, BasicFileAttributes after) throws IOException {
            // Prefers `fileKey` for identity; when it is absent before, it must also be absent
            // after and the creation times must match.
            boolean sameFile = before.fileKey() != null ? before.fileKey().equals(after.fileKey()) : after.fileKey() == null && before.creationTime().equals(after.creationTime());
            if (!sameFile || before.size() != after.size() || !before.lastModifiedTime().equals(after.lastModifiedTime())) {
                throw new IOException("Installation file identity changed during verification");
            }
        }

        /**
         * Checks without clearing the interrupt flag.
         */
        private static void interrupted() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Receipt verification cancelled");
            }
        }
    }
}
