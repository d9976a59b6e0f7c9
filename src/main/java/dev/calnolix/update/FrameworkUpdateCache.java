/*
 * Keeps an owner-private, quota-bounded directory of cached update resources and task records, and
 * holds one writer lock on it for as long as the instance is open. The constructor checks every
 * ancestor, creates or verifies the root and its `owner` marker, then takes the lock on
 * `writer.lock`. Every read, write, rename and listing first passes through `file`, which checks
 * the path, its type, its link count, its permissions and its owner. Writes go through `create`,
 * `writeForced` and `replace`: a file is forced before it is renamed and the directory is forced
 * afterwards. `Faults` hooks fire between these steps.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

/** Owner-private on-disk cache for framework update resources. */
final class FrameworkUpdateCache implements AutoCloseable {
    /**
     * Marker contents that must fill the `owner` file exactly; any other bytes there make the
     * constructor refuse the directory.
     */
    private static final byte[] MARKER = "calnolix-framework-resource-cache-v1\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * 2 GiB, which falls inside the constructor's accepted range of 1 byte to 4 GiB.
     */
    static final long DEFAULT_QUOTA = 2L * 1024 * 1024 * 1024;
    private final Path root;
    private final FrameworkUpdateLock lock;
    private final long quota;
    private final Faults faults;
    /**
     * Resource names in `kind-hash` form, added by `pin`, that `preflight` will not evict during
     * this instance's lifetime.
     */
    private final Set<String> sessionPins = new HashSet<>();
    /**
     * Chosen once from the parent's file store: true means POSIX mode bits, false means ACL checks
     * and no directory fsync.
     */
    private final boolean posix;

    @FunctionalInterface
    interface Faults {
        void hit(String point) throws IOException;
    }

    FrameworkUpdateCache(Path requested) throws IOException {
        this(requested, DEFAULT_QUOTA, ignored -> {});
    }

