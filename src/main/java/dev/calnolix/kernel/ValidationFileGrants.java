/*
 * Decides, from JVM system properties, whether a validation plugin may get a write grant for one
 * model file. source() checks the plugin id, the save switch and the mode property. It maps the
 * mode through a switch to a Configuration pairing a request id with a file name, then returns
 * either an unavailable source or a lambda. That lambda runs grant() each time a request arrives,
 * so the on-disk checks see the file system as it is at that moment.
 */
package dev.calnolix.kernel;

import dev.calnolix.home.PluginHomePaths;
import dev.calnolix.sdk.ui.UserFileLifetime;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileRequest;
import dev.calnolix.userfile.UserFileGrantSource;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

final class ValidationFileGrants {

    /**
     * Plugin ids, request ids and file names are compared by exact, case-sensitive string
     * equality.
     */
    static final String PLUGIN_ID = "dev.calnolix.validation.model-import-3d";
    static final String REQUEST_ID = "mi3d-t014-persistence-save";
    static final String FILE_NAME = "mi3d-t014-model.cmo3";
    static final String CUBE_REQUEST_ID = "mi3d-cube-persistence-save";
    static final String CUBE_FILE_NAME = "mi3d-cube-model.cmo3";
    static final String APPLE_PLUGIN_ID = "dev.calnolix.validation.model-import-3d-user-entry";
    static final String APPLE_REQUEST_ID = "mi3d-apple-menu-save";
    static final String APPLE_FILE_NAME = "mi3d-apple-model.cmo3";
    static final String SURFACE_REQUEST_ID = "mi3d-surface-menu-save";
    static final String SURFACE_FILE_NAME = "mi3d-surface-model.cmo3";
    static final String XYZ_REQUEST_ID = "mi3d-xyz-menu-save";
    static final String XYZ_FILE_NAME = "mi3d-xyz-model.cmo3";
    static final String CHARACTER_PLUGIN_ID = "dev.calnolix.validation.native-character";
    static final String CHARACTER_REQUEST_ID = "native-character-save";
    static final String CHARACTER_FILE_NAME = "native-character.cmo3";
    /**
     * Both properties are read on each call to source(); a source already returned keeps the
     * Configuration it captured, whatever the properties later become.
     */
    static final String SAVE_PROPERTY =
            "calnolix.validation.mi3d.persistenceSave";
    static final String MODE_PROPERTY =
            "calnolix.validation.mi3d.mode";

    private ValidationFileGrants() {}

