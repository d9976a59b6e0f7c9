/*
 * Describes, for each reviewed editor version, the view class and input method the alt-mirror
 * transformer rewrites. The lookup table is empty, so forReviewedVersion returns empty for every
 * version.
 */
package dev.calnolix.adapter.cubism.warpalt;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Where the warp alt-mirror input ingress is woven on one reviewed editor version: the view class
 * and its input method, by internal name and descriptor.
 *
 * @param cubismVersion   the reviewed Cubism version
 * @param viewOwner       internal name of the view class
 * @param inputMethod     name of its input method
 * @param inputDescriptor descriptor of the input method; its first parameter is the event
 */
public record WarpAltMirrorHostProfile(String cubismVersion, String viewOwner, String inputMethod,
        String inputDescriptor) {
    /** Profiles by reviewed version. No version's input ingress has been reviewed yet. */
    private static final Map<String, WarpAltMirrorHostProfile> REVIEWED = Map.of();

    /**
     * All four components must be non-null. The transformer parses inputDescriptor later and
     * declines a profile whose first parameter is not an object or whose return is neither void
     * nor boolean.
     */
    public WarpAltMirrorHostProfile {
        Objects.requireNonNull(cubismVersion, "cubismVersion");
        Objects.requireNonNull(viewOwner, "viewOwner");
        Objects.requireNonNull(inputMethod, "inputMethod");
        Objects.requireNonNull(inputDescriptor, "inputDescriptor");
    }

    /** The profile of exactly this reviewed version; empty for any other. */
    public static Optional<WarpAltMirrorHostProfile> forReviewedVersion(String cubismVersion) {
        return Optional.ofNullable(REVIEWED.get(cubismVersion));
    }
}
