/*
 * Records which signed framework manifest an installation holds, as a receipt under the
 * installation root. The receipt has three parts: the manifest document, its signature envelope
 * and a small JSON index carrying the root identity. prepare authenticates the bytes, checks the
 * layout and builds the index, and Prepared keeps private copies of all three. initialize and
 * replace both verify every manifest entry against the installed files, then write the two
 * documents before the index, so the index is written last. initialize refuses to overwrite a
 * differing receipt, while replace overwrites unconditionally. Each directory and file written is
 * checked for privacy with POSIX permissions or, on other stores, ACL entries.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.DurableFile;
import dev.calnolix.core.io.PublishGuard;
import dev.calnolix.core.io.WriteOptions;

import java.io.IOException;
import java.io.InputStream;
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
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

final class FrameworkUpdateReceipt {
    private FrameworkUpdateReceipt() {
    }

    /**
     * Shared by every file written here, so the documents and the index all get owner-only
     * permissions.
     */
    private static final WriteOptions PRIVATE_WRITE = WriteOptions.DEFAULT
            .withPermissions(WriteOptions.Permissions.OWNER_ONLY);

    /**
     * Read cap used by initialize when it loads an existing index for comparison.
     */
    private static final int MAX_INDEX_BYTES = 4096;

    /**
     * The before hook does nothing; the after hook restricts the ACL of the published file on
     * stores without POSIX attributes.
     */
    private static final PublishGuard PRIVATE_ACL = new PublishGuard() {
        @Override
        public void beforePublish(Path staged, Path target) {
        }

        @Override
        public void afterPublish(Path staged, Path target) throws IOException {
            applyPrivateAcl(target);
        }
    };

    /**
     * The constructor and the byte accessors clone, so neither the caller that passed the arrays
     * nor one that reads them can change the bytes this holds.
     */
    static final class Prepared {
        private final Path root;
        private final UpdateManifest manifest;
        private final byte[] document;
        private final byte[] envelope;
        private final byte[] index;

        private Prepared(Path root, UpdateManifest manifest, byte[] document, byte[] envelope,
                byte[] index) {
            this.root = root;
            this.manifest = manifest;
            this.document = document.clone();
            this.envelope = envelope.clone();
            this.index = index.clone();
        }

        UpdateManifest manifest() {
            return manifest;
        }

        Path root() {
            return root;
        }

        byte[] index() {
            return index.clone();
        }

        byte[] document() {
            return document.clone();
        }

        byte[] envelope() {
            return envelope.clone();
        }

        /**
         * Sibling of the index file inside the STATE directory, named by CURRENT_RECEIPT; it holds
         * the two signed documents.
         */
        Path currentDocuments() {
            return indexPath().getParent().resolve(FrameworkInstallationReceiptLoader.CURRENT_RECEIPT);
        }

        Path indexPath() {
            return root
                    .resolve(FrameworkInstallationReceiptLoader.STATE)
                    .resolve("installed-receipt.json");
        }

        /**
         * The directory chain is created and checked before either write. The manifest is
         * published before its signature.
         */
        void publishDocuments() throws IOException {
            Path directory = currentDocuments();
            privateDirectories(root, directory);
            publishDocument(directory.resolve("manifest.json"), document);
            publishDocument(directory.resolve("manifest.json.sig"), envelope);
        }

        String digest() {
            return FrameworkUpdateTaskStore.hash(document);
        }
    }

    /**
     * The inputs are cloned before authentication, so the bytes that were verified are exactly the
     * bytes later stored. Later edits to the caller's arrays cannot slip in between. The root is
     * made absolute and normalized so that privateDirectories can relativize the target against
     * it.
     */
    static Prepared prepare(Path installation, byte[] document, byte[] envelope,
            UpdateManifestVerifier verifier)
            throws IOException, UpdateManifestVerifier.UpdateManifestVerificationException {
        byte[] manifestBytes = document.clone();
        byte[] signatureBytes = envelope.clone();
        UpdateManifest manifest = verifier.authenticate(manifestBytes, signatureBytes);
        FrameworkInstallationReceiptLoader.validateLayout(manifest);
        Path root = installation.toAbsolutePath().normalize();
        String rootIdentity;
        try (FrameworkInstallationFiles files = FrameworkInstallationFiles.system(root)) {
            rootIdentity = files.rootIdentity();
        }
        // Every field is fixed except rootIdentity, so two indexes for the same root serialize to
        // the same bytes; initialize relies on this for its byte-for-byte comparison.
        ObjectNode index = UpdateFileSupport.JSON.createObjectNode()
                .put("format", "calnolix-installed-receipt-v1")
                .put("schemaVersion", 1)
                .put("layout", "windows-standard-zip")
                .put("rootIdentity", rootIdentity);
        return new Prepared(root, manifest, manifestBytes, signatureBytes,
                UpdateFileSupport.JSON.writeValueAsBytes(index));
    }

    static void initialize(Path root, byte[] document, byte[] envelope,
            UpdateManifestVerifier verifier)
            throws IOException, InterruptedException,
            UpdateManifestVerifier.UpdateManifestVerificationException {
        Prepared receipt = prepare(root, document, envelope, verifier);
        try (FrameworkInstallationFiles files =
                FrameworkInstallationFiles.system(receipt.root())) {
            for (UpdateManifestEntry entry : receipt.manifest().entries()) {
                files.verify(entry);
            }
            // An index already exists. The stored index, manifest (read up to 1048576 bytes) and
            // signature (up to 16384 bytes) must each equal the prepared bytes exactly. If all
            // match, only the documents are rewritten and the index is left as it is.
            if (FrameworkUpdateCache.attributes(receipt.indexPath()) != null) {
                if (!MessageDigest.isEqual(files.document(receipt.indexPath(), MAX_INDEX_BYTES),
                        receipt.index())
                        || !MessageDigest.isEqual(files.document(
                                receipt.currentDocuments().resolve("manifest.json"),
                                1048576), receipt.document())
                        || !MessageDigest.isEqual(files.document(
                                receipt.currentDocuments().resolve("manifest.json.sig"),
                                16384), receipt.envelope())) {
                    throw new IOException("An existing different receipt must not be silently replaced");
                }
                receipt.publishDocuments();
                return;
            }
        }
        // No index yet. The documents go first, then the index is created once. The guard fails if
        // an index appeared after the check above, so a concurrent initializer is not overwritten.
        receipt.publishDocuments();
        DurableFile.createOnce(receipt.indexPath())
                .withOptions(PRIVATE_WRITE)
                .guardedBy(new PublishGuard() {
                    @Override
                    public void beforePublish(Path staged, Path target) throws IOException {
                        if (FrameworkUpdateCache.attributes(target) != null) {
                            throw new IOException("Receipt appeared during initialization");
                        }
                    }

                    @Override
                    public void afterPublish(Path staged, Path target) throws IOException {
                        applyPrivateAcl(target);
                    }
                })
                .replace(receipt.index());
    }

    /**
     * Same verification as initialize, but with no comparison against an existing receipt:
     * documents and index are rewritten unconditionally.
     */
    static void replace(Path root, byte[] document, byte[] envelope, UpdateManifestVerifier verifier)
            throws IOException, InterruptedException,
            UpdateManifestVerifier.UpdateManifestVerificationException {
        Prepared receipt = prepare(root, document, envelope, verifier);
        try (FrameworkInstallationFiles files =
                FrameworkInstallationFiles.system(receipt.root())) {
            for (UpdateManifestEntry entry : receipt.manifest().entries()) {
                files.verify(entry);
            }
        }
        receipt.publishDocuments();
        DurableFile.at(receipt.indexPath())
                .withOptions(PRIVATE_WRITE)
                .guardedBy(PRIVATE_ACL)
                .replace(receipt.index());
    }

    /**
     * Only non-POSIX stores get the ACL restriction here; POSIX stores rely on PRIVATE_WRITE.
     */
    private static void applyPrivateAcl(Path path) throws IOException {
        if (!Files.getFileStore(path).supportsFileAttributeView("posix")) {
            FrameworkUpdateCache.restrictAcl(path);
        }
    }

    /**
     * Walks each segment from root down to target. Example: with target root/STATE/CURRENT, it
     * checks root/STATE and then root/STATE/CURRENT. Missing segments are created private. Every
     * segment, new or existing, must be a real directory, not a link or special file, owned by the
     * root's owner and private. The root itself is only used for its owner.
     */
    private static void privateDirectories(Path root, Path target) throws IOException {
        UserPrincipal owner = Files.getOwner(root, LinkOption.NOFOLLOW_LINKS);
        Path current = root;
        for (Path segment : root.relativize(target)) {
            current = current.resolve(segment);
            if (FrameworkUpdateCache.attributes(current) == null) {
                // The segment does not exist yet, so the file store is taken from its parent.
                if (Files.getFileStore(current.getParent()).supportsFileAttributeView("posix")) {
                    Files.createDirectory(current,
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
                } else {
                    Files.createDirectory(current);
                    FrameworkUpdateCache.restrictAcl(current);
                }
            }
            BasicFileAttributes attributes = FrameworkUpdateCache.attributes(current);
            if (attributes == null || !attributes.isDirectory()
                    || attributes.isSymbolicLink() || attributes.isOther()
                    || !owner.equals(Files.getOwner(current, LinkOption.NOFOLLOW_LINKS))) {
                throw new IOException("Unsafe receipt directory");
            }
            requirePrivate(current, true);
        }
    }

    /**
     * After the write the target is checked again: it must be a regular file with a single link
     * whose size equals the signed bytes and whose permissions are private. Its content is then
     * read back and compared.
     */
    private static void publishDocument(Path target, byte[] bytes) throws IOException {
        DurableFile.at(target)
                .withOptions(PRIVATE_WRITE)
                .guardedBy(PRIVATE_ACL)
                .replace(bytes);
        BasicFileAttributes attributes = FrameworkUpdateCache.attributes(target);
        if (attributes == null || !attributes.isRegularFile() || attributes.isSymbolicLink()
                || attributes.isOther() || attributes.size() != bytes.length
                || !FrameworkUpdateCache.singleLink(target)) {
            throw new IOException("Receipt document conflicts with the signed bytes");
        }
        requirePrivate(target, false);
        try (InputStream input = Files.newInputStream(target, LinkOption.NOFOLLOW_LINKS)) {
            // Reading one byte more than expected makes a longer file fail the comparison.
            // Example: for 10 signed bytes up to 11 are read, and 11 bytes returned never equal
            // 10.
            if (!MessageDigest.isEqual(input.readNBytes(bytes.length + 1), bytes)) {
                throw new IOException("Receipt document bytes differ from authenticated bytes");
            }
        }
    }

    /**
     * On POSIX stores the permission set must match exactly: rw------- for files, rwx------ for
     * directories, so both extra and missing bits fail. Otherwise an ACL view is required.
     */
    private static void requirePrivate(Path path, boolean directory) throws IOException {
        if (Files.getFileStore(path).supportsFileAttributeView("posix")) {
            Set<PosixFilePermission> expected = PosixFilePermissions.fromString(directory
                    ? "rwx------"
                    : "rw-------");
            if (!Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS).equals(expected)) {
                throw new IOException("Receipt state is not private");
            }
            return;
        }
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        if (view == null) {
            throw new IOException("Receipt private ACL unavailable");
        }
        UserPrincipal owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS);
        // Every ALLOW entry must be the owner, or a principal whose upper-cased name ends in
        // \SYSTEM or \ADMINISTRATORS. DENY entries are not examined.
        for (AclEntry entry : view.getAcl()) {
            String name = entry.principal().getName().toUpperCase(Locale.ROOT);
            if (entry.type() == AclEntryType.ALLOW && !entry.principal().equals(owner)
                    && !name.endsWith("\\SYSTEM") && !name.endsWith("\\ADMINISTRATORS")) {
                throw new IOException("Receipt state is not private");
            }
        }
    }
}
