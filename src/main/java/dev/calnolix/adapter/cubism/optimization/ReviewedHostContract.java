/*
 * Decides whether one host jar may be patched and, if so, which per-version contract applies.
 * candidates() pairs each version row of a target-class table with a contract built for that
 * version. resolve() digests the jar, maps the digest to a reviewed version, picks that version's
 * row and checks that every class it lists is present in the jar. The outcome is a sealed
 * Resolution, either Bound or Refused with a reason; requireBound turns a refusal into an
 * exception, and Bound.requireUnchanged rechecks the digest later.
 */
package dev.calnolix.adapter.cubism.optimization;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.jar.JarFile;

/**
 * Binds a hook's per-version contract to one host artifact. The artifact must be a reviewed build
 * (exact length and SHA-256), its reviewed version must have a row in the hook's target-class
 * table, and every class the row names must be in the artifact. Anything else is refused, so an
 * unknown build, or a version the table does not hold, leaves the host unpatched.
 */
public final class ReviewedHostContract {
    private ReviewedHostContract() {
    }

    /** One contract per version row of a target-class table, in the table's order. */
    public static <C> List<Candidate<C>> candidates(Map<String, List<String>> table,
            Function<String, ? extends C> contract) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(contract, "contract");
        List<Candidate<C>> candidates = new ArrayList<>();
        // The contract function runs once per row, right here, so a contract that throws or
        // returns null fails at this point, because Candidate rejects null; rows keep the map's
        // iteration order.
        table.forEach((version, classes) -> candidates.add(
                new Candidate<>(version, classes, contract.apply(version))));
        return List.copyOf(candidates);
    }

    /** Whether {@link #resolve} binds the artifact; never throws. */
    public static <C> boolean resolved(Path artifact, List<Candidate<C>> candidates) {
        // Every Refused outcome, including an unreadable or unknown artifact, reads as false.
        return resolve(artifact, candidates) instanceof Bound<C>;
    }

    /** Binds the artifact to the candidate of its reviewed version, or says why it cannot. */
    public static <C> Resolution<C> resolve(Path artifact, List<Candidate<C>> candidates) {
        Objects.requireNonNull(candidates, "candidates");
        // A missing artifact is a refusal rather than an error, so a caller without a host path
        // gets a reason instead of an exception.
        if (artifact == null) {
            return new Refused<>("no host artifact");
        }
        final HostArtifactDigest digest;
        try {
            // The same digest that selects the version is later stored in Bound for
            // requireUnchanged to compare against.
            digest = HostArtifactDigest.cached(artifact);
        } catch (IOException | RuntimeException unreadable) {
            return new Refused<>("host artifact unreadable: " + unreadable.getMessage());
        }
        Optional<String> version = ReviewedHostArtifacts.cubismVersionOf(digest);
        if (version.isEmpty()) {
            return new Refused<>("host artifact is not a reviewed build");
        }
        // Only the first row with a matching version is used; any later row for the same version
        // is never consulted.
        Candidate<C> candidate = candidates.stream()
                .filter(row -> row.version().equals(version.get()))
                .findFirst()
                .orElse(null);
        if (candidate == null) {
            return new Refused<>("no reviewed contract for Cubism " + version.get());
        }
        // The jar is opened only once a reviewed version and its row are known, and
        // try-with-resources closes it on every return.
        try (JarFile jar = new JarFile(artifact.toFile())) {
            for (String owner : candidate.classes()) {
                // Class names are internal names, so "a/b/C" is sought as the entry "a/b/C.class";
                // the first absent class refuses the whole artifact.
                if (jar.getJarEntry(owner + ".class") == null) {
                    return new Refused<>("reviewed class absent from artifact: " + owner);
                }
            }
        } catch (IOException unreadable) {
            return new Refused<>("host artifact unreadable: " + unreadable.getMessage());
        }
        return new Bound<>(candidate.version(), digest, candidate.classes(), candidate.contract());
    }

    /** The bound contract, or an IllegalStateException naming the feature and the refusal. */
    public static <C> Bound<C> requireBound(Resolution<C> resolution, String feature) {
        Objects.requireNonNull(resolution, "resolution");
        if (resolution instanceof Bound<C> bound) {
            return bound;
        }
        // The cast holds because Resolution is sealed to Bound and Refused, and Bound was ruled
        // out just above.
        throw new IllegalStateException(feature + " refused: " + ((Refused<C>) resolution).reason());
    }

    /** One version row of a hook's table with the contract made for it. */
    public record Candidate<C>(String version, List<String> classes, C contract) {
        public Candidate {
            Objects.requireNonNull(version, "version");
            // Copied so that later changes to the caller's list cannot alter the row; List.copyOf
            // also rejects a null list or null elements.
            classes = List.copyOf(classes);
            Objects.requireNonNull(contract, "contract");
        }
    }

    public sealed interface Resolution<C> permits Bound, Refused {
    }

    /** The artifact, by digest, bound to the contract of its reviewed version. */
    public record Bound<C>(String version, HostArtifactDigest digest, List<String> classes, C contract)
            implements Resolution<C> {
        public Bound {
            Objects.requireNonNull(version, "version");
            Objects.requireNonNull(digest, "digest");
            classes = List.copyOf(classes);
            Objects.requireNonNull(contract, "contract");
        }

        /** Throws unless the artifact still has the digest it was bound with. */
        public void requireUnchanged(Path artifact) throws IOException {
            // Compares the bound digest with the artifact's current one; an IOException from
            // reading the artifact goes to the caller rather than becoming a refusal.
            if (!digest.equals(HostArtifactDigest.cached(artifact))) {
                throw new IllegalStateException("host artifact changed after the contract for Cubism "
                        + version + " was bound");
            }
        }
    }

    public record Refused<C>(String reason) implements Resolution<C> {
        public Refused {
            Objects.requireNonNull(reason, "reason");
        }
    }
}
