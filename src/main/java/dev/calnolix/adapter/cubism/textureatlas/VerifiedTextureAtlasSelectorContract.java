/*
 * Maps each reviewed Cubism version, from 5.0.00 onward, to the alias sets its texture atlas
 * layout write capability needs. The sets come from TextureAtlasSelectorContract, the table is
 * built once when the class loads, and profileFor is the only lookup.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.internal.ReviewedVersions;
import dev.calnolix.mapping.verification.selector.TextureAtlasSelectorContract;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class VerifiedTextureAtlasSelectorContract {
    public static final String CAPABILITY_ID = "cubism.texture-atlas.layout.write";
    public static final String ADAPTER_SLICE_ID = "adapter.editor-model.readwrite";
    public static final Set<String> REQUIRED_ALIASES = TextureAtlasSelectorContract.REQUIRED_ALIASES;
    public static final Set<String> HOOK_ALIASES = TextureAtlasSelectorContract.HOOK_ALIASES;
    public static final Set<String> AUTO_LAYOUT_HOOK_ALIASES = TextureAtlasSelectorContract.AUTO_LAYOUT_HOOK_ALIASES;
    public static final Set<String> NATIVE_INVOCATION_ALIASES = TextureAtlasSelectorContract.NATIVE_INVOCATION_ALIASES;
    public static final Set<String> DIALOG_INJECTION_ALIASES = TextureAtlasSelectorContract.DIALOG_INJECTION_ALIASES;
    public static final Set<String> STATISTICS_ALIASES = TextureAtlasSelectorContract.STATISTICS_ALIASES;

    /**
     * Alias sets for one version; an empty set means that group is not part of the contract for
     * that version.
     */
    public record Profile(
        String cubismVersion,
        Set<String> requiredAliases,
        Set<String> hookAliases,
        Set<String> autoLayoutHookAliases,
        Set<String> nativeInvocationAliases,
        Set<String> dialogInjectionAliases,
        Set<String> statisticsAliases) {
    }

    /**
     * Used for versions not in the 5.2.00-onward list: they keep four alias groups but get empty
     * native invocation and statistics sets.
     */
    private static Profile profile520AndBelow(String cubismVersion) {
        return new Profile(
            cubismVersion,
            REQUIRED_ALIASES,
            HOOK_ALIASES,
            AUTO_LAYOUT_HOOK_ALIASES,
            Set.of(),
            DIALOG_INJECTION_ALIASES,
            Set.of());
    }

    /**
     * For example, a version listed by since("5.0.00") but not by since("5.2.00") gets the reduced
     * profile. toUnmodifiableMap throws if the same version appears twice.
     */
    private static final Map<String, Profile> PROFILES = ReviewedVersions.since("5.0.00").stream()
        .collect(Collectors.toUnmodifiableMap(
            Function.identity(),
            version -> ReviewedVersions.since("5.2.00").contains(version)
                ? new Profile(
                    version,
                    REQUIRED_ALIASES,
                    HOOK_ALIASES,
                    AUTO_LAYOUT_HOOK_ALIASES,
                    NATIVE_INVOCATION_ALIASES,
                    DIALOG_INJECTION_ALIASES,
                    STATISTICS_ALIASES)
                : profile520AndBelow(version)));

    /**
     * Matches the exact version string; an unlisted version gives Optional.empty().
     */
    public static Optional<Profile> profileFor(String cubismVersion) {
        return Optional.ofNullable(PROFILES.get(cubismVersion));
    }

    private VerifiedTextureAtlasSelectorContract() {
    }
}
