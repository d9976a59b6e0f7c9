/*
 * Tests the framework update helper end to end on temporary folders: a signed stage is built with
 * a fresh Ed25519 key, applied to a two-file installation, then recovered or confirmed. helper
 * runs the command-line entry point with silenced output and returns its exit code, which each
 * test compares with the helper's named constants. stage writes the payload files, a manifest
 * listing each file's size and SHA-256, and a signature envelope over the exact manifest bytes;
 * installation writes the version the stage replaces. Further tests cover refused stages, a
 * create-once lease race, and detecting a process that loads the agent.
 */
package dev.calnolix.update;

import dev.calnolix.core.io.DurableFile;
import dev.calnolix.core.io.DurableWriteException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrameworkUpdateHelperTest {
    private static final String AGENT = "calnolix-agent.jar";
    private static final String README = "README.txt";

    /**
     * Runs the helper with output and error both sent to a discarded buffer, a process lookup that
     * returns empty for any pid, and the system clock.
     */
    private static int helper(Map<String, PublicKey> keys, String... args) {
        PrintStream quiet = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        return FrameworkUpdateHelper.run(args, quiet, quiet, keys, pid -> Optional.empty(), Instant::now);
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex of the digest, the form written into the manifest and the signature
        // envelope.
        return HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Stages version 0.2.0 of the agent and readme, signed by {@code key}. */
    private static Path stage(Path folder, PrivateKey key, String agent, String readme) throws Exception {
        // Payload files go in a files subfolder next to the manifest.
        Path files = Files.createDirectories(folder.resolve("files"));
        Files.writeString(files.resolve(AGENT), agent);
        Files.writeString(files.resolve(README), readme);
        // Entry sizes use the string length, which equals the UTF-8 byte count because every test
        // payload is ASCII; for example "agent 0.2.0" is 11 bytes.
        String manifest = """
                {"schemaVersion": 1, "keyId": "test-key", "version": "0.2.0", "channel": "stable",
                 "buildNumber": 42, "sourceRevision": "%s", "minimumUpdaterVersion": "0.1.0",
                 "targetPlatform": "windows-x64", "entries": [
                   {"relativePath": "%s", "bytes": %d, "sha256": "%s"},
                   {"relativePath": "%s", "bytes": %d, "sha256": "%s"}]}
                """.formatted("c".repeat(40), AGENT, agent.length(), sha256(agent.getBytes(StandardCharsets.UTF_8)),
                README, readme.length(), sha256(readme.getBytes(StandardCharsets.UTF_8)));
        // The same byte array is signed and written, so the signature matches the file byte for
        // byte.
        byte[] bytes = manifest.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(bytes);
        Files.write(folder.resolve("manifest.json"), bytes);
        // Envelope carrying the key id, the manifest's digest and the Base64 signature.
        Files.writeString(folder.resolve("manifest.json.sig"), """
                {"format": "calnolix-update-manifest-sig-v1", "schemaVersion": 1, "algorithm": "Ed25519",
                 "keyId": "test-key", "manifestSha256": "%s", "signature": "%s"}
                """.formatted(sha256(bytes), Base64.getEncoder().encodeToString(signer.sign())));
        return folder;
    }

    /**
     * Installed 0.1.0 files that each test expects to find again after a refused update or a
     * recovery.
     */
    private static Path installation(Path root) throws IOException {
        Files.writeString(root.resolve(AGENT), "agent 0.1.0");
        Files.writeString(root.resolve(README), "readme 0.1.0");
        return root;
    }

    @Test
    void appliesAStagedFolderAndRecoveryRollsAnUnconfirmedUpdateBack(@TempDir Path root, @TempDir Path staging)
            throws Exception {
        // A fresh key pair per test; the keyring maps the manifest's key id to its public half.
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Map<String, PublicKey> keys = Map.of("test-key", key.getPublic());
        installation(root);
        Path stage = stage(staging, key.getPrivate(), "agent 0.2.0", "readme 0.2.0");
        // Work folder derived from the root, where the update journal is inspected.
        Path work = FrameworkUpdateHealth.workDirectory(root);

        // --require-health leaves the update pending confirmation, as the AWAITING_HEALTH journal
        // state below shows.
        assertEquals(FrameworkUpdateHelper.EXIT_APPLIED, helper(keys, "--root", root.toString(),
                "--stage", stage.toString(), "--work", work.toString(), "--require-health"));
        assertEquals("agent 0.2.0", Files.readString(root.resolve(AGENT)));
        assertEquals("readme 0.2.0", Files.readString(root.resolve(README)));
        // The installed build record names the applied version.
        assertTrue(Files.readString(root.resolve("installed-build.json")).contains("\"version\":\"0.2.0\""));
        assertEquals("AWAITING_HEALTH", FrameworkUpdateApplier.inspectJournal(work).orElseThrow().state());

        // The new build never confirmed its health, so recovery restores the exact old files.
        assertEquals(FrameworkUpdateHelper.EXIT_RECOVERED,
                helper(keys, "--recover", "--root", root.toString(), "--work", work.toString()));
        assertEquals("agent 0.1.0", Files.readString(root.resolve(AGENT)));
        assertEquals("readme 0.1.0", Files.readString(root.resolve(README)));
        // The build record did not exist before the update, so recovery removes it rather than
        // restoring one.
        assertFalse(Files.exists(root.resolve("installed-build.json")));
        // Recovery also clears the journal, which is why a second recovery finds nothing to do.
        assertEquals(Optional.empty(), FrameworkUpdateApplier.inspectJournal(work));
        assertEquals(FrameworkUpdateHelper.EXIT_NOTHING,
                helper(keys, "--recover", "--root", root.toString(), "--work", work.toString()));
    }

    @Test
    void anUpdateThatKeepsTheAgentCanBeConfirmedHealthy(@TempDir Path root, @TempDir Path staging) throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        installation(root);
        // Stages agent bytes identical to the installed agent, then deletes the staged copy; the
        // manifest still lists the agent with that hash.
        Path stage = stage(staging, key.getPrivate(), "agent 0.1.0", "readme 0.2.0");
        Files.delete(stage.resolve("files").resolve(AGENT));
        Path work = FrameworkUpdateHealth.workDirectory(root);

        // Apply succeeds with the staged agent file absent.
        assertEquals(FrameworkUpdateHelper.EXIT_APPLIED, helper(Map.of("test-key", key.getPublic()), "--root",
                root.toString(), "--stage", stage.toString(), "--work", work.toString(), "--require-health"));
        // Confirmation for 0.2.0 names the agent still at the root.
        assertTrue(new FrameworkUpdateApplier(root, work).confirmHealthy("0.2.0", root.resolve(AGENT)));
    }

    @Test
    void unsignedMistrustedOrAlteredStagesLeaveTheInstallationAlone(@TempDir Path root, @TempDir Path staging)
            throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair stranger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        installation(root);
        String work = FrameworkUpdateHealth.workDirectory(root).toString();
        Path stage = stage(staging, key.getPrivate(), "agent 0.2.0", "readme 0.2.0");
        // The same apply arguments are reused for every refusal below.
        String[] apply = {"--root", root.toString(), "--stage", stage.toString(), "--work", work};

        // No signing key is provisioned, as in a build whose keyring ships empty.
        assertEquals(FrameworkUpdateHelper.EXIT_REJECTED, helper(Map.of(), apply));
        // The stranger's public key is filed under the manifest's key id, so the key id resolves
        // but the signature does not verify.
        assertEquals(FrameworkUpdateHelper.EXIT_REJECTED, helper(Map.of("test-key", stranger.getPublic()), apply));
        // Altering the readme after signing keeps its 12-byte length but changes its hash; the
        // manifest and its signature are untouched, and this ends as EXIT_FAILED rather than
        // EXIT_REJECTED.
        Files.writeString(stage.resolve("files").resolve(README), "readme 0.2.X");
        assertEquals(FrameworkUpdateHelper.EXIT_FAILED, helper(Map.of("test-key", key.getPublic()), apply));
        // A relative --root is refused as a usage error; this call passes no --stage.
        assertEquals(FrameworkUpdateHelper.EXIT_USAGE, helper(Map.of(), "--root", "relative", "--work", work));
        // None of the refused runs touched the installed files.
        assertEquals("agent 0.1.0", Files.readString(root.resolve(AGENT)));
        assertEquals("readme 0.1.0", Files.readString(root.resolve(README)));
    }

    @Test
    void aCreateOnceLeaseKeepsATargetThatAnotherWriterCreatedAfterTheAbsenceCheck(@TempDir Path work)
            throws IOException {
        Path lease = work.resolve("launch.lease");
        // The guard runs between staging and replacing and writes the target itself, as a second
        // launcher creating the lease after the absence check would.
        DurableWriteException refused = assertThrows(DurableWriteException.class, () -> DurableFile.createOnce(lease)
                .guardedBy((staged, target) -> Files.writeString(target, "other launcher"))
                .replace("this launcher".getBytes(StandardCharsets.UTF_8)));
        // The create-once write refuses with ALREADY_EXISTS instead of overwriting.
        assertEquals(DurableWriteException.Failure.ALREADY_EXISTS, refused.failure());
        // The other writer's content survives.
        assertEquals("other launcher", Files.readString(lease));
    }

    @Test
    void aProcessLoadingTheAgentByARelativePathFromTheRootKeepsItInUse(@TempDir Path root) throws Exception {
        // The shell waits on its input and carries the agent option as an argument, started in the root.
        Process running = new ProcessBuilder("sh", "-c", "read line", "-javaagent:" + AGENT)
                .directory(installation(root).toFile()).start();
        try {
            // Checked against the root's real path, with symbolic links resolved.
            assertTrue(FrameworkUpdateHelper.runtimeInUse(root.toRealPath()));
        } finally {
            // The shell blocks on read while its input stays open, so it is destroyed here whether
            // or not the assertion passed.
            running.destroy();
        }
    }
}
