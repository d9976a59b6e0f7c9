package dev.calnolix.config.optimization;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Optimization catalog entry shared by presets, compatibility hooks and the performance UI.
 */
public record Optimization(String key,
                           String contributionId,
                           Access access,
                           List<String> overrideProperties,
                           List<String> protocols,
                           Set<String> hookIds,
                           Optional<Placement> placement,
                           String labelKey,
                           String tooltipKey,
                           List<Relation> relations,
                           Optional<ReferenceLink> referenceLink) {

    /**
     * Defaulting constructor for catalogue entries that do not carry a detail reference link.
     */
    public Optimization(String key,
                        String contributionId,
                        Access access,
                        List<String> overrideProperties,
                        List<String> protocols,
                        Set<String> hookIds,
                        Optional<Placement> placement,
                        String labelKey,
                        String tooltipKey,
                        List<Relation> relations) {
        // Supplies Optional.empty() so referenceLink is never null, even for entries built without
        // a link.
        this(key, contributionId, access, overrideProperties, protocols, hookIds, placement, labelKey, tooltipKey, relations, Optional.empty());
    }

    /**
     * Collections are copied into immutable ones, and List.copyOf and Set.copyOf also throw on
     * null elements. Validation runs on the copies, so later changes to the caller's lists cannot
     * bypass it.
     */
    public Optimization {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(contributionId, "contributionId");
        Objects.requireNonNull(access, "access");
        overrideProperties = List.copyOf(Objects.requireNonNull(overrideProperties, "overrideProperties"));
        protocols = List.copyOf(Objects.requireNonNull(protocols, "protocols"));
        hookIds = Set.copyOf(Objects.requireNonNull(hookIds, "hookIds"));
        placement = Objects.requireNonNull(placement, "placement");
        Objects.requireNonNull(labelKey, "labelKey");
        Objects.requireNonNull(tooltipKey, "tooltipKey");
        relations = List.copyOf(Objects.requireNonNull(relations, "relations"));
        referenceLink = Objects.requireNonNull(referenceLink, "referenceLink");
        // A diagnostic-only probe may only carry DERIVED_FROM relations.
        for (Relation relation : relations) {
            // An entry with a key may not relate to itself.
            if (!key.isEmpty() && relation.target().key().equals(key)) {
                throw new IllegalArgumentException("Native optimization " + key + " relates to itself");
            }
            // Persisted entries may carry any relation kind. Only the probe is limited to
            // DERIVED_FROM.
            if (access == Access.DIAGNOSTIC_ONLY && relation.kind() != Relation.Kind.DERIVED_FROM) {
                throw new IllegalArgumentException("Diagnostic-only probe " + protocols
                        + " cannot " + relation.kind() + " another entry");
            }
        }
    }

    /** Where the optimization's flag is stored, or that it is a diagnostic-only probe without one. */
    public enum Access { PERSISTED_LAUNCHER, PERSISTED_ROOT, DIAGNOSTIC_ONLY }

    /**
     * Where an entry sits in the optimization UI.
     *
     * @param section section heading
     * @param index   within-section order
     */
    public record Placement(String section, int index) {
        /**
         * Only section is checked. The index may be negative or repeated, and ordering is left to
         * the caller.
         */
        public Placement {
            Objects.requireNonNull(section, "section");
        }
    }

    /**
     * A typed relation marker between optimization descriptors.
     */
    public record Relation(Kind kind, Optimization target, String reasonCode) {

        /**
         * {@code REQUIRES} means this entry is ineffective while the target is disabled.
         * {@code CONFLICTS} means the target invalidates this entry while it is enabled.
         * {@code DERIVED_FROM} records shared behaviour without a UI dependency.
         */
        public enum Kind { REQUIRES, CONFLICTS, DERIVED_FROM }

        /**
         * A target must be fully constructed before a relation can name it, so relations only
         * point at entries built earlier.
         */
        public Relation {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(reasonCode, "reasonCode");
            // Every relation must target an entry with a key; a diagnostic-only probe has none.
            if (target.key().isEmpty()) {
                throw new IllegalArgumentException(
                        "A relation cannot target the diagnostic-only probe " + target.protocols());
            }
            // The reason code must match the one derived from the kind and target.
            String expected = expectedReasonCode(kind, target);
            // A mismatched code fails construction, so a hand-written code cannot drift from the
            // derived one.
            if (!expected.equals(reasonCode)) {
                throw new IllegalArgumentException(
                        kind + " " + target.key() + " must be reported as '" + expected
                                + "', not '" + reasonCode + "'");
            }
        }

        /** The refusal reason code a relation of {@code kind} against {@code target} carries. */
        public static String expectedReasonCode(Kind kind, Optimization target) {
            // For a target keyed "foo": REQUIRES gives "foo-disabled", CONFLICTS gives
            // "foo-enabled", DERIVED_FROM gives "".
            return switch (kind) {
                case REQUIRES -> target.key() + "-disabled";
                case CONFLICTS -> target.key() + "-enabled";
                case DERIVED_FROM -> "";
            };
        }
    }

    /**
     * Reference-only detail link carried by a catalogue entry. {@code labelKey} is a key rendered as
     * visible label text; {@code uri} is an absolute HTTPS URI.
     */
    public record ReferenceLink(String labelKey, URI uri) {
        private static final String HTTPS_SCHEME = "https";

        public ReferenceLink {
            Objects.requireNonNull(labelKey, "labelKey");
            if (labelKey.isBlank()) throw new IllegalArgumentException("referenceLink labelKey must not be blank");
            Objects.requireNonNull(uri, "uri");
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
            // getHost is null for opaque URIs such as "https:foo" and for authorities URI cannot
            // parse as a server, so both are refused.
            if (!HTTPS_SCHEME.equals(scheme) || uri.getHost() == null || uri.getHost().isBlank()) {
                throw new IllegalArgumentException("referenceLink uri must use an absolute HTTPS URI");
            }
        }
    }

    /** First overridden property, or empty when there is none. */
    public String property() {
        // Only the first overridden property is reported. Callers needing all of them must read
        // overrideProperties.
        return overrideProperties.isEmpty() ? "" : overrideProperties.get(0);
    }

    /**
     * True for both persisted kinds. Only DIAGNOSTIC_ONLY lacks a stored flag.
     */
    public boolean persisted() { return access != Access.DIAGNOSTIC_ONLY; }
}
