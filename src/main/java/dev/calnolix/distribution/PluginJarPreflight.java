/*
 * Inspects a plugin jar on disk in a fixed order: plain-file and size checks, a SHA-256 of the
 * whole file, then opening it as a jar to read, digest and parse the descriptor entry and check
 * its entries against the contract. Each failure becomes a Rejection carrying a reason code.
 * LocalPluginJarPreparer calls inspect while staging, and matches reruns it to compare a staged
 * file with recorded values.
 */
package dev.calnolix.distribution;

import dev.calnolix.core.descriptor.DescriptorParseException;
import dev.calnolix.core.descriptor.PluginDescriptorParser;
import dev.calnolix.core.io.Sha256;
import dev.calnolix.core.plugin.PluginJarContract;
import dev.calnolix.sdk.plugin.PluginDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The security preflight of a plugin jar: a plain file of at most {@value #MAX_JAR_BYTES} bytes,
 * a readable jar with a valid descriptor, and entries that meet {@link PluginJarContract}. It
 * also checks that a staged jar still is what was recorded for it.
 */
public final class PluginJarPreflight {
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes; LocalPluginJarPreparer also reads it before copying.
     */
    static final long MAX_JAR_BYTES = 16L * 1024 * 1024;

    private PluginJarPreflight() {
    }

    /** What the preflight learned about a jar. */
    record Inspection(PluginDescriptor descriptor, String descriptorSha256, String jarSha256, long jarSize) {
    }

    /** A jar the preflight refuses; {@link #code()} says why. */
    static final class Rejection extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * A reason code such as PLUGIN_JAR_TOO_LARGE, kept apart from the message so callers can
         * pass it on unchanged.
         */
        private final String code;

        Rejection(String code, String message) {
            super(message);
            this.code = code;
        }

        String code() {
            return code;
        }
    }

    /**
     * Whether {@code staged} still holds exactly the recorded jar: same size and digest, and a
     * descriptor with the recorded digest, id and version. Any failure reads as a mismatch.
     */
    public static boolean matches(Path staged, String pluginId, String version,
            String descriptorSha256, String jarSha256, long jarSize) {
        try {
            Inspection inspection = inspect(staged);
            // Digests are compared without regard to case, so recorded uppercase hex still matches
            // the lowercase hex produced here; id and version compare exactly.
            return inspection.jarSize() == jarSize
                    && inspection.jarSha256().equalsIgnoreCase(jarSha256)
                    && inspection.descriptorSha256().equalsIgnoreCase(descriptorSha256)
                    && inspection.descriptor().id().equals(pluginId)
                    && inspection.descriptor().version().equals(version);
        } catch (Rejection | RuntimeException mismatch) {
            // A rejection or runtime failure during inspection, such as a file that is gone, reads
            // as false instead of propagating.
            return false;
        }
    }

    static Inspection inspect(Path jar) throws Rejection {
        long size;
        String jarSha256;
        try {
            // NOFOLLOW_LINKS makes a symbolic link fail this check even when it points at a
            // regular file.
            if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) {
                throw new Rejection("PLUGIN_JAR_UNREADABLE", "not a plain file: " + jar.getFileName());
            }
            size = Files.size(jar);
            // An empty file is refused along with one over the limit, and both get the too-large
            // code.
            if (size <= 0 || size > MAX_JAR_BYTES) {
                throw new Rejection("PLUGIN_JAR_TOO_LARGE", "plugin jar size out of bounds: " + size);
            }
            jarSha256 = digest(jar);
        } catch (IOException unreadable) {
            throw new Rejection("PLUGIN_JAR_UNREADABLE", "cannot read " + jar.getFileName() + ": " + unreadable.getMessage());
        }
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry entry = file.getJarEntry(PluginJarContract.DESCRIPTOR_ENTRY);
            if (entry == null || entry.isDirectory()) {
                throw new Rejection("PLUGIN_DESCRIPTOR_MISSING", "jar has no " + PluginJarContract.DESCRIPTOR_ENTRY);
            }
            byte[] descriptorBytes;
            try (InputStream input = file.getInputStream(entry)) {
                // Reading one byte past the parser's limit means the bytes passed on exceed the
                // limit exactly when the entry does, without reading a large entry in full.
                descriptorBytes = input.readNBytes(PluginDescriptorParser.MAX_DESCRIPTOR_BYTES + 1);
            }
            // The digest is taken before parsing, so only bytes with a known digest are read.
            String descriptorSha256 = Sha256.hex(descriptorBytes);
            PluginDescriptor descriptor = new PluginDescriptorParser()
                    .parse(new java.io.ByteArrayInputStream(descriptorBytes));
            // calnolix.core is refused as a plugin id whatever else the jar contains.
            if ("calnolix.core".equals(descriptor.id())) {
                throw new Rejection("PLUGIN_ID_RESERVED", "plugin id is reserved: " + descriptor.id());
            }
            // The contract sees only non-directory entry names, plus the jar's file name.
            PluginJarContract.validate(descriptor, entryNames(file), jar.getFileName().toString());
            return new Inspection(descriptor, descriptorSha256, jarSha256, size);
        } catch (DescriptorParseException invalid) {
            throw new Rejection("PLUGIN_DESCRIPTOR_INVALID", invalid.getMessage());
        } catch (PluginJarContract.PluginJarContractException violation) {
            throw new Rejection("PLUGIN_JAR_CONTRACT_VIOLATION", violation.getMessage());
        } catch (IOException | SecurityException unreadable) {
            throw new Rejection("PLUGIN_JAR_UNREADABLE", "not a readable jar: " + unreadable.getMessage());
        }
    }

    private static List<String> entryNames(JarFile file) {
        List<String> names = new ArrayList<>();
        Enumeration<JarEntry> entries = file.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    private static String digest(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
        // The stream is drained into a null sink only to feed every byte through the digest; links
        // are not followed here either.
        try (InputStream input = new DigestInputStream(Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS), digest)) {
            input.transferTo(java.io.OutputStream.nullOutputStream());
        }
        // HexFormat.of() formats lowercase, matching the lowercase hex PreparedPluginJar
        // documents.
        return HexFormat.of().formatHex(digest.digest());
    }
}