    static UserFileGrantSource source(
            final String pluginId,
            final PluginHomePaths paths) {
        // A null plugin id throws NullPointerException. An id outside the three validation ids, or
        // a save property other than exactly "true", yields a source that grants nothing.
        var id = Objects.requireNonNull(pluginId, "pluginId");
        if (!(PLUGIN_ID.equals(id)
                || APPLE_PLUGIN_ID.equals(id)
                || CHARACTER_PLUGIN_ID.equals(id))
                || !"true".equals(System.getProperty(SAVE_PROPERTY))) {
            return UserFileGrantSource.unavailable();
        }
        // An unset mode becomes the empty string, which reaches the switch's default and so gives
        // null.
        var mode = System.getProperty(MODE_PROPERTY, "");
        // The character plugin stops here unless the mode is native-character-save.
        if (CHARACTER_PLUGIN_ID.equals(id)
                && !CHARACTER_REQUEST_ID.equals(mode)) {
            return UserFileGrantSource.unavailable();
        }
        // Each case yields a Configuration or null. The persistence-save and cube cases accept any
        // of the admitted plugin ids; the others need a specific id, and some also need probe
        // properties set.
        var configuration = switch (mode) {
            case "persistence-save" ->
                    new Configuration(REQUEST_ID, FILE_NAME);
            case "native-character-save" ->
                    CHARACTER_PLUGIN_ID.equals(id)
                            ? new Configuration(
                                    CHARACTER_REQUEST_ID,
                                    CHARACTER_FILE_NAME)
                            : null;
            case "apple-menu-save", "apple-menu-save-compact",
                            "apple-menu-atlas-save-compact", "apple-derived-save" ->
                    APPLE_PLUGIN_ID.equals(id)
                            ? new Configuration(
                                    APPLE_REQUEST_ID,
                                    APPLE_FILE_NAME)
                            : null;
            case "interpolation-witness-save" ->
                    APPLE_PLUGIN_ID.equals(id)
                            ? new Configuration(
                                    "mi3d-interpolation-save",
                                    "mi3d-interpolation-model.cmo3")
                            : null;
            // For example, APPLE_PLUGIN_ID with mode cube-xyz-menu-save gets the XYZ pair only
            // when calnolix.validation.mi3d.xyzProbe is "true"; if that property is unset the case
            // yields null.
            case "cube-xyz-menu-save" ->
                    APPLE_PLUGIN_ID.equals(id)
                            && "true".equals(System.getProperty(
                                    "calnolix.validation.mi3d.xyzProbe"))
                            ? new Configuration(
                                    XYZ_REQUEST_ID,
                                    XYZ_FILE_NAME)
                            : null;
            // All four properties are matched as strings, so a start index of "026" does not equal
            // "26".
            case "apple-all-mesh-edit" ->
                    APPLE_PLUGIN_ID.equals(id)
                            && "true".equals(System.getProperty(
                                    "calnolix.validation.mi3d.equivalentSlotProbe"))
                            && "true".equals(System.getProperty(
                                    "calnolix.validation.mi3d.partitionBoundProbe"))
                            && "26".equals(System.getProperty(
                                    "calnolix.validation.mi3d.meshStartIndex"))
                            && "27".equals(System.getProperty(
                                    "calnolix.validation.mi3d.meshEndIndex"))
                            ? new Configuration(
                                    APPLE_REQUEST_ID,
                                    APPLE_FILE_NAME)
                            : null;
            case "apple-menu-editability-compact" ->
                    APPLE_PLUGIN_ID.equals(id)
                            && "true".equals(System.getProperty(
                                    "calnolix.validation.mi3d.meshEditingProbe"))
                            && "true".equals(System.getProperty(
                                    "calnolix.validation.mi3d.originalMeshEditing"))
                            && "true".equals(System.getProperty(
                                    "calnolix.validation.mi3d.meshEditingCommitSave"))
                            ? new Configuration(
                                    APPLE_REQUEST_ID,
                                    APPLE_FILE_NAME)
                            : null;
            case "cat-vertex-save",
                    "cat-optimized-save", "cat-adaptive-save", "cat-cost-save",
                    "cat-default-serialization" ->
                    APPLE_PLUGIN_ID.equals(id)
                            ? new Configuration(
                                    "mi3d-cat-menu-save",
                                    "mi3d-cat-model.cmo3")
                            : null;
            case "plane-menu-save", "seam-menu-save",
                    "plane-menu-atlas-save", "seam-menu-atlas-save" ->
                    APPLE_PLUGIN_ID.equals(id)
                            ? new Configuration(
                                    SURFACE_REQUEST_ID,
                                    SURFACE_FILE_NAME)
                            : null;
            case "cube-persistence-save", "cube-atlas-save" ->
                    new Configuration(CUBE_REQUEST_ID, CUBE_FILE_NAME);
            default -> null;
        };
        // Null here covers both an unknown mode and a case whose id or property conditions failed.
        if (configuration == null) {
            return UserFileGrantSource.unavailable();
        }
        if (!List.of(
                        "native-character-save",
                        "apple-menu-save",
                        "apple-menu-save-compact",
                        "apple-menu-atlas-save-compact",
                        "apple-menu-editability-compact",
                        "plane-menu-save",
                        "seam-menu-save",
                        "plane-menu-atlas-save",
                        "seam-menu-atlas-save",
                        "cube-xyz-menu-save",
                        "interpolation-witness-save",
                        "apple-all-mesh-edit",
                        "apple-derived-save",
                        "cat-vertex-save",
                        "cat-optimized-save",
                        "cat-adaptive-save",
                        "cat-cost-save",
                        "cat-default-serialization")
                        .contains(mode)
                && !PLUGIN_ID.equals(id)) {
            return UserFileGrantSource.unavailable();
        }
        // A null paths throws only once a Configuration has been chosen. The state directory is
        // captured once and reused for every request this source answers.
        var stateDir = Objects.requireNonNull(paths, "paths").stateDir();
        return request -> CompletableFuture.completedFuture(
                grant(request, stateDir, configuration));
    }

    private static UserFileGrantSource.Decision grant(
            final UserFileRequest request,
            final Path stateDir,
            final Configuration configuration) {
        // The request must have the configured id, WRITE mode and ONE_OPERATION lifetime, and its
        // extension list must equal exactly ["cmo3"]; ["cmo3", "moc3"] fails.
        if (!configuration.requestId().equals(request.id())
                || request.mode() != UserFileMode.WRITE
                || request.lifetime() != UserFileLifetime.ONE_OPERATION
                || !request.allowedExtensions().equals(List.of("cmo3"))) {
            return UserFileGrantSource.Decision.unavailable();
        }
        try {
            // Normalizing removes "." and ".." segments first, so the walk below visits the real
            // chain of parents.
            var state = stateDir.toAbsolutePath().normalize();
            // A symbolic link anywhere from the state directory up to the root refuses the grant.
            for (var p = state; p != null; p = p.getParent()) {
                if (Files.isSymbolicLink(p)) {
                    return UserFileGrantSource.Decision.unavailable();
                }
            }
            if (!Files.isDirectory(state, LinkOption.NOFOLLOW_LINKS)) {
                return UserFileGrantSource.Decision.unavailable();
            }
            // The persistence subdirectory may be absent, but anything there that is not a
            // directory refuses the grant.
            var parent = state.resolve("persistence");
            if (Files.exists(parent, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
                return UserFileGrantSource.Decision.unavailable();
            }
            // For example, state dir /h/state with the cube configuration selects
            // /h/state/persistence/mi3d-cube-model.cmo3.
            var target = parent.resolve(configuration.fileName());
            // With NOFOLLOW_LINKS, even a dangling link counts as existing, so a selection never
            // points at an entry that is already present.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                return UserFileGrantSource.Decision.unavailable();
            }
            return UserFileGrantSource.Decision.selected(target);
        } catch (final RuntimeException failure) {
            return UserFileGrantSource.Decision.unavailable();
        }
    }

    private record Configuration(
            String requestId,
            String fileName) {}
}
