/*
 * Works out which reviewed editor versions a list of CubismEditor declarations allows, and checks
 * one observed version against them. resolve keeps only the declarations that restrict anything.
 * It validates each one and expands it to a set of reviewed versions: either its exact list or
 * every version in its from/to range, minus its exclusions. It then intersects those sets and
 * returns a Resolution in table order. Versions must be three dot-separated digit groups, compared
 * numerically group by group.
 */
package dev.calnolix.compatibility.policy;

import dev.calnolix.sdk.CubismEditor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class CubismEditorAvailabilityPolicy {
    /**
     * Immutable list in table order, which also sets the order of every supportedVersions result.
     */
    private static final List<String> REVIEWED_VERSIONS = ReviewedReleaseTable.versions();

    /**
     * Set view of the same versions, used by expand to check that exact values are reviewed.
     */
    private static final Set<String> REVIEWED_VERSION_SET = Set.copyOf(REVIEWED_VERSIONS);

    private CubismEditorAvailabilityPolicy() {
    }

    public static List<String> reviewedVersions() {
        return REVIEWED_VERSIONS;
    }

    /**
     * A null declaration, or one whose four fields are all empty, restricts nothing and returns
     * false.
     */
    public static boolean isRestrictive(final CubismEditor declaration) {
        return declaration != null && (declaration.value().length > 0
                || !declaration.from().isEmpty()
                || !declaration.to().isEmpty()
                || declaration.exclude().length > 0);
    }

    /**
     * Declarations that restrict nothing are dropped without validation. Any invalid restrictive
     * one throws IllegalStateException, and apiId appears only in that message.
     */
    public static Resolution resolve(final List<CubismEditor> declarations, final String apiId) {
        Objects.requireNonNull(declarations, "declarations");
        Objects.requireNonNull(apiId, "apiId");

        final ArrayList<CubismEditor> restrictive = new ArrayList<>();
        for (final CubismEditor declaration : declarations) {
            Objects.requireNonNull(declaration, "declaration");
            if (isRestrictive(declaration)) {
                restrictive.add(declaration);
            }
        }
        // With no restrictions the result has restricted false, so permits later accepts any
        // version.
        if (restrictive.isEmpty()) return new Resolution(false, List.of(), List.of());

        final LinkedHashSet<String> supported = new LinkedHashSet<>(REVIEWED_VERSIONS);
        for (final CubismEditor declaration : restrictive) {
            // Declarations combine by intersection; for example, one with from 5.1.00 and another
            // with to 5.2.01 leave 5.1.00 through 5.2.01.
            supported.retainAll(expand(declaration, apiId));
        }
        return new Resolution(true, REVIEWED_VERSIONS.stream().filter(supported::contains).toList(), restrictive);
    }

    private static Set<String> expand(final CubismEditor declaration, final String apiId) {
        final List<String> exact = List.of(declaration.value());
        final List<String> excluded = List.of(declaration.exclude());
        final String from = declaration.from();
        final String to = declaration.to();
        final boolean hasRange = !from.isEmpty() || !to.isEmpty();

        // An exact list cannot be combined with a range, and neither list may hold duplicates.
        // Exact values must be reviewed versions. Exclusions and bounds need only be well formed,
        // and from must not be later than to.
        if ((!exact.isEmpty() && hasRange)
                || hasDuplicates(exact)
                || hasDuplicates(excluded)
                || exact.stream().anyMatch(version -> !REVIEWED_VERSION_SET.contains(version))
                || exact.stream().anyMatch(version -> !isExactVersion(version))
                || excluded.stream().anyMatch(version -> !isExactVersion(version))
                || (!from.isEmpty() && !isExactVersion(from))
                || (!to.isEmpty() && !isExactVersion(to))
                || (!from.isEmpty() && !to.isEmpty() && compareVersions(from, to) > 0)) {
            throw new IllegalStateException("Invalid @CubismEditor declaration on " + apiId);
        }

        // An exact list starts from just those versions; otherwise the start is every reviewed
        // version.
        LinkedHashSet<String> expanded = exact.isEmpty()
                ? new LinkedHashSet<>(REVIEWED_VERSIONS)
                : new LinkedHashSet<>(exact);
        if (hasRange) {
            // Both bounds are inclusive: with from 5.1.00, version 5.0.06 compares lower in the
            // middle group (0 < 1) and is removed.
            expanded.removeIf(version -> (!from.isEmpty() && compareVersions(version, from) < 0)
                    || (!to.isEmpty() && compareVersions(version, to) > 0));
        }
        expanded.removeAll(excluded);
        return Set.copyOf(expanded);
    }

    private static boolean hasDuplicates(final List<String> versions) {
        // Duplicates are judged by string equality, so 5.0.1 and 5.0.01 count as different.
        return new LinkedHashSet<>(versions).size() != versions.size();
    }

    private static boolean isExactVersion(final String version) {
        if (version == null || version.isEmpty()) return false;

        // The limit of -1 keeps trailing empty groups, so "5.0." gives three groups, one of them
        // empty, and is rejected.
        final String[] components = version.split("\\.", -1);
        if (components.length != 3) return false;
        for (final String component : components) {
            if (component.isEmpty()) return false;
            for (int index = 0; index < component.length(); ++index) {
                if (!Character.isDigit(component.charAt(index))) return false;
            }
        }
        return true;
    }

    /**
     * Both arguments must already pass isExactVersion. BigInteger compares each group as a number
     * with no overflow, so 5.10.00 is later than 5.2.00 and 5.0.01 equals 5.0.1.
     */
    private static int compareVersions(final String left, final String right) {
        final String[] leftComponents = left.split("\\.", -1);
        final String[] rightComponents = right.split("\\.", -1);
        for (int index = 0; index < 3; ++index) {
            final int compared = new BigInteger(leftComponents[index])
                    .compareTo(new BigInteger(rightComponents[index]));
            if (compared != 0) return compared;
        }
        return 0;
    }

    public record Resolution(
            boolean restricted,
            List<String> supportedVersions,
            List<CubismEditor> declarations
    ) {

        /**
         * Null lists, or lists with null elements, are rejected, and both are stored as immutable
         * copies.
         */
        public Resolution {
            supportedVersions = List.copyOf(Objects.requireNonNull(supportedVersions, "supportedVersions"));
            declarations = List.copyOf(Objects.requireNonNull(declarations, "declarations"));
        }

        /**
         * When unrestricted it returns true for any input, including null. When restricted, a null
         * or malformed version is refused. Every declaration must then accept the version. It is
         * checked against the declarations, not supportedVersions, so a well-formed version
         * outside the table can still pass a range.
         */
        public boolean permits(final String realVersion) {
            if (!restricted || realVersion == null || !CubismEditorAvailabilityPolicy.isExactVersion(realVersion)) {
                return !restricted;
            }
            for (final CubismEditor declaration : declarations) {
                if (!permits(declaration, realVersion)) return false;
            }
            return true;
        }

        private static boolean permits(final CubismEditor declaration, final String realVersion) {
            // An exclusion wins over both an exact list and a range.
            if (List.of(declaration.exclude()).contains(realVersion)) return false;
            final List<String> exact = List.of(declaration.value());
            if (!exact.isEmpty()) return exact.contains(realVersion);

            final String from = declaration.from();
            final String to = declaration.to();
            if (!from.isEmpty() && CubismEditorAvailabilityPolicy.compareVersions(realVersion, from) < 0) {
                return false;
            }
            // The upper bound is inclusive; an empty to leaves the range open above.
            return to.isEmpty() || CubismEditorAvailabilityPolicy.compareVersions(realVersion, to) <= 0;
        }
    }
}
