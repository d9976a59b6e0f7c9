/*
 * Maps a host artifact to the verification record files for its declared release and runs the
 * compatibility probe with them. The detector supplies the release version, and each slice name,
 * in launch order, is turned into a file name inside the folder and kept only when that file
 * exists. The probe's resolution is returned together with the map of records that were handed to
 * it.
 */
package dev.calnolix.bootstrap;

import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.mapping.verification.CubismEditorReleaseDetector;
import dev.calnolix.mapping.verification.HostCompatibilityProbe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The folder of verification records the agent is pointed at. It holds one record a slice for the
 * release the host declares, named {@code cubism-<version>-<slice>.json} as in the slice catalog;
 * slices without a file are not launched.
 */
record VerificationRecordFolder(Path directory) {
    static final String PROJECT_WORKSPACE = "project-workspace";
    static final String EDITOR_MODEL = "editor-model";
    static final String CORE_MODEL_READ = HostCompatibilityProbe.CORE_SLICE;
    static final String MAIN_TOOLBAR = "ui-main-toolbar";
    static final String EMBEDDED_PANEL = "ui-embedded-panel";
    static final String TOP_MENU = "ui-top-menu";
    static final String BOUNDING_BOX_OVERLAY = "ui-bounding-box-overlay";
    static final String STATUS_BAR = "ui-status-bar";
    static final String CLIP_MASK = "clipmask";
    static final String AUTO_BACKUP = "autobackup";
    static final String PROTECTED_EXPORT = "protected-export";
    static final String WORKSPACE_CONTROL = "workspace-control";
    /** The kernel's slice names, in the order it launches them. */
    static final List<String> SLICES = List.of(PROJECT_WORKSPACE, EDITOR_MODEL, CORE_MODEL_READ, MAIN_TOOLBAR,
            EMBEDDED_PANEL, TOP_MENU, BOUNDING_BOX_OVERLAY, STATUS_BAR, CLIP_MASK, AUTO_BACKUP, PROTECTED_EXPORT,
            WORKSPACE_CONTROL);

    VerificationRecordFolder {
        // Absolute and normalized once, so every record path resolved in probe is absolute
        // whatever the working directory is at that time.
        directory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
    }

    /** The outcome of probing a host with this folder's records, and the records that were probed. */
    record Probed(CompatibilityResolution resolution, Map<String, Path> records) {
        Probed {
            Objects.requireNonNull(resolution, "resolution");
            // Map.copyOf gives an immutable map and rejects null keys or values; its iteration
            // order is unspecified, so the launch order of the map built in probe is not kept
            // here.
            records = Map.copyOf(records);
        }

        /**
         * Empty when the slice had no file, and always empty for the core slice when probe got no
         * core jar.
         */
        Optional<Path> record(String slice) {
            return Optional.ofNullable(records.get(slice));
        }
    }

    /**
     * Probes {@code hostArtifact} with the records of the release it declares; the core slice is
     * probed only when a core jar is given. A host that declares no release is probed without
     * records, which rejects it.
     *
     * @throws IOException when a record is unreadable or malformed
     */
    Probed probe(Path hostArtifact, Path coreArtifact) throws IOException {
        Optional<CubismEditorReleaseDetector.Declaration> declaration;
        try {
            declaration = CubismEditorReleaseDetector.detect(hostArtifact);
        } catch (IOException unreadable) {
            // An unreadable host is handled like one with no declaration: the probe still runs,
            // with an empty record map, instead of the error propagating.
            declaration = Optional.empty();
        }
        Map<String, Path> records = new LinkedHashMap<>();
        if (declaration.isPresent()) {
            for (String slice : SLICES) {
                // For example, a declared version of 5.0 and the slice clipmask resolve to
                // cubism-5.0-clipmask.json inside the folder.
                Path record = directory.resolve("cubism-" + declaration.get().version() + "-" + slice + ".json");
                // Missing paths and directories are skipped without a report, so the probe simply
                // receives fewer slices.
                if (Files.isRegularFile(record) && (coreArtifact != null || !CORE_MODEL_READ.equals(slice))) {
                    records.put(slice, record);
                }
            }
        }
        return new Probed(HostCompatibilityProbe.probe(hostArtifact, coreArtifact, records), records);
    }
}