    /**
     * The order matters: the parent chain is checked before root is touched, ownership is checked
     * before anything is forced, and the lock is taken last. A failure anywhere therefore leaves
     * no lock held.
     */
    FrameworkUpdateCache(Path requested, long quota, Faults faults) throws IOException {
        if (quota <= 0 || quota > 4L * 1024 * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid cache quota");
        }
        this.quota = quota;
        this.faults = faults;
        root = requested.toAbsolutePath().normalize();
        directoryChain(root.getParent());
        posix = java.nio.file.Files.getFileStore(root.getParent()).supportsFileAttributeView("posix");
        if (!posix && !java.nio.file.Files.getFileStore(root.getParent()).supportsFileAttributeView("acl")) {
            throw new IOException("Private cache requires POSIX permissions or ACL support");
        }
        // A null result means root does not exist yet; the same value later decides whether the
        // new entries must be forced.
        BasicFileAttributes existing = attributes(root);
        if (existing == null) {
            if (posix) {
                java.nio.file.Files.createDirectory(root,
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
            } else {
                java.nio.file.Files.createDirectory(root);
                restrictAcl(root);
            }
            // `create` gives the marker file private permissions before any bytes are written to
            // it.
            create(root.resolve("owner"));
            java.nio.file.Files.write(root.resolve("owner"), MARKER, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS);
        }
        // This runs for both new and existing roots, so a symlinked or non-directory root is
        // rejected here.
        directoryChain(root);
        privatePermissions(root, true);
        file(root.resolve("owner"));
        // The size test and the bounded read both reject a marker file carrying trailing bytes
        // after a valid prefix.
        if (java.nio.file.Files.size(root.resolve("owner")) != MARKER.length
                || !MessageDigest.isEqual(readMarker(root.resolve("owner")), MARKER)) {
            throw new IOException("Unrecognized cache ownership");
        }
        if (existing == null) {
            forceFile(root.resolve("owner"));
            forceDirectory();
            // The parent is forced as well so that the new root's directory entry is durable, not
            // only its contents.
            forceDirectory(root.getParent());
        }
        Path lockPath = root.resolve("writer.lock");
        if (attributes(lockPath) == null) {
            create(lockPath);
        }
        file(lockPath);
        try {
            lock = FrameworkUpdateLock.acquireFile(lockPath);
        } catch (IOException failure) {
            // Any lock failure is reported as another writer holding the cache.
            throw new IOException("Cache writer already active", failure);
        }
    }

    private static byte[] readMarker(Path path) throws IOException {
        try (java.io.InputStream input = java.nio.file.Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            // Reads one byte past the marker so that a longer file can never compare equal.
            return input.readNBytes(MARKER.length + 1);
        }
    }

    /** Rejects installation ancestors that are not plain directories; stops at the first missing one. */
    static void installationAncestors(Path path) throws IOException {
        // Unlike `directoryChain`, a missing component ends the walk without error, so
        // not-yet-created install paths pass.
        Path current = path.getRoot();
        for (Path component : path) {
            current = current.resolve(component);
            BasicFileAttributes info = UpdateFileSupport.ancestorAttributesIfPresent(current);
            if (info == null) {
                return;
            }
            if (!info.isDirectory() || info.isSymbolicLink() || info.isOther()) {
                throw new IOException("Unsafe installation ancestor");
            }
        }
    }

    /**
     * Only fixed kinds, lowercase 64-hex hashes and three suffixes are accepted; for example
     * `("object", h, "part")` gives `root/object-h.part`. No caller-supplied separators can reach
     * the file name.
     */
    Path path(String kind, String hash, String suffix) {
        if (!(kind.equals("document") || kind.equals("object")) || !hash.matches("[a-f0-9]{64}")
                || !(Set.of("part", "etag", "verified").contains(suffix))) {
            throw new IllegalArgumentException("Invalid resource cache key");
        }
        return root.resolve(kind + "-" + hash + "." + suffix);
    }

    Path ownedPath(String name) {
        if (!name.matches("task-[a-f0-9]{64}\\.(json|writing)")) {
            throw new IllegalArgumentException("Invalid task path");
        }
        return root.resolve(name);
    }

    /**
     * The key uses the same `kind-hash` form that `preflight` gets by cutting the suffix from a
     * cache file name.
     */
    void pin(String kind, String hash) {
        sessionPins.add(kind + "-" + hash);
    }

    /**
     * Every entry must pass `file`, so a single subdirectory, symlink or foreign-owned file makes
     * the whole listing throw. The listing stops with an error at 4096 entries.
     */
    List<Path> files() throws IOException {
        List<Path> paths = new ArrayList<>();
        try (var directory = java.nio.file.Files.newDirectoryStream(root)) {
            for (Path path : directory) {
                if (paths.size() >= 4096) {
                    throw new IOException("Too many cache entries");
                }
                file(path);
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * The size is checked first to fail early, and the read is still bounded to `limit + 1` in
     * case the file grows between the two steps.
     */
    byte[] read(Path path, int limit) throws IOException {
        if (!present(path) || java.nio.file.Files.size(path) > limit) {
            throw new IOException("Cache record missing or oversized");
        }
        try (java.io.InputStream input = java.nio.file.Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length > limit) {
                throw new IOException("Cache record oversized");
            }
            return bytes;
        }
    }

    /**
     * Makes room for `bytes` new bytes by evicting the oldest unpinned resource files until the
     * total is at most `quota - bytes`. Task-store pins and session pins are both honoured, and
     * names that are not resource files are never deleted. Example: with a 2 GiB quota, 2 GiB used
     * and 100 MiB requested, eviction stops once usage is 1.9 GiB or less.
     */
    void preflight(long bytes) throws IOException {
        if (bytes < 0 || bytes > 1L << 30) {
            throw new IOException("Payload budget exceeded");
        }
        java.util.Set<String> pins = FrameworkUpdateTaskStore.pins(this);
        pins.addAll(sessionPins);
        List<Path> paths = files();
        long used = 0;
        for (Path path : paths) {
            // `addExact` throws on overflow instead of wrapping into a small total.
            used = Math.addExact(used, java.nio.file.Files.size(path));
        }
        paths.sort(java.util.Comparator.comparingLong((Path path) -> {
            try {
                return java.nio.file.Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
            } catch (IOException failure) {
                // Files whose modification time cannot be read sort last, so they are evicted only
                // after every readable one.
                return Long.MAX_VALUE;
            }
        }).thenComparing(path -> path.getFileName().toString()));
        for (Path path : paths) {
            if (used <= quota - bytes) {
                break;
            }
            String name = path.getFileName().toString();
            if (!name.matches("(document|object)-[a-f0-9]{64}\\.(part|etag|verified)")) {
                continue;
            }
            String resource = name.substring(0, name.lastIndexOf('.'));
            if (pins.contains(resource)) {
                continue;
            }
            long size = java.nio.file.Files.size(path);
            remove(path);
            used -= size;
        }
        // Even when the quota allows the write, the store must have at least 1 MiB of usable space
        // beyond the payload.
        if (used > quota - bytes || java.nio.file.Files.getFileStore(root).getUsableSpace() < bytes + (1L << 20)) {
            throw new IOException("Cache quota or disk space exhausted; pinned/unknown data preserved");
        }
    }

    void forceDirectory() throws IOException {
        faults.hit("before-directory-force");
        forceDirectory(root);
        faults.hit("after-directory-force");
    }

    private void forceDirectory(Path directory) throws IOException {
        // On ACL-only stores directories are not opened for forcing, so this step does nothing
        // there.
        if (!posix) {
            return;
        }
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    void forceFile(Path path) throws IOException {
        file(path);
        faults.hit("before-force:" + path.getFileName());
        // `file` has just checked the path, and `NOFOLLOW_LINKS` keeps the open from following a
        // symlink swapped in after that check.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            channel.force(true);
        }
        faults.hit("after-force:" + path.getFileName());
    }

    void writeForced(Path path, byte[] bytes) throws IOException {
        // Removing first is needed because `create` uses `createFile`, which fails on an existing
        // file. It also keeps the old copy's size out of the usage that `preflight` counts.
        remove(path);
        preflight(bytes.length);
        faults.hit("before-write:" + path.getFileName());
        create(path);
        java.nio.file.Files.write(path, bytes, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        faults.hit("after-write:" + path.getFileName());
        forceFile(path);
    }

    /**
     * The target is never seen half-written: the bytes are forced in `temporary` before the atomic
     * rename.
     */
    void atomicRecord(Path temporary, Path target, byte[] bytes) throws IOException {
        writeForced(temporary, bytes);
        replace(temporary, target);
    }

    boolean present(Path path) throws IOException {
        if (attributes(path) == null) {
            return false;
        }
        file(path);
        return true;
    }

    void create(Path path) throws IOException {
        requireOwnedPath(path);
        if (files().size() >= 4096) {
            throw new IOException("Cache entry limit reached");
        }
        if (posix) {
            java.nio.file.Files.createFile(path,
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } else {
            java.nio.file.Files.createFile(path);
            restrictAcl(path);
        }
    }

    void remove(Path path) throws IOException {
        if (present(path)) {
            java.nio.file.Files.delete(path);
        }
    }

    void replace(Path from, Path to) throws IOException {
        replace(from, to, () -> {});
    }

    /** Atomically moves a forced record onto its target, then forces the cache directory. */
    void replace(Path from, Path to, Runnable published) throws IOException {
        file(from);
        // The result is discarded; the call runs only for its checks, so an existing target that
        // is not a valid cache file aborts the move.
        present(to);
        forceFile(from);
        faults.hit("before-rename:" + to.getFileName());
        java.nio.file.Files.move(from, to, java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // `published` runs after the rename but before the directory force, so a fault at
        // `after-rename` can follow it.
        published.run();
        faults.hit("after-rename:" + to.getFileName());
        forceDirectory();
    }

    void etag(Path path, String value) throws IOException {
        // One fixed temporary name is reused for every validator write; `writeForced` removes any
        // leftover copy first.
        Path temporary = root.resolve("etag-writing");
        writeForced(temporary, value.getBytes(StandardCharsets.US_ASCII));
        replace(temporary, path);
    }

    String etag(Path path) throws IOException {
        if (!present(path)) {
            return null;
        }
        if (java.nio.file.Files.size(path) > 512) {
            throw new IOException("Oversized cache validator");
        }
        try (java.io.InputStream input = java.nio.file.Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            // The bounded read catches growth after the size check, as in `read`.
            byte[] bytes = input.readNBytes(513);
            if (bytes.length > 512) {
                throw new IOException("Oversized cache validator");
            }
            return UpdateManifest.strictUtf8(bytes);
        }
    }

    /**
     * The size is compared first, so a truncated or overlong file is rejected without being
     * hashed. The size then serves as the exact length that `hash` requires.
     */
    boolean verified(Path path, long size, String hash) throws IOException, InterruptedException {
        if (!present(path)) {
            return false;
        }
        if (java.nio.file.Files.size(path) != size) {
            return false;
        }
        return hash(path, size).equals(hash);
    }

    /**
     * Returns lowercase hex SHA-256, the same form `path` accepts as a key. The read must end at
     * exactly `limit` bytes, so growth or shrinking during hashing throws.
     */
    static String hash(Path path, long limit) throws IOException, InterruptedException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        try (java.io.InputStream input = java.nio.file.Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            byte[] bytes = new byte[32768];
            long total = 0;
            int n;
            while ((n = input.read(bytes)) != -1) {
                // The interrupt flag is polled once per 32 KiB chunk, so a cancel takes effect
                // between chunks.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Cache hashing cancelled");
                }
                total += n;
                if (total > limit) {
                    throw new IOException("Cache file grew beyond expected length");
                }
                digest.update(bytes, 0, n);
            }
            if (total != limit) {
                throw new IOException("Cache file length changed during hash");
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static boolean singleLink(Path path) throws IOException {
        // Stores with no `unix` attribute view cannot report a link count and pass this check.
        if (!java.nio.file.Files.getFileStore(path).supportsFileAttributeView("unix")) {
            return true;
        }
        return ((Number) java.nio.file.Files.getAttribute(path, "unix:nlink", LinkOption.NOFOLLOW_LINKS)).longValue()
                == 1;
    }

    static BasicFileAttributes attributes(Path path) throws IOException {
        try {
            // `NOFOLLOW_LINKS` makes a symlink report itself, not its target, so callers can
            // reject it.
            return java.nio.file.Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            return null;
        }
    }

    private static void directoryChain(Path path) throws IOException {
        if (path == null) {
            throw new IOException("Cache parent missing");
        }
        Path current = path.getRoot();
        for (Path component : path) {
            current = current.resolve(component);
            BasicFileAttributes info = UpdateFileSupport.ancestorAttributesIfPresent(current);
            if (info == null || !info.isDirectory() || info.isSymbolicLink() || info.isOther()) {
                throw new IOException("Unsafe cache ancestor");
            }
        }
    }

    private void requireOwnedPath(Path path) throws IOException {
        Path normalized = path.toAbsolutePath().normalize();
        // The path must already be absolute and normalized and sit directly under root. For
        // example, `root.resolve("a/../b")` fails because it differs from its normalized form.
        if (!path.equals(normalized) || !root.equals(normalized.getParent())) {
            throw new IOException("Path is not a generated direct cache child");
        }
    }

    private void file(Path path) throws IOException {
        requireOwnedPath(path);
        // Root's ancestor chain is checked again on every file access, not only at construction.
        directoryChain(root);
        BasicFileAttributes info = attributes(path);
        if (info == null || !info.isRegularFile() || info.isSymbolicLink() || info.isOther()) {
            throw new IOException("Unsafe cache file");
        }
        if (!singleLink(path)) {
            throw new IOException("Hard-linked cache file");
        }
        privatePermissions(path, false);
        // The file must belong to the same principal as root.
        if (!java.nio.file.Files.getOwner(path, LinkOption.NOFOLLOW_LINKS)
                .equals(java.nio.file.Files.getOwner(root, LinkOption.NOFOLLOW_LINKS))) {
            throw new IOException("Cache file owner mismatch");
        }
    }

    /** Replaces the inherited ACL with explicit private ACEs for owner and platform administrators. */
    static void restrictAcl(Path path) throws IOException {
        AclFileAttributeView view = java.nio.file.Files.getFileAttributeView(path, AclFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        UserPrincipal owner = java.nio.file.Files.getOwner(path, LinkOption.NOFOLLOW_LINKS);
        java.nio.file.attribute.UserPrincipalLookupService lookup = path.getFileSystem()
                .getUserPrincipalLookupService();
        List<AclEntry> entries = new ArrayList<>();
        List<UserPrincipal> principals = new ArrayList<>();
        principals.add(owner);
        // Lookups that fail or are unsupported are skipped, so the ACL may end up granting access
        // to the owner alone.
        for (String name : new String[] {"SYSTEM", "Administrators"}) {
            try {
                principals.add(lookup.lookupPrincipalByName(name));
            } catch (IOException | UnsupportedOperationException optional) {
            }
        }
        boolean directory = java.nio.file.Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
        for (UserPrincipal principal : principals) {
            entries.add(AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(principal)
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .setFlags(directory ? EnumSet.of(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
                            : EnumSet.noneOf(AclEntryFlag.class))
                    .build());
        }
        // `setAcl` replaces the whole list, dropping any inherited entries.
        view.setAcl(entries);
    }

    /** Accepts only the owner plus domain-qualified SYSTEM/Administrators principals. */
    private static boolean trustedAclPrincipal(UserPrincipal principal, UserPrincipal owner) {
        if (principal.equals(owner)) {
            return true;
        }
        // Matching ignores case and needs a backslash-qualified name; a bare `SYSTEM` does not
        // match.
        String name = principal.getName().toUpperCase(java.util.Locale.ROOT);
        return name.endsWith("\\SYSTEM") || name.endsWith("\\ADMINISTRATORS");
    }

    private void privatePermissions(Path path, boolean directory) throws IOException {
        if (!posix) {
            AclFileAttributeView view = java.nio.file.Files.getFileAttributeView(path, AclFileAttributeView.class,
                    LinkOption.NOFOLLOW_LINKS);
            UserPrincipal owner = java.nio.file.Files.getOwner(path, LinkOption.NOFOLLOW_LINKS);
            for (AclEntry entry : view.getAcl()) {
                // Only ALLOW entries are checked; DENY entries never cause a failure.
                if (entry.type() == AclEntryType.ALLOW && !trustedAclPrincipal(entry.principal(), owner)) {
                    throw new IOException("Cache is not private");
                }
            }
            return;
        }
        var expected = PosixFilePermissions.fromString(directory ? "rwx------" : "rw-------");
        // The mode bits must match exactly, so stricter modes such as `r--------` also fail.
        if (!java.nio.file.Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS).equals(expected)) {
            throw new IOException("Cache is not private");
        }
    }

    @Override
    public void close() throws IOException {
        lock.close();
    }
}
