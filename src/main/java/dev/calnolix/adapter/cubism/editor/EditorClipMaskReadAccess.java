/*
 * Reads the clip masks of art mesh sources through the clip-mask slice's resolver. Each read
 * method first checks authorization again, then chains verified member calls and converts their
 * results with the EditorObjectReadCore helpers.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.ClipMaskVerificationManifest;
import dev.calnolix.mapping.verification.ClipmaskAliases;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The clip masks of art mesh sources, read through the read-only clip-mask slice. The slice names
 * no setter, so clip masks are never written here. Served on reviewed host builds only.
 */
final class EditorClipMaskReadAccess {
    private static final String READ_CAPABILITY = "cubism.clipmask.read";
    /**
     * The members the read feature must be authorized over: the clip GUID list, the invert flag, a
     * source's own GUID and a GUID's text value.
     */
    private static final Set<String> READ_ALIASES = Set.of(
            ClipmaskAliases.DRAWABLE_SOURCE_CLIP_GUID_LIST, ClipmaskAliases.DRAWABLE_SOURCE_INVERT_CLIPPING_MASK,
            ClipmaskAliases.DRAWABLE_SOURCE_GUID, ClipmaskAliases.GUID_VALUE);

    private final VerifiedMemberResolver resolver;

    EditorClipMaskReadAccess(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    /**
     * @throws UnsupportedOperationException on a host build that is not a reviewed one, or when the
     *                                       slice did not verify the clip-mask reads
     */
    void requireAuthorized() {
        // Checked on every read rather than once, so the answer depends on what the resolver
        // admits at the time of each call.
        if (!EditorReviewedGeneration.admits(resolver) || !resolver.authorizesFeature(
                ClipMaskVerificationManifest.ADAPTER_SLICE_ID, READ_CAPABILITY, READ_ALIASES)) {
            throw new UnsupportedOperationException("Clip masks are read on reviewed Cubism builds only.");
        }
    }

    /** The GUIDs in the source's clip list, in list order. */
    List<String> maskGuids(Object source) {
        requireAuthorized();
        // Each entry of the clip list is a GUID object whose text is read through GUID_VALUE,
        // keeping list order.
        return EditorObjectReadCore.list(resolver.invoke(ClipmaskAliases.DRAWABLE_SOURCE_CLIP_GUID_LIST, source),
                "clip mask").stream().map(this::guidValue).toList();
    }

    boolean inverted(Object source) {
        requireAuthorized();
        // Only a Boolean result is accepted; null or any other type throws instead of being read
        // as false.
        if (resolver.invoke(ClipmaskAliases.DRAWABLE_SOURCE_INVERT_CLIPPING_MASK, source) instanceof Boolean inverted) {
            return inverted;
        }
        throw new IllegalStateException("Editor clip mask inversion is not a boolean.");
    }

    String guid(Object source) {
        requireAuthorized();
        return guidValue(resolver.invoke(ClipmaskAliases.DRAWABLE_SOURCE_GUID, source));
    }

    private String guidValue(Object guid) {
        // Shared by maskGuids and guid, so both sides of a mask match compare GUID text read the
        // same way.
        return EditorObjectReadCore.text(resolver.invoke(ClipmaskAliases.GUID_VALUE, guid), "clip mask GUID");
    }
}
