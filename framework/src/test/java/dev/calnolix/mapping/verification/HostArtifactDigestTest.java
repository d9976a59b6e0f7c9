/*
 * Tests the host artifact digest, a byte length paired with a lowercase SHA-256 hex string, and
 * the lookups keyed by it. The first test compares a computed digest with a known value and checks
 * that the cache notices a rewritten file. The others check that the known-artifact table needs
 * both fields to match, and that each per-feature verification manifest answers only for the
 * artifacts it lists.
 */
package dev.calnolix.mapping.verification;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HostArtifactDigestTest {
    @Test
    void digestIsLengthAndSha256AndTheCacheSeesAReplacedFile(@TempDir Path dir) throws IOException {
        Path file = Files.writeString(dir.resolve("host.jar"), "abc", StandardCharsets.US_ASCII);
        HostArtifactDigest abc = new HostArtifactDigest(3L,
                "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
        // from hashes the three-byte file, and cached must agree with it on first use.
        assertEquals(abc, HostArtifactDigest.from(file));
        assertEquals(abc, HostArtifactDigest.cached(file));
        Files.writeString(file, "abcd", StandardCharsets.US_ASCII);
        // After the file is rewritten with four bytes, the cached lookup must give a new digest
        // instead of the stored one.
        assertNotEquals(abc, HostArtifactDigest.cached(file));
        // The constructor refuses an uppercase hash, so the hex form is held to lowercase.
        assertThrows(IllegalArgumentException.class, () -> new HostArtifactDigest(3L, abc.sha256().toUpperCase()));
    }

    @Test
    void reviewedLookupNeedsBothLengthAndHash() {
        HostArtifactDigest reviewed = ReviewedHostArtifacts.CUBISM_5_3_04;
        assertEquals(Optional.of("5.3.04"), ReviewedHostArtifacts.cubismVersionOf(
                new HostArtifactDigest(reviewed.size(), reviewed.sha256())));
        // The same hash with a size one larger is not accepted, so a match needs both size and
        // hash.
        assertFalse(ReviewedHostArtifacts.isReviewed(new HostArtifactDigest(reviewed.size() + 1, reviewed.sha256())));
        // A digest kept as a named constant is still not necessarily accepted by isReviewed.
        assertFalse(ReviewedHostArtifacts.isReviewed(ReviewedHostArtifacts.CUBISM_5_3_03_JOGL));
    }

    @Test
    void sliceManifestsAnswerOnlyForTheBuildsTheyReviewed() {
        assertEquals("5.3.04", EditorModelVerificationManifest.resourceProfileForArtifact(
                ReviewedHostArtifacts.CUBISM_5_3_04));
        assertEquals("m15.cubism-5.3.02.clipmask.static",
                ClipMaskVerificationManifest.forArtifact(ReviewedHostArtifacts.CUBISM_5_3_02).verificationId());
        // Auto backup is reviewed from 5.1.00 on only.
        assertThrows(IllegalStateException.class,
                () -> AutoBackupVerificationManifest.forArtifact(ReviewedHostArtifacts.CUBISM_5_0_06));
        // A well-formed digest that is not among the listed artifacts makes each manifest lookup
        // throw IllegalStateException instead of returning a default.
        HostArtifactDigest unknown = new HostArtifactDigest(1L, "00".repeat(32));
        assertThrows(IllegalStateException.class,
                () -> EditorModelVerificationManifest.resourceProfileForArtifact(unknown));
        assertThrows(IllegalStateException.class, () -> CorePublicApiVerificationManifest.profileFor(unknown));
        assertEquals(ReviewedHostArtifacts.CUBISM_5_3_04,
                EditorModelVerificationManifest.forArtifact(ReviewedHostArtifacts.CUBISM_5_3_04).artifact());
    }
}
