package dev.calnolix.core.descriptor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The descriptor's capability aliases: maps retired capability ids to their canonical spellings.
 */
final class CapabilityAliases {

    // Canonical capability ids that retired names map to.
    static final String PARAMETER_READ = "cubism.parameter.read";
    static final String PARAMETER_WRITE = "cubism.parameter.write";
    static final String HISTORY_READ = "cubism.editor-history.read";
    static final String HISTORY_MOVE = "cubism.editor-history.move";

    // One row per retired name, mapped to its canonical id.
    private static final Map<String, String> RETIRED = Map.ofEntries(
            Map.entry("cubism.parameters.read", PARAMETER_READ),
            Map.entry("cubism.parameters.write", PARAMETER_WRITE),
            Map.entry("cubism.history.read", HISTORY_READ),
            Map.entry("cubism.history.write", HISTORY_MOVE),
            Map.entry("cubism.editor-history.semantic-read", HISTORY_READ));

    private CapabilityAliases() {}

    /** The canonical spelling of a declared id; a non-alias is returned unchanged. */
    static String canonical(String declared) { return RETIRED.getOrDefault(Objects.requireNonNull(declared, "declared"), declared); }

    /** Ordered, de-duplicated canonical spellings — two retired names may grant one capability. */
    static List<String> canonicalize(List<String> declared) {
        Objects.requireNonNull(declared, "declared");
        // Keeps the first occurrence. For example, ["cubism.history.read",
        // "cubism.editor-history.semantic-read"] becomes ["cubism.editor-history.read"]. A null
        // element throws.
        return declared.stream().map(CapabilityAliases::canonical).distinct().toList();
    }

    /** The retired spellings one canonical id answers to; empty when there are none. */
    static Set<String> retiredIdsFor(String canonicalId) {
        // A null or unknown canonicalId yields an empty set. Set.copyOf discards the insertion
        // order.
        Set<String> retired = new LinkedHashSet<>();
        RETIRED.forEach((from, to) -> { if (to.equals(canonicalId)) retired.add(from); });
        return Set.copyOf(retired);
    }

    /** The canonical id a retired spelling migrates to, if it is one. */
    static Optional<String> replacementFor(String retiredId) {
        return Optional.ofNullable(RETIRED.get(Objects.requireNonNull(retiredId, "retiredId")));
    }

    /** Every retired spelling. */
    static Set<String> retiredIds() { return RETIRED.keySet(); }
}
