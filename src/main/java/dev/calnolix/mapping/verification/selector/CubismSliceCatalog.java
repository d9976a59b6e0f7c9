/*
 * Holds a fixed, read-only catalog that maps each slice ID to its per-version Candidate rows, and
 * also maps hook IDs to a contract kind. Every Candidate is a static constant. The constants for
 * one slice are gathered into an array in ascending version order. buildIndex puts those arrays
 * into an insertion-ordered map once, during class initialization. slices() and candidates() only
 * read that map, groupOf sorts slice IDs into feature groups with a string switch, and
 * hookContract reads a separate immutable hook table. Nothing changes after class initialization,
 * but the static fields must stay in their textual order so the index is built from arrays that
 * already exist.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * 公式 Cubism バージョンごとの slice 候補を静的データとして保持する
 * (slice × version ↔ record × static × adapter × profile)。
 */
public final class CubismSliceCatalog {

    /**
     * 1 つの公式 Cubism バージョンにおける (slice バージョン) 単位。
     *
     * @param sliceId            logical slice (例 {@code autobackup})
     * @param cubismVersion      Cubism バージョン (例 {@code 5.1.00})
     * @param recordFileName     record ファイル名
     * @param verificationId     static Verification ID
     * @param adapterSliceId     Adapter slice ID
     * @param profileId          Mapping Profile ID (例 {@code cubism-5.1.00})
     */
    public record Candidate(
            String sliceId,
            String cubismVersion,
            String recordFileName,
            String verificationId,
            String adapterSliceId,
            String profileId) {

        /**
         * The compact constructor runs before the six components are assigned, so a Candidate can
         * never be built with a null field. It only checks for null. Empty strings pass, and
         * nothing checks that the version, file name, verification ID and profile ID agree with
         * each other.
         */
        public Candidate {
            // The checks run in component order, so if several arguments are null, the
            // NullPointerException names the first one. For example, a null sliceId together with
            // a null profileId produces the message "sliceId".
            Objects.requireNonNull(sliceId, "sliceId");
            Objects.requireNonNull(cubismVersion, "cubismVersion");
            Objects.requireNonNull(recordFileName, "recordFileName");
            Objects.requireNonNull(verificationId, "verificationId");
            Objects.requireNonNull(adapterSliceId, "adapterSliceId");
            Objects.requireNonNull(profileId, "profileId");
        }
    }

    // === Candidates (slice ごと、バージョン順) ===
    private static final Candidate C_AUTOBACKUP_5_1_00 = new Candidate("autobackup", "5.1.00", "cubism-5.1.00-autobackup.json", "cubism-5.1.00.autobackup.static", "adapter.cubism.autobackup", "cubism-5.1.00");
    /**
     * Autobackup rows start at 5.1.00, on the line above, and run to 5.3.04: thirteen rows with no
     * 5.0.x entries. Each field is a literal string rather than something computed from the
     * version. For 5.1.01 the record file is "cubism-5.1.01-autobackup.json" and the profile is
     * "cubism-5.1.01", while the adapter slice ID "adapter.cubism.autobackup" is the same in every
     * autobackup row. Changing the naming means editing each row by hand.
     */
    private static final Candidate C_AUTOBACKUP_5_1_01 = new Candidate("autobackup", "5.1.01", "cubism-5.1.01-autobackup.json", "cubism-5.1.01.autobackup.static", "adapter.cubism.autobackup", "cubism-5.1.01");
    private static final Candidate C_AUTOBACKUP_5_1_02 = new Candidate("autobackup", "5.1.02", "cubism-5.1.02-autobackup.json", "cubism-5.1.02.autobackup.static", "adapter.cubism.autobackup", "cubism-5.1.02");
    private static final Candidate C_AUTOBACKUP_5_1_03 = new Candidate("autobackup", "5.1.03", "cubism-5.1.03-autobackup.json", "cubism-5.1.03.autobackup.static", "adapter.cubism.autobackup", "cubism-5.1.03");
    private static final Candidate C_AUTOBACKUP_5_2_00 = new Candidate("autobackup", "5.2.00", "cubism-5.2.00-autobackup.json", "cubism-5.2.00.autobackup.static", "adapter.cubism.autobackup", "cubism-5.2.00");
    private static final Candidate C_AUTOBACKUP_5_2_01 = new Candidate("autobackup", "5.2.01", "cubism-5.2.01-autobackup.json", "cubism-5.2.01.autobackup.static", "adapter.cubism.autobackup", "cubism-5.2.01");
    private static final Candidate C_AUTOBACKUP_5_2_02 = new Candidate("autobackup", "5.2.02", "cubism-5.2.02-autobackup.json", "cubism-5.2.02.autobackup.static", "adapter.cubism.autobackup", "cubism-5.2.02");
    private static final Candidate C_AUTOBACKUP_5_2_03 = new Candidate("autobackup", "5.2.03", "cubism-5.2.03-autobackup.json", "cubism-5.2.03.autobackup.static", "adapter.cubism.autobackup", "cubism-5.2.03");
    private static final Candidate C_AUTOBACKUP_5_3_00 = new Candidate("autobackup", "5.3.00", "cubism-5.3.00-autobackup.json", "cubism-5.3.00.autobackup.static", "adapter.cubism.autobackup", "cubism-5.3.00");
    private static final Candidate C_AUTOBACKUP_5_3_01 = new Candidate("autobackup", "5.3.01", "cubism-5.3.01-autobackup.json", "cubism-5.3.01.autobackup.static", "adapter.cubism.autobackup", "cubism-5.3.01");
    private static final Candidate C_AUTOBACKUP_5_3_02 = new Candidate("autobackup", "5.3.02", "cubism-5.3.02-autobackup.json", "cubism-5.3.02.autobackup.static", "adapter.cubism.autobackup", "cubism-5.3.02");
    private static final Candidate C_AUTOBACKUP_5_3_03 = new Candidate("autobackup", "5.3.03", "cubism-5.3.03-autobackup.json", "cubism-5.3.03.autobackup.static", "adapter.cubism.autobackup", "cubism-5.3.03");
    private static final Candidate C_AUTOBACKUP_5_3_04 = new Candidate("autobackup", "5.3.04", "cubism-5.3.04-autobackup.json", "cubism-5.3.04.autobackup.static", "adapter.cubism.autobackup", "cubism-5.3.04");
    /**
     * Clipmask rows cover all twenty versions from 5.0.00 to 5.3.04. For 5.0.00 the fields are:
     * record "cubism-5.0.00-clipmask.json", verification ID "cubism-5.0.00.clipmask.static",
     * profile "cubism-5.0.00". Every clipmask row shares the adapter slice ID
     * "adapter.clipmask.readonly". Because the verification ID is stored per row, read it from the
     * row itself and never rebuild it from the version when matching against it.
     */
    private static final Candidate C_CLIPMASK_5_0_00 = new Candidate("clipmask", "5.0.00", "cubism-5.0.00-clipmask.json", "cubism-5.0.00.clipmask.static", "adapter.clipmask.readonly", "cubism-5.0.00");
    private static final Candidate C_CLIPMASK_5_0_01 = new Candidate("clipmask", "5.0.01", "cubism-5.0.01-clipmask.json", "cubism-5.0.01.clipmask.static", "adapter.clipmask.readonly", "cubism-5.0.01");
    private static final Candidate C_CLIPMASK_5_0_02 = new Candidate("clipmask", "5.0.02", "cubism-5.0.02-clipmask.json", "cubism-5.0.02.clipmask.static", "adapter.clipmask.readonly", "cubism-5.0.02");
    private static final Candidate C_CLIPMASK_5_0_03 = new Candidate("clipmask", "5.0.03", "cubism-5.0.03-clipmask.json", "cubism-5.0.03.clipmask.static", "adapter.clipmask.readonly", "cubism-5.0.03");
    private static final Candidate C_CLIPMASK_5_0_04 = new Candidate("clipmask", "5.0.04", "cubism-5.0.04-clipmask.json", "cubism-5.0.04.clipmask.static", "adapter.clipmask.readonly", "cubism-5.0.04");
    private static final Candidate C_CLIPMASK_5_0_05 = new Candidate("clipmask", "5.0.05", "cubism-5.0.05-clipmask.json", "cubism-5.0.05.clipmask.static", "adapter.clipmask.readonly", "cubism-5.0.05");
    private static final Candidate C_CLIPMASK_5_0_06 = new Candidate("clipmask", "5.0.06", "cubism-5.0.06-clipmask.json", "cubism-5.0.06.clipmask.static", "adapter.clipmask.readonly", "cubism-5.0.06");
    private static final Candidate C_CLIPMASK_5_1_00 = new Candidate("clipmask", "5.1.00", "cubism-5.1.00-clipmask.json", "cubism-5.1.00.clipmask.static", "adapter.clipmask.readonly", "cubism-5.1.00");
    private static final Candidate C_CLIPMASK_5_1_01 = new Candidate("clipmask", "5.1.01", "cubism-5.1.01-clipmask.json", "cubism-5.1.01.clipmask.static", "adapter.clipmask.readonly", "cubism-5.1.01");
    private static final Candidate C_CLIPMASK_5_1_02 = new Candidate("clipmask", "5.1.02", "cubism-5.1.02-clipmask.json", "cubism-5.1.02.clipmask.static", "adapter.clipmask.readonly", "cubism-5.1.02");
    private static final Candidate C_CLIPMASK_5_1_03 = new Candidate("clipmask", "5.1.03", "cubism-5.1.03-clipmask.json", "cubism-5.1.03.clipmask.static", "adapter.clipmask.readonly", "cubism-5.1.03");
    private static final Candidate C_CLIPMASK_5_2_00 = new Candidate("clipmask", "5.2.00", "cubism-5.2.00-clipmask.json", "cubism-5.2.00.clipmask.static", "adapter.clipmask.readonly", "cubism-5.2.00");
    private static final Candidate C_CLIPMASK_5_2_01 = new Candidate("clipmask", "5.2.01", "cubism-5.2.01-clipmask.json", "cubism-5.2.01.clipmask.static", "adapter.clipmask.readonly", "cubism-5.2.01");
    private static final Candidate C_CLIPMASK_5_2_02 = new Candidate("clipmask", "5.2.02", "cubism-5.2.02-clipmask.json", "cubism-5.2.02.clipmask.static", "adapter.clipmask.readonly", "cubism-5.2.02");
    private static final Candidate C_CLIPMASK_5_2_03 = new Candidate("clipmask", "5.2.03", "cubism-5.2.03-clipmask.json", "cubism-5.2.03.clipmask.static", "adapter.clipmask.readonly", "cubism-5.2.03");
    private static final Candidate C_CLIPMASK_5_3_00 = new Candidate("clipmask", "5.3.00", "cubism-5.3.00-clipmask.json", "cubism-5.3.00.clipmask.static", "adapter.clipmask.readonly", "cubism-5.3.00");
    private static final Candidate C_CLIPMASK_5_3_01 = new Candidate("clipmask", "5.3.01", "cubism-5.3.01-clipmask.json", "cubism-5.3.01.clipmask.static", "adapter.clipmask.readonly", "cubism-5.3.01");
    private static final Candidate C_CLIPMASK_5_3_02 = new Candidate("clipmask", "5.3.02", "cubism-5.3.02-clipmask.json", "m15.cubism-5.3.02.clipmask.static", "adapter.clipmask.readonly", "cubism-5.3.02");
    private static final Candidate C_CLIPMASK_5_3_03 = new Candidate("clipmask", "5.3.03", "cubism-5.3.03-clipmask.json", "m15.cubism-5.3.03.clipmask.static", "adapter.clipmask.readonly", "cubism-5.3.03");
    private static final Candidate C_CLIPMASK_5_3_04 = new Candidate("clipmask", "5.3.04", "cubism-5.3.04-clipmask.json", "cubism-5.3.04.clipmask.static", "adapter.clipmask.readonly", "cubism-5.3.04");
    /**
     * The core-model-read rows use the same twenty versions as clipmask and the shared adapter
     * slice ID "adapter.core-model.readonly". For 5.0.00, the record file name is the slice ID
     * placed between "cubism-5.0.00-" and ".json", giving "cubism-5.0.00-core-model-read.json".
     * The verification ID joins the same three parts with dots and ends in ".static".
     */
    private static final Candidate C_CORE_MODEL_READ_5_0_00 = new Candidate("core-model-read", "5.0.00", "cubism-5.0.00-core-model-read.json", "cubism-5.0.00.core-model-read.static", "adapter.core-model.readonly", "cubism-5.0.00");
    private static final Candidate C_CORE_MODEL_READ_5_0_01 = new Candidate("core-model-read", "5.0.01", "cubism-5.0.01-core-model-read.json", "cubism-5.0.01.core-model-read.static", "adapter.core-model.readonly", "cubism-5.0.01");
    private static final Candidate C_CORE_MODEL_READ_5_0_02 = new Candidate("core-model-read", "5.0.02", "cubism-5.0.02-core-model-read.json", "cubism-5.0.02.core-model-read.static", "adapter.core-model.readonly", "cubism-5.0.02");
    private static final Candidate C_CORE_MODEL_READ_5_0_03 = new Candidate("core-model-read", "5.0.03", "cubism-5.0.03-core-model-read.json", "cubism-5.0.03.core-model-read.static", "adapter.core-model.readonly", "cubism-5.0.03");
    private static final Candidate C_CORE_MODEL_READ_5_0_04 = new Candidate("core-model-read", "5.0.04", "cubism-5.0.04-core-model-read.json", "cubism-5.0.04.core-model-read.static", "adapter.core-model.readonly", "cubism-5.0.04");
    private static final Candidate C_CORE_MODEL_READ_5_0_05 = new Candidate("core-model-read", "5.0.05", "cubism-5.0.05-core-model-read.json", "cubism-5.0.05.core-model-read.static", "adapter.core-model.readonly", "cubism-5.0.05");
    private static final Candidate C_CORE_MODEL_READ_5_0_06 = new Candidate("core-model-read", "5.0.06", "cubism-5.0.06-core-model-read.json", "cubism-5.0.06.core-model-read.static", "adapter.core-model.readonly", "cubism-5.0.06");
    private static final Candidate C_CORE_MODEL_READ_5_1_00 = new Candidate("core-model-read", "5.1.00", "cubism-5.1.00-core-model-read.json", "cubism-5.1.00.core-model-read.static", "adapter.core-model.readonly", "cubism-5.1.00");
    private static final Candidate C_CORE_MODEL_READ_5_1_01 = new Candidate("core-model-read", "5.1.01", "cubism-5.1.01-core-model-read.json", "cubism-5.1.01.core-model-read.static", "adapter.core-model.readonly", "cubism-5.1.01");
    private static final Candidate C_CORE_MODEL_READ_5_1_02 = new Candidate("core-model-read", "5.1.02", "cubism-5.1.02-core-model-read.json", "cubism-5.1.02.core-model-read.static", "adapter.core-model.readonly", "cubism-5.1.02");
    private static final Candidate C_CORE_MODEL_READ_5_1_03 = new Candidate("core-model-read", "5.1.03", "cubism-5.1.03-core-model-read.json", "cubism-5.1.03.core-model-read.static", "adapter.core-model.readonly", "cubism-5.1.03");
    private static final Candidate C_CORE_MODEL_READ_5_2_00 = new Candidate("core-model-read", "5.2.00", "cubism-5.2.00-core-model-read.json", "cubism-5.2.00.core-model-read.static", "adapter.core-model.readonly", "cubism-5.2.00");
    private static final Candidate C_CORE_MODEL_READ_5_2_01 = new Candidate("core-model-read", "5.2.01", "cubism-5.2.01-core-model-read.json", "cubism-5.2.01.core-model-read.static", "adapter.core-model.readonly", "cubism-5.2.01");
    private static final Candidate C_CORE_MODEL_READ_5_2_02 = new Candidate("core-model-read", "5.2.02", "cubism-5.2.02-core-model-read.json", "cubism-5.2.02.core-model-read.static", "adapter.core-model.readonly", "cubism-5.2.02");
    private static final Candidate C_CORE_MODEL_READ_5_2_03 = new Candidate("core-model-read", "5.2.03", "cubism-5.2.03-core-model-read.json", "cubism-5.2.03.core-model-read.static", "adapter.core-model.readonly", "cubism-5.2.03");
    private static final Candidate C_CORE_MODEL_READ_5_3_00 = new Candidate("core-model-read", "5.3.00", "cubism-5.3.00-core-model-read.json", "cubism-5.3.00.core-model-read.static", "adapter.core-model.readonly", "cubism-5.3.00");
    private static final Candidate C_CORE_MODEL_READ_5_3_01 = new Candidate("core-model-read", "5.3.01", "cubism-5.3.01-core-model-read.json", "cubism-5.3.01.core-model-read.static", "adapter.core-model.readonly", "cubism-5.3.01");
    private static final Candidate C_CORE_MODEL_READ_5_3_02 = new Candidate("core-model-read", "5.3.02", "cubism-5.3.02-core-model-read.json", "cubism-5.3.02.core-model-read.static", "adapter.core-model.readonly", "cubism-5.3.02");
    private static final Candidate C_CORE_MODEL_READ_5_3_03 = new Candidate("core-model-read", "5.3.03", "cubism-5.3.03-core-model-read.json", "cubism-5.3.03.core-model-read.static", "adapter.core-model.readonly", "cubism-5.3.03");
    private static final Candidate C_CORE_MODEL_READ_5_3_04 = new Candidate("core-model-read", "5.3.04", "cubism-5.3.04-core-model-read.json", "cubism-5.3.04.core-model-read.static", "adapter.core-model.readonly", "cubism-5.3.04");
    /**
     * Editor-model rows, twenty versions from 5.0.00 to 5.3.04. This is the only slice here whose
     * adapter slice ID ends in "readwrite" ("adapter.editor-model.readwrite"); the other
     * read-related slices carry "readonly" adapters. The catalog only stores that string. It
     * attaches no behaviour to it.
     */
    private static final Candidate C_EDITOR_MODEL_5_0_00 = new Candidate("editor-model", "5.0.00", "cubism-5.0.00-editor-model.json", "cubism-5.0.00.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.0.00");
    private static final Candidate C_EDITOR_MODEL_5_0_01 = new Candidate("editor-model", "5.0.01", "cubism-5.0.01-editor-model.json", "cubism-5.0.01.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.0.01");
    private static final Candidate C_EDITOR_MODEL_5_0_02 = new Candidate("editor-model", "5.0.02", "cubism-5.0.02-editor-model.json", "cubism-5.0.02.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.0.02");
    private static final Candidate C_EDITOR_MODEL_5_0_03 = new Candidate("editor-model", "5.0.03", "cubism-5.0.03-editor-model.json", "cubism-5.0.03.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.0.03");
    private static final Candidate C_EDITOR_MODEL_5_0_04 = new Candidate("editor-model", "5.0.04", "cubism-5.0.04-editor-model.json", "cubism-5.0.04.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.0.04");
    private static final Candidate C_EDITOR_MODEL_5_0_05 = new Candidate("editor-model", "5.0.05", "cubism-5.0.05-editor-model.json", "cubism-5.0.05.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.0.05");
    private static final Candidate C_EDITOR_MODEL_5_0_06 = new Candidate("editor-model", "5.0.06", "cubism-5.0.06-editor-model.json", "cubism-5.0.06.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.0.06");
    private static final Candidate C_EDITOR_MODEL_5_1_00 = new Candidate("editor-model", "5.1.00", "cubism-5.1.00-editor-model.json", "cubism-5.1.00.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.1.00");
    private static final Candidate C_EDITOR_MODEL_5_1_01 = new Candidate("editor-model", "5.1.01", "cubism-5.1.01-editor-model.json", "cubism-5.1.01.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.1.01");
    private static final Candidate C_EDITOR_MODEL_5_1_02 = new Candidate("editor-model", "5.1.02", "cubism-5.1.02-editor-model.json", "cubism-5.1.02.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.1.02");
    private static final Candidate C_EDITOR_MODEL_5_1_03 = new Candidate("editor-model", "5.1.03", "cubism-5.1.03-editor-model.json", "cubism-5.1.03.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.1.03");
    private static final Candidate C_EDITOR_MODEL_5_2_00 = new Candidate("editor-model", "5.2.00", "cubism-5.2.00-editor-model.json", "cubism-5.2.00.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.2.00");
    private static final Candidate C_EDITOR_MODEL_5_2_01 = new Candidate("editor-model", "5.2.01", "cubism-5.2.01-editor-model.json", "cubism-5.2.01.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.2.01");
    private static final Candidate C_EDITOR_MODEL_5_2_02 = new Candidate("editor-model", "5.2.02", "cubism-5.2.02-editor-model.json", "cubism-5.2.02.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.2.02");
    private static final Candidate C_EDITOR_MODEL_5_2_03 = new Candidate("editor-model", "5.2.03", "cubism-5.2.03-editor-model.json", "cubism-5.2.03.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.2.03");
    private static final Candidate C_EDITOR_MODEL_5_3_00 = new Candidate("editor-model", "5.3.00", "cubism-5.3.00-editor-model.json", "cubism-5.3.00.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.3.00");
    private static final Candidate C_EDITOR_MODEL_5_3_01 = new Candidate("editor-model", "5.3.01", "cubism-5.3.01-editor-model.json", "cubism-5.3.01.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.3.01");
    private static final Candidate C_EDITOR_MODEL_5_3_02 = new Candidate("editor-model", "5.3.02", "cubism-5.3.02-editor-model.json", "cubism-5.3.02.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.3.02");
    private static final Candidate C_EDITOR_MODEL_5_3_03 = new Candidate("editor-model", "5.3.03", "cubism-5.3.03-editor-model.json", "cubism-5.3.03.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.3.03");
    private static final Candidate C_EDITOR_MODEL_5_3_04 = new Candidate("editor-model", "5.3.04", "cubism-5.3.04-editor-model.json", "cubism-5.3.04.editor-model.static", "adapter.editor-model.readwrite", "cubism-5.3.04");
    /**
     * Performance-render-scene rows, twenty versions. Every row points at the adapter slice ID
     * "adapter.cubism.performance.fps-hook". The verification ID is a literal per row, so it can
     * be compared exactly and no row's ID should be assumed from the pattern of its neighbours.
     * For 5.0.00 it is "cubism-5.0.00.performance-render-scene.static".
     */
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_0_00 = new Candidate("performance-render-scene", "5.0.00", "cubism-5.0.00-performance-render-scene.json", "cubism-5.0.00.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.0.00");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_0_01 = new Candidate("performance-render-scene", "5.0.01", "cubism-5.0.01-performance-render-scene.json", "cubism-5.0.01.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.0.01");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_0_02 = new Candidate("performance-render-scene", "5.0.02", "cubism-5.0.02-performance-render-scene.json", "cubism-5.0.02.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.0.02");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_0_03 = new Candidate("performance-render-scene", "5.0.03", "cubism-5.0.03-performance-render-scene.json", "cubism-5.0.03.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.0.03");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_0_04 = new Candidate("performance-render-scene", "5.0.04", "cubism-5.0.04-performance-render-scene.json", "cubism-5.0.04.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.0.04");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_0_05 = new Candidate("performance-render-scene", "5.0.05", "cubism-5.0.05-performance-render-scene.json", "cubism-5.0.05.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.0.05");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_0_06 = new Candidate("performance-render-scene", "5.0.06", "cubism-5.0.06-performance-render-scene.json", "cubism-5.0.06.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.0.06");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_1_00 = new Candidate("performance-render-scene", "5.1.00", "cubism-5.1.00-performance-render-scene.json", "cubism-5.1.00.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.1.00");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_1_01 = new Candidate("performance-render-scene", "5.1.01", "cubism-5.1.01-performance-render-scene.json", "cubism-5.1.01.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.1.01");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_1_02 = new Candidate("performance-render-scene", "5.1.02", "cubism-5.1.02-performance-render-scene.json", "cubism-5.1.02.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.1.02");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_1_03 = new Candidate("performance-render-scene", "5.1.03", "cubism-5.1.03-performance-render-scene.json", "cubism-5.1.03.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.1.03");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_2_00 = new Candidate("performance-render-scene", "5.2.00", "cubism-5.2.00-performance-render-scene.json", "cubism-5.2.00.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.2.00");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_2_01 = new Candidate("performance-render-scene", "5.2.01", "cubism-5.2.01-performance-render-scene.json", "cubism-5.2.01.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.2.01");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_2_02 = new Candidate("performance-render-scene", "5.2.02", "cubism-5.2.02-performance-render-scene.json", "cubism-5.2.02.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.2.02");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_2_03 = new Candidate("performance-render-scene", "5.2.03", "cubism-5.2.03-performance-render-scene.json", "cubism-5.2.03.performance.render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.2.03");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_3_00 = new Candidate("performance-render-scene", "5.3.00", "cubism-5.3.00-performance-render-scene.json", "cubism-5.3.00.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.3.00");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_3_01 = new Candidate("performance-render-scene", "5.3.01", "cubism-5.3.01-performance-render-scene.json", "cubism-5.3.01.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.3.01");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_3_02 = new Candidate("performance-render-scene", "5.3.02", "cubism-5.3.02-performance-render-scene.json", "cubism-5.3.02.performance.render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.3.02");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_3_03 = new Candidate("performance-render-scene", "5.3.03", "cubism-5.3.03-performance-render-scene.json", "cubism-5.3.03.performance.render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.3.03");
    private static final Candidate C_PERFORMANCE_RENDER_SCENE_5_3_04 = new Candidate("performance-render-scene", "5.3.04", "cubism-5.3.04-performance-render-scene.json", "cubism-5.3.04.performance-render-scene.static", "adapter.cubism.performance.fps-hook", "cubism-5.3.04");
    /**
     * Project-workspace rows, twenty versions, all using the adapter slice ID
     * "adapter.project-workspace.readonly". As with every slice, the profile ID is "cubism-"
     * followed by the version, for example "cubism-5.0.00" here. The verification IDs are written
     * out per row, so a search and replace on the pattern would not reach every row of this slice.
     */
    private static final Candidate C_PROJECT_WORKSPACE_5_0_00 = new Candidate("project-workspace", "5.0.00", "cubism-5.0.00-project-workspace.json", "cubism-5.0.00.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.0.00");
    private static final Candidate C_PROJECT_WORKSPACE_5_0_01 = new Candidate("project-workspace", "5.0.01", "cubism-5.0.01-project-workspace.json", "cubism-5.0.01.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.0.01");
    private static final Candidate C_PROJECT_WORKSPACE_5_0_02 = new Candidate("project-workspace", "5.0.02", "cubism-5.0.02-project-workspace.json", "cubism-5.0.02.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.0.02");
    private static final Candidate C_PROJECT_WORKSPACE_5_0_03 = new Candidate("project-workspace", "5.0.03", "cubism-5.0.03-project-workspace.json", "cubism-5.0.03.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.0.03");
    private static final Candidate C_PROJECT_WORKSPACE_5_0_04 = new Candidate("project-workspace", "5.0.04", "cubism-5.0.04-project-workspace.json", "cubism-5.0.04.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.0.04");
    private static final Candidate C_PROJECT_WORKSPACE_5_0_05 = new Candidate("project-workspace", "5.0.05", "cubism-5.0.05-project-workspace.json", "cubism-5.0.05.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.0.05");
    private static final Candidate C_PROJECT_WORKSPACE_5_0_06 = new Candidate("project-workspace", "5.0.06", "cubism-5.0.06-project-workspace.json", "cubism-5.0.06.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.0.06");
    private static final Candidate C_PROJECT_WORKSPACE_5_1_00 = new Candidate("project-workspace", "5.1.00", "cubism-5.1.00-project-workspace.json", "cubism-5.1.00.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.1.00");
    private static final Candidate C_PROJECT_WORKSPACE_5_1_01 = new Candidate("project-workspace", "5.1.01", "cubism-5.1.01-project-workspace.json", "cubism-5.1.01.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.1.01");
    private static final Candidate C_PROJECT_WORKSPACE_5_1_02 = new Candidate("project-workspace", "5.1.02", "cubism-5.1.02-project-workspace.json", "cubism-5.1.02.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.1.02");
    private static final Candidate C_PROJECT_WORKSPACE_5_1_03 = new Candidate("project-workspace", "5.1.03", "cubism-5.1.03-project-workspace.json", "cubism-5.1.03.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.1.03");
    private static final Candidate C_PROJECT_WORKSPACE_5_2_00 = new Candidate("project-workspace", "5.2.00", "cubism-5.2.00-project-workspace.json", "cubism-5.2.00.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.2.00");
    private static final Candidate C_PROJECT_WORKSPACE_5_2_01 = new Candidate("project-workspace", "5.2.01", "cubism-5.2.01-project-workspace.json", "cubism-5.2.01.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.2.01");
    private static final Candidate C_PROJECT_WORKSPACE_5_2_02 = new Candidate("project-workspace", "5.2.02", "cubism-5.2.02-project-workspace.json", "cubism-5.2.02.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.2.02");
    private static final Candidate C_PROJECT_WORKSPACE_5_2_03 = new Candidate("project-workspace", "5.2.03", "cubism-5.2.03-project-workspace.json", "m15.cubism-5.2.03.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.2.03");
    private static final Candidate C_PROJECT_WORKSPACE_5_3_00 = new Candidate("project-workspace", "5.3.00", "cubism-5.3.00-project-workspace.json", "cubism-5.3.00.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.3.00");
    private static final Candidate C_PROJECT_WORKSPACE_5_3_01 = new Candidate("project-workspace", "5.3.01", "cubism-5.3.01-project-workspace.json", "cubism-5.3.01.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.3.01");
    private static final Candidate C_PROJECT_WORKSPACE_5_3_02 = new Candidate("project-workspace", "5.3.02", "cubism-5.3.02-project-workspace.json", "m15.cubism-5.3.02.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.3.02");
    private static final Candidate C_PROJECT_WORKSPACE_5_3_03 = new Candidate("project-workspace", "5.3.03", "cubism-5.3.03-project-workspace.json", "m15.cubism-5.3.03.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.3.03");
    private static final Candidate C_PROJECT_WORKSPACE_5_3_04 = new Candidate("project-workspace", "5.3.04", "cubism-5.3.04-project-workspace.json", "cubism-5.3.04.project-workspace.static", "adapter.project-workspace.readonly", "cubism-5.3.04");
    /**
     * UI bounding-box overlay rows, twenty versions, all sharing the adapter slice ID
     * "adapter.editor-ui.bounding-box-overlay-button". This slice and the five other "ui-" slices
     * below all map to the "chrome" group in groupOf.
     */
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_0_00 = new Candidate("ui-bounding-box-overlay", "5.0.00", "cubism-5.0.00-ui-bounding-box-overlay.json", "cubism-5.0.00.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.0.00");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_0_01 = new Candidate("ui-bounding-box-overlay", "5.0.01", "cubism-5.0.01-ui-bounding-box-overlay.json", "cubism-5.0.01.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.0.01");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_0_02 = new Candidate("ui-bounding-box-overlay", "5.0.02", "cubism-5.0.02-ui-bounding-box-overlay.json", "cubism-5.0.02.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.0.02");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_0_03 = new Candidate("ui-bounding-box-overlay", "5.0.03", "cubism-5.0.03-ui-bounding-box-overlay.json", "cubism-5.0.03.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.0.03");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_0_04 = new Candidate("ui-bounding-box-overlay", "5.0.04", "cubism-5.0.04-ui-bounding-box-overlay.json", "cubism-5.0.04.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.0.04");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_0_05 = new Candidate("ui-bounding-box-overlay", "5.0.05", "cubism-5.0.05-ui-bounding-box-overlay.json", "cubism-5.0.05.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.0.05");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_0_06 = new Candidate("ui-bounding-box-overlay", "5.0.06", "cubism-5.0.06-ui-bounding-box-overlay.json", "cubism-5.0.06.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.0.06");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_1_00 = new Candidate("ui-bounding-box-overlay", "5.1.00", "cubism-5.1.00-ui-bounding-box-overlay.json", "cubism-5.1.00.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.1.00");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_1_01 = new Candidate("ui-bounding-box-overlay", "5.1.01", "cubism-5.1.01-ui-bounding-box-overlay.json", "cubism-5.1.01.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.1.01");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_1_02 = new Candidate("ui-bounding-box-overlay", "5.1.02", "cubism-5.1.02-ui-bounding-box-overlay.json", "cubism-5.1.02.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.1.02");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_1_03 = new Candidate("ui-bounding-box-overlay", "5.1.03", "cubism-5.1.03-ui-bounding-box-overlay.json", "cubism-5.1.03.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.1.03");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_2_00 = new Candidate("ui-bounding-box-overlay", "5.2.00", "cubism-5.2.00-ui-bounding-box-overlay.json", "cubism-5.2.00.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.2.00");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_2_01 = new Candidate("ui-bounding-box-overlay", "5.2.01", "cubism-5.2.01-ui-bounding-box-overlay.json", "cubism-5.2.01.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.2.01");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_2_02 = new Candidate("ui-bounding-box-overlay", "5.2.02", "cubism-5.2.02-ui-bounding-box-overlay.json", "cubism-5.2.02.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.2.02");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_2_03 = new Candidate("ui-bounding-box-overlay", "5.2.03", "cubism-5.2.03-ui-bounding-box-overlay.json", "cubism-5.2.03.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.2.03");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_3_00 = new Candidate("ui-bounding-box-overlay", "5.3.00", "cubism-5.3.00-ui-bounding-box-overlay.json", "cubism-5.3.00.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.3.00");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_3_01 = new Candidate("ui-bounding-box-overlay", "5.3.01", "cubism-5.3.01-ui-bounding-box-overlay.json", "cubism-5.3.01.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.3.01");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_3_02 = new Candidate("ui-bounding-box-overlay", "5.3.02", "cubism-5.3.02-ui-bounding-box-overlay.json", "cubism-5.3.02.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.3.02");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_3_03 = new Candidate("ui-bounding-box-overlay", "5.3.03", "cubism-5.3.03-ui-bounding-box-overlay.json", "cubism-5.3.03.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.3.03");
    private static final Candidate C_UI_BOUNDING_BOX_OVERLAY_5_3_04 = new Candidate("ui-bounding-box-overlay", "5.3.04", "cubism-5.3.04-ui-bounding-box-overlay.json", "cubism-5.3.04.ui-bounding-box-overlay.static", "adapter.editor-ui.bounding-box-overlay-button", "cubism-5.3.04");
    /**
     * UI control-appearance rows, twenty versions from 5.0.00, all with the adapter slice ID
     * "adapter.editor-ui.control-appearance". The slice ID "ui-control-appearance" is not the same
     * string as the hook ID "control-appearance" in the hook table, and nothing in this class
     * links the two lookups.
     */
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_0_00 = new Candidate("ui-control-appearance", "5.0.00", "cubism-5.0.00-ui-control-appearance.json", "cubism-5.0.00.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.0.00");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_0_01 = new Candidate("ui-control-appearance", "5.0.01", "cubism-5.0.01-ui-control-appearance.json", "cubism-5.0.01.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.0.01");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_0_02 = new Candidate("ui-control-appearance", "5.0.02", "cubism-5.0.02-ui-control-appearance.json", "cubism-5.0.02.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.0.02");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_0_03 = new Candidate("ui-control-appearance", "5.0.03", "cubism-5.0.03-ui-control-appearance.json", "cubism-5.0.03.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.0.03");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_0_04 = new Candidate("ui-control-appearance", "5.0.04", "cubism-5.0.04-ui-control-appearance.json", "cubism-5.0.04.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.0.04");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_0_05 = new Candidate("ui-control-appearance", "5.0.05", "cubism-5.0.05-ui-control-appearance.json", "cubism-5.0.05.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.0.05");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_0_06 = new Candidate("ui-control-appearance", "5.0.06", "cubism-5.0.06-ui-control-appearance.json", "cubism-5.0.06.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.0.06");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_1_00 = new Candidate("ui-control-appearance", "5.1.00", "cubism-5.1.00-ui-control-appearance.json", "cubism-5.1.00.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.1.00");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_1_01 = new Candidate("ui-control-appearance", "5.1.01", "cubism-5.1.01-ui-control-appearance.json", "cubism-5.1.01.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.1.01");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_1_02 = new Candidate("ui-control-appearance", "5.1.02", "cubism-5.1.02-ui-control-appearance.json", "cubism-5.1.02.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.1.02");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_1_03 = new Candidate("ui-control-appearance", "5.1.03", "cubism-5.1.03-ui-control-appearance.json", "cubism-5.1.03.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.1.03");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_2_00 = new Candidate("ui-control-appearance", "5.2.00", "cubism-5.2.00-ui-control-appearance.json", "cubism-5.2.00.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.2.00");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_2_01 = new Candidate("ui-control-appearance", "5.2.01", "cubism-5.2.01-ui-control-appearance.json", "cubism-5.2.01.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.2.01");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_2_02 = new Candidate("ui-control-appearance", "5.2.02", "cubism-5.2.02-ui-control-appearance.json", "cubism-5.2.02.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.2.02");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_2_03 = new Candidate("ui-control-appearance", "5.2.03", "cubism-5.2.03-ui-control-appearance.json", "cubism-5.2.03.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.2.03");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_3_00 = new Candidate("ui-control-appearance", "5.3.00", "cubism-5.3.00-ui-control-appearance.json", "cubism-5.3.00.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.3.00");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_3_01 = new Candidate("ui-control-appearance", "5.3.01", "cubism-5.3.01-ui-control-appearance.json", "cubism-5.3.01.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.3.01");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_3_02 = new Candidate("ui-control-appearance", "5.3.02", "cubism-5.3.02-ui-control-appearance.json", "cubism-5.3.02.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.3.02");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_3_03 = new Candidate("ui-control-appearance", "5.3.03", "cubism-5.3.03-ui-control-appearance.json", "cubism-5.3.03.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.3.03");
    private static final Candidate C_UI_CONTROL_APPEARANCE_5_3_04 = new Candidate("ui-control-appearance", "5.3.04", "cubism-5.3.04-ui-control-appearance.json", "cubism-5.3.04.ui-control-appearance.static", "adapter.editor-ui.control-appearance", "cubism-5.3.04");
    /**
     * UI embedded-panel rows, twenty versions. Each follows the first row's pattern: record
     * "cubism-5.0.00-ui-embedded-panel.json", verification
     * "cubism-5.0.00.ui-embedded-panel.static", adapter "adapter.editor-ui.embedded-panel",
     * profile "cubism-5.0.00".
     */
    private static final Candidate C_UI_EMBEDDED_PANEL_5_0_00 = new Candidate("ui-embedded-panel", "5.0.00", "cubism-5.0.00-ui-embedded-panel.json", "cubism-5.0.00.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.0.00");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_0_01 = new Candidate("ui-embedded-panel", "5.0.01", "cubism-5.0.01-ui-embedded-panel.json", "cubism-5.0.01.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.0.01");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_0_02 = new Candidate("ui-embedded-panel", "5.0.02", "cubism-5.0.02-ui-embedded-panel.json", "cubism-5.0.02.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.0.02");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_0_03 = new Candidate("ui-embedded-panel", "5.0.03", "cubism-5.0.03-ui-embedded-panel.json", "cubism-5.0.03.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.0.03");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_0_04 = new Candidate("ui-embedded-panel", "5.0.04", "cubism-5.0.04-ui-embedded-panel.json", "cubism-5.0.04.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.0.04");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_0_05 = new Candidate("ui-embedded-panel", "5.0.05", "cubism-5.0.05-ui-embedded-panel.json", "cubism-5.0.05.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.0.05");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_0_06 = new Candidate("ui-embedded-panel", "5.0.06", "cubism-5.0.06-ui-embedded-panel.json", "cubism-5.0.06.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.0.06");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_1_00 = new Candidate("ui-embedded-panel", "5.1.00", "cubism-5.1.00-ui-embedded-panel.json", "cubism-5.1.00.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.1.00");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_1_01 = new Candidate("ui-embedded-panel", "5.1.01", "cubism-5.1.01-ui-embedded-panel.json", "cubism-5.1.01.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.1.01");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_1_02 = new Candidate("ui-embedded-panel", "5.1.02", "cubism-5.1.02-ui-embedded-panel.json", "cubism-5.1.02.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.1.02");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_1_03 = new Candidate("ui-embedded-panel", "5.1.03", "cubism-5.1.03-ui-embedded-panel.json", "cubism-5.1.03.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.1.03");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_2_00 = new Candidate("ui-embedded-panel", "5.2.00", "cubism-5.2.00-ui-embedded-panel.json", "cubism-5.2.00.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.2.00");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_2_01 = new Candidate("ui-embedded-panel", "5.2.01", "cubism-5.2.01-ui-embedded-panel.json", "cubism-5.2.01.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.2.01");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_2_02 = new Candidate("ui-embedded-panel", "5.2.02", "cubism-5.2.02-ui-embedded-panel.json", "cubism-5.2.02.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.2.02");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_2_03 = new Candidate("ui-embedded-panel", "5.2.03", "cubism-5.2.03-ui-embedded-panel.json", "cubism-5.2.03.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.2.03");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_3_00 = new Candidate("ui-embedded-panel", "5.3.00", "cubism-5.3.00-ui-embedded-panel.json", "cubism-5.3.00.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.3.00");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_3_01 = new Candidate("ui-embedded-panel", "5.3.01", "cubism-5.3.01-ui-embedded-panel.json", "cubism-5.3.01.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.3.01");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_3_02 = new Candidate("ui-embedded-panel", "5.3.02", "cubism-5.3.02-ui-embedded-panel.json", "cubism-5.3.02.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.3.02");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_3_03 = new Candidate("ui-embedded-panel", "5.3.03", "cubism-5.3.03-ui-embedded-panel.json", "cubism-5.3.03.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.3.03");
    private static final Candidate C_UI_EMBEDDED_PANEL_5_3_04 = new Candidate("ui-embedded-panel", "5.3.04", "cubism-5.3.04-ui-embedded-panel.json", "cubism-5.3.04.ui-embedded-panel.static", "adapter.editor-ui.embedded-panel", "cubism-5.3.04");
    /**
     * UI main-toolbar rows, twenty versions from 5.0.00 to 5.3.04, all sharing the adapter slice
     * ID "adapter.editor-ui.main-toolbar". They reach callers only through
     * CANDIDATES_UI_MAIN_TOOLBAR, so a new version row must also be added there.
     */
    private static final Candidate C_UI_MAIN_TOOLBAR_5_0_00 = new Candidate("ui-main-toolbar", "5.0.00", "cubism-5.0.00-ui-main-toolbar.json", "cubism-5.0.00.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.0.00");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_0_01 = new Candidate("ui-main-toolbar", "5.0.01", "cubism-5.0.01-ui-main-toolbar.json", "cubism-5.0.01.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.0.01");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_0_02 = new Candidate("ui-main-toolbar", "5.0.02", "cubism-5.0.02-ui-main-toolbar.json", "cubism-5.0.02.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.0.02");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_0_03 = new Candidate("ui-main-toolbar", "5.0.03", "cubism-5.0.03-ui-main-toolbar.json", "cubism-5.0.03.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.0.03");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_0_04 = new Candidate("ui-main-toolbar", "5.0.04", "cubism-5.0.04-ui-main-toolbar.json", "cubism-5.0.04.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.0.04");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_0_05 = new Candidate("ui-main-toolbar", "5.0.05", "cubism-5.0.05-ui-main-toolbar.json", "cubism-5.0.05.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.0.05");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_0_06 = new Candidate("ui-main-toolbar", "5.0.06", "cubism-5.0.06-ui-main-toolbar.json", "cubism-5.0.06.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.0.06");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_1_00 = new Candidate("ui-main-toolbar", "5.1.00", "cubism-5.1.00-ui-main-toolbar.json", "cubism-5.1.00.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.1.00");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_1_01 = new Candidate("ui-main-toolbar", "5.1.01", "cubism-5.1.01-ui-main-toolbar.json", "cubism-5.1.01.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.1.01");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_1_02 = new Candidate("ui-main-toolbar", "5.1.02", "cubism-5.1.02-ui-main-toolbar.json", "cubism-5.1.02.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.1.02");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_1_03 = new Candidate("ui-main-toolbar", "5.1.03", "cubism-5.1.03-ui-main-toolbar.json", "cubism-5.1.03.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.1.03");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_2_00 = new Candidate("ui-main-toolbar", "5.2.00", "cubism-5.2.00-ui-main-toolbar.json", "cubism-5.2.00.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.2.00");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_2_01 = new Candidate("ui-main-toolbar", "5.2.01", "cubism-5.2.01-ui-main-toolbar.json", "cubism-5.2.01.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.2.01");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_2_02 = new Candidate("ui-main-toolbar", "5.2.02", "cubism-5.2.02-ui-main-toolbar.json", "cubism-5.2.02.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.2.02");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_2_03 = new Candidate("ui-main-toolbar", "5.2.03", "cubism-5.2.03-ui-main-toolbar.json", "cubism-5.2.03.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.2.03");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_3_00 = new Candidate("ui-main-toolbar", "5.3.00", "cubism-5.3.00-ui-main-toolbar.json", "cubism-5.3.00.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.3.00");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_3_01 = new Candidate("ui-main-toolbar", "5.3.01", "cubism-5.3.01-ui-main-toolbar.json", "cubism-5.3.01.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.3.01");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_3_02 = new Candidate("ui-main-toolbar", "5.3.02", "cubism-5.3.02-ui-main-toolbar.json", "cubism-5.3.02.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.3.02");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_3_03 = new Candidate("ui-main-toolbar", "5.3.03", "cubism-5.3.03-ui-main-toolbar.json", "cubism-5.3.03.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.3.03");
    private static final Candidate C_UI_MAIN_TOOLBAR_5_3_04 = new Candidate("ui-main-toolbar", "5.3.04", "cubism-5.3.04-ui-main-toolbar.json", "cubism-5.3.04.ui-main-toolbar.static", "adapter.editor-ui.main-toolbar", "cubism-5.3.04");
    /**
     * UI status-bar rows, twenty versions, all using the adapter slice ID
     * "adapter.editor-ui.status-bar". Like the other per-slice runs, the constants are listed in
     * ascending version order, and the array repeats that order.
     */
    private static final Candidate C_UI_STATUS_BAR_5_0_00 = new Candidate("ui-status-bar", "5.0.00", "cubism-5.0.00-ui-status-bar.json", "cubism-5.0.00.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.0.00");
    private static final Candidate C_UI_STATUS_BAR_5_0_01 = new Candidate("ui-status-bar", "5.0.01", "cubism-5.0.01-ui-status-bar.json", "cubism-5.0.01.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.0.01");
    private static final Candidate C_UI_STATUS_BAR_5_0_02 = new Candidate("ui-status-bar", "5.0.02", "cubism-5.0.02-ui-status-bar.json", "cubism-5.0.02.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.0.02");
    private static final Candidate C_UI_STATUS_BAR_5_0_03 = new Candidate("ui-status-bar", "5.0.03", "cubism-5.0.03-ui-status-bar.json", "cubism-5.0.03.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.0.03");
    private static final Candidate C_UI_STATUS_BAR_5_0_04 = new Candidate("ui-status-bar", "5.0.04", "cubism-5.0.04-ui-status-bar.json", "cubism-5.0.04.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.0.04");
    private static final Candidate C_UI_STATUS_BAR_5_0_05 = new Candidate("ui-status-bar", "5.0.05", "cubism-5.0.05-ui-status-bar.json", "cubism-5.0.05.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.0.05");
    private static final Candidate C_UI_STATUS_BAR_5_0_06 = new Candidate("ui-status-bar", "5.0.06", "cubism-5.0.06-ui-status-bar.json", "cubism-5.0.06.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.0.06");
    private static final Candidate C_UI_STATUS_BAR_5_1_00 = new Candidate("ui-status-bar", "5.1.00", "cubism-5.1.00-ui-status-bar.json", "cubism-5.1.00.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.1.00");
    private static final Candidate C_UI_STATUS_BAR_5_1_01 = new Candidate("ui-status-bar", "5.1.01", "cubism-5.1.01-ui-status-bar.json", "cubism-5.1.01.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.1.01");
    private static final Candidate C_UI_STATUS_BAR_5_1_02 = new Candidate("ui-status-bar", "5.1.02", "cubism-5.1.02-ui-status-bar.json", "cubism-5.1.02.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.1.02");
    private static final Candidate C_UI_STATUS_BAR_5_1_03 = new Candidate("ui-status-bar", "5.1.03", "cubism-5.1.03-ui-status-bar.json", "cubism-5.1.03.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.1.03");
    private static final Candidate C_UI_STATUS_BAR_5_2_00 = new Candidate("ui-status-bar", "5.2.00", "cubism-5.2.00-ui-status-bar.json", "cubism-5.2.00.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.2.00");
    private static final Candidate C_UI_STATUS_BAR_5_2_01 = new Candidate("ui-status-bar", "5.2.01", "cubism-5.2.01-ui-status-bar.json", "cubism-5.2.01.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.2.01");
    private static final Candidate C_UI_STATUS_BAR_5_2_02 = new Candidate("ui-status-bar", "5.2.02", "cubism-5.2.02-ui-status-bar.json", "cubism-5.2.02.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.2.02");
    private static final Candidate C_UI_STATUS_BAR_5_2_03 = new Candidate("ui-status-bar", "5.2.03", "cubism-5.2.03-ui-status-bar.json", "cubism-5.2.03.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.2.03");
    private static final Candidate C_UI_STATUS_BAR_5_3_00 = new Candidate("ui-status-bar", "5.3.00", "cubism-5.3.00-ui-status-bar.json", "cubism-5.3.00.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.3.00");
    private static final Candidate C_UI_STATUS_BAR_5_3_01 = new Candidate("ui-status-bar", "5.3.01", "cubism-5.3.01-ui-status-bar.json", "cubism-5.3.01.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.3.01");
    private static final Candidate C_UI_STATUS_BAR_5_3_02 = new Candidate("ui-status-bar", "5.3.02", "cubism-5.3.02-ui-status-bar.json", "cubism-5.3.02.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.3.02");
    private static final Candidate C_UI_STATUS_BAR_5_3_03 = new Candidate("ui-status-bar", "5.3.03", "cubism-5.3.03-ui-status-bar.json", "cubism-5.3.03.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.3.03");
    private static final Candidate C_UI_STATUS_BAR_5_3_04 = new Candidate("ui-status-bar", "5.3.04", "cubism-5.3.04-ui-status-bar.json", "cubism-5.3.04.ui-status-bar.static", "adapter.editor-ui.status-bar", "cubism-5.3.04");
    /**
     * UI top-menu rows start at 5.1.00 rather than 5.0.00, giving thirteen rows; only autobackup
     * has the same range. candidates("ui-top-menu") therefore has no 5.0.x entry. A caller asking
     * for a 5.0.x top-menu candidate finds none in the returned list.
     */
    private static final Candidate C_UI_TOP_MENU_5_1_00 = new Candidate("ui-top-menu", "5.1.00", "cubism-5.1.00-ui-top-menu.json", "cubism-5.1.00.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.1.00");
    private static final Candidate C_UI_TOP_MENU_5_1_01 = new Candidate("ui-top-menu", "5.1.01", "cubism-5.1.01-ui-top-menu.json", "cubism-5.1.01.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.1.01");
    private static final Candidate C_UI_TOP_MENU_5_1_02 = new Candidate("ui-top-menu", "5.1.02", "cubism-5.1.02-ui-top-menu.json", "cubism-5.1.02.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.1.02");
    private static final Candidate C_UI_TOP_MENU_5_1_03 = new Candidate("ui-top-menu", "5.1.03", "cubism-5.1.03-ui-top-menu.json", "cubism-5.1.03.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.1.03");
    private static final Candidate C_UI_TOP_MENU_5_2_00 = new Candidate("ui-top-menu", "5.2.00", "cubism-5.2.00-ui-top-menu.json", "cubism-5.2.00.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.2.00");
    private static final Candidate C_UI_TOP_MENU_5_2_01 = new Candidate("ui-top-menu", "5.2.01", "cubism-5.2.01-ui-top-menu.json", "cubism-5.2.01.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.2.01");
    private static final Candidate C_UI_TOP_MENU_5_2_02 = new Candidate("ui-top-menu", "5.2.02", "cubism-5.2.02-ui-top-menu.json", "cubism-5.2.02.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.2.02");
    private static final Candidate C_UI_TOP_MENU_5_2_03 = new Candidate("ui-top-menu", "5.2.03", "cubism-5.2.03-ui-top-menu.json", "cubism-5.2.03.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.2.03");
    private static final Candidate C_UI_TOP_MENU_5_3_00 = new Candidate("ui-top-menu", "5.3.00", "cubism-5.3.00-ui-top-menu.json", "cubism-5.3.00.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.3.00");
    private static final Candidate C_UI_TOP_MENU_5_3_01 = new Candidate("ui-top-menu", "5.3.01", "cubism-5.3.01-ui-top-menu.json", "cubism-5.3.01.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.3.01");
    private static final Candidate C_UI_TOP_MENU_5_3_02 = new Candidate("ui-top-menu", "5.3.02", "cubism-5.3.02-ui-top-menu.json", "cubism-5.3.02.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.3.02");
    private static final Candidate C_UI_TOP_MENU_5_3_03 = new Candidate("ui-top-menu", "5.3.03", "cubism-5.3.03-ui-top-menu.json", "cubism-5.3.03.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.3.03");
    private static final Candidate C_UI_TOP_MENU_5_3_04 = new Candidate("ui-top-menu", "5.3.04", "cubism-5.3.04-ui-top-menu.json", "cubism-5.3.04.ui-top-menu.static", "adapter.editor-ui.top-menu", "cubism-5.3.04");
    /**
     * Workspace-control rows, twenty versions. The adapter slice ID is a per-row literal here too.
     * Most rows carry "adapter.workspace.control.v5_3", but the 5.2.03 row carries
     * "adapter.workspace.control.v5_2", so this slice's adapter has to be read from the chosen row
     * and not assumed to be one value.
     */
    private static final Candidate C_WORKSPACE_CONTROL_5_0_00 = new Candidate("workspace-control", "5.0.00", "cubism-5.0.00-workspace-control.json", "cubism-5.0.00.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.0.00");
    private static final Candidate C_WORKSPACE_CONTROL_5_0_01 = new Candidate("workspace-control", "5.0.01", "cubism-5.0.01-workspace-control.json", "cubism-5.0.01.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.0.01");
    private static final Candidate C_WORKSPACE_CONTROL_5_0_02 = new Candidate("workspace-control", "5.0.02", "cubism-5.0.02-workspace-control.json", "cubism-5.0.02.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.0.02");
    private static final Candidate C_WORKSPACE_CONTROL_5_0_03 = new Candidate("workspace-control", "5.0.03", "cubism-5.0.03-workspace-control.json", "cubism-5.0.03.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.0.03");
    private static final Candidate C_WORKSPACE_CONTROL_5_0_04 = new Candidate("workspace-control", "5.0.04", "cubism-5.0.04-workspace-control.json", "cubism-5.0.04.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.0.04");
    private static final Candidate C_WORKSPACE_CONTROL_5_0_05 = new Candidate("workspace-control", "5.0.05", "cubism-5.0.05-workspace-control.json", "cubism-5.0.05.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.0.05");
    private static final Candidate C_WORKSPACE_CONTROL_5_0_06 = new Candidate("workspace-control", "5.0.06", "cubism-5.0.06-workspace-control.json", "cubism-5.0.06.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.0.06");
    private static final Candidate C_WORKSPACE_CONTROL_5_1_00 = new Candidate("workspace-control", "5.1.00", "cubism-5.1.00-workspace-control.json", "cubism-5.1.00.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.1.00");
    private static final Candidate C_WORKSPACE_CONTROL_5_1_01 = new Candidate("workspace-control", "5.1.01", "cubism-5.1.01-workspace-control.json", "cubism-5.1.01.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.1.01");
    private static final Candidate C_WORKSPACE_CONTROL_5_1_02 = new Candidate("workspace-control", "5.1.02", "cubism-5.1.02-workspace-control.json", "cubism-5.1.02.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.1.02");
    private static final Candidate C_WORKSPACE_CONTROL_5_1_03 = new Candidate("workspace-control", "5.1.03", "cubism-5.1.03-workspace-control.json", "cubism-5.1.03.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.1.03");
    private static final Candidate C_WORKSPACE_CONTROL_5_2_00 = new Candidate("workspace-control", "5.2.00", "cubism-5.2.00-workspace-control.json", "cubism-5.2.00.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.2.00");
    private static final Candidate C_WORKSPACE_CONTROL_5_2_01 = new Candidate("workspace-control", "5.2.01", "cubism-5.2.01-workspace-control.json", "cubism-5.2.01.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.2.01");
    private static final Candidate C_WORKSPACE_CONTROL_5_2_02 = new Candidate("workspace-control", "5.2.02", "cubism-5.2.02-workspace-control.json", "cubism-5.2.02.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.2.02");
    private static final Candidate C_WORKSPACE_CONTROL_5_2_03 = new Candidate("workspace-control", "5.2.03", "cubism-5.2.03-workspace-control.json", "m.workspace-5.2.03.control.static", "adapter.workspace.control.v5_2", "cubism-5.2.03");
    private static final Candidate C_WORKSPACE_CONTROL_5_3_00 = new Candidate("workspace-control", "5.3.00", "cubism-5.3.00-workspace-control.json", "cubism-5.3.00.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.3.00");
    private static final Candidate C_WORKSPACE_CONTROL_5_3_01 = new Candidate("workspace-control", "5.3.01", "cubism-5.3.01-workspace-control.json", "cubism-5.3.01.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.3.01");
    private static final Candidate C_WORKSPACE_CONTROL_5_3_02 = new Candidate("workspace-control", "5.3.02", "cubism-5.3.02-workspace-control.json", "m.workspace-5.3.02.control.static", "adapter.workspace.control.v5_3", "cubism-5.3.02");
    private static final Candidate C_WORKSPACE_CONTROL_5_3_03 = new Candidate("workspace-control", "5.3.03", "cubism-5.3.03-workspace-control.json", "m.workspace-5.3.03.control.static", "adapter.workspace.control.v5_3", "cubism-5.3.03");
    /**
     * Last constant of the table. Adding a version takes three steps: declare a constant, then
     * place it in its slice's array in version order. A constant that is declared but left out of
     * the array is never returned. A new slice also needs an entry in buildIndex and a case in
     * groupOf; without that case, groupOf returns the slice ID itself.
     */
    private static final Candidate C_WORKSPACE_CONTROL_5_3_04 = new Candidate("workspace-control", "5.3.04", "cubism-5.3.04-workspace-control.json", "cubism-5.3.04.workspace-control.static", "adapter.workspace.control.v5_3", "cubism-5.3.04");

    // === slice ごとの候補配列 ===
    private static final Candidate[] CANDIDATES_AUTOBACKUP = {
        C_AUTOBACKUP_5_1_00, C_AUTOBACKUP_5_1_01, C_AUTOBACKUP_5_1_02, C_AUTOBACKUP_5_1_03, C_AUTOBACKUP_5_2_00, C_AUTOBACKUP_5_2_01, C_AUTOBACKUP_5_2_02, C_AUTOBACKUP_5_2_03, C_AUTOBACKUP_5_3_00, C_AUTOBACKUP_5_3_01, C_AUTOBACKUP_5_3_02, C_AUTOBACKUP_5_3_03, C_AUTOBACKUP_5_3_04,
    };
    /**
     * Clipmask's twenty rows in ascending version order; candidates("clipmask") returns them in
     * exactly this order. buildIndex registers the array under the key "clipmask", and that key
     * has to match the sliceId inside each row. Nothing compares them, so a row placed in the
     * wrong array would be returned for the wrong slice.
     */
    private static final Candidate[] CANDIDATES_CLIPMASK = {
        C_CLIPMASK_5_0_00, C_CLIPMASK_5_0_01, C_CLIPMASK_5_0_02, C_CLIPMASK_5_0_03, C_CLIPMASK_5_0_04, C_CLIPMASK_5_0_05, C_CLIPMASK_5_0_06, C_CLIPMASK_5_1_00, C_CLIPMASK_5_1_01, C_CLIPMASK_5_1_02, C_CLIPMASK_5_1_03, C_CLIPMASK_5_2_00, C_CLIPMASK_5_2_01, C_CLIPMASK_5_2_02, C_CLIPMASK_5_2_03, C_CLIPMASK_5_3_00, C_CLIPMASK_5_3_01, C_CLIPMASK_5_3_02, C_CLIPMASK_5_3_03, C_CLIPMASK_5_3_04,
    };
    /**
     * Twenty core-model-read rows. Index 0 is 5.0.00 and index 19 is 5.3.04, so
     * candidates("core-model-read").get(0) is the 5.0.00 row. Callers that pick the first or last
     * element rely on this ordering.
     */
    private static final Candidate[] CANDIDATES_CORE_MODEL_READ = {
        C_CORE_MODEL_READ_5_0_00, C_CORE_MODEL_READ_5_0_01, C_CORE_MODEL_READ_5_0_02, C_CORE_MODEL_READ_5_0_03, C_CORE_MODEL_READ_5_0_04, C_CORE_MODEL_READ_5_0_05, C_CORE_MODEL_READ_5_0_06, C_CORE_MODEL_READ_5_1_00, C_CORE_MODEL_READ_5_1_01, C_CORE_MODEL_READ_5_1_02, C_CORE_MODEL_READ_5_1_03, C_CORE_MODEL_READ_5_2_00, C_CORE_MODEL_READ_5_2_01, C_CORE_MODEL_READ_5_2_02, C_CORE_MODEL_READ_5_2_03, C_CORE_MODEL_READ_5_3_00, C_CORE_MODEL_READ_5_3_01, C_CORE_MODEL_READ_5_3_02, C_CORE_MODEL_READ_5_3_03, C_CORE_MODEL_READ_5_3_04,
    };
    /**
     * Editor-model array. It holds references to the same Candidate instances as the constants
     * above. Records are immutable, so sharing an instance between a constant and a list cannot
     * change what either one reports.
     */
    private static final Candidate[] CANDIDATES_EDITOR_MODEL = {
        C_EDITOR_MODEL_5_0_00, C_EDITOR_MODEL_5_0_01, C_EDITOR_MODEL_5_0_02, C_EDITOR_MODEL_5_0_03, C_EDITOR_MODEL_5_0_04, C_EDITOR_MODEL_5_0_05, C_EDITOR_MODEL_5_0_06, C_EDITOR_MODEL_5_1_00, C_EDITOR_MODEL_5_1_01, C_EDITOR_MODEL_5_1_02, C_EDITOR_MODEL_5_1_03, C_EDITOR_MODEL_5_2_00, C_EDITOR_MODEL_5_2_01, C_EDITOR_MODEL_5_2_02, C_EDITOR_MODEL_5_2_03, C_EDITOR_MODEL_5_3_00, C_EDITOR_MODEL_5_3_01, C_EDITOR_MODEL_5_3_02, C_EDITOR_MODEL_5_3_03, C_EDITOR_MODEL_5_3_04,
    };
    /**
     * Twenty performance-render-scene rows, 5.0.00 through 5.3.04. The array is private and is
     * handed out only as an unmodifiable list, so callers cannot reorder or replace its elements.
     */
    private static final Candidate[] CANDIDATES_PERFORMANCE_RENDER_SCENE = {
        C_PERFORMANCE_RENDER_SCENE_5_0_00, C_PERFORMANCE_RENDER_SCENE_5_0_01, C_PERFORMANCE_RENDER_SCENE_5_0_02, C_PERFORMANCE_RENDER_SCENE_5_0_03, C_PERFORMANCE_RENDER_SCENE_5_0_04, C_PERFORMANCE_RENDER_SCENE_5_0_05, C_PERFORMANCE_RENDER_SCENE_5_0_06, C_PERFORMANCE_RENDER_SCENE_5_1_00, C_PERFORMANCE_RENDER_SCENE_5_1_01, C_PERFORMANCE_RENDER_SCENE_5_1_02, C_PERFORMANCE_RENDER_SCENE_5_1_03, C_PERFORMANCE_RENDER_SCENE_5_2_00, C_PERFORMANCE_RENDER_SCENE_5_2_01, C_PERFORMANCE_RENDER_SCENE_5_2_02, C_PERFORMANCE_RENDER_SCENE_5_2_03, C_PERFORMANCE_RENDER_SCENE_5_3_00, C_PERFORMANCE_RENDER_SCENE_5_3_01, C_PERFORMANCE_RENDER_SCENE_5_3_02, C_PERFORMANCE_RENDER_SCENE_5_3_03, C_PERFORMANCE_RENDER_SCENE_5_3_04,
    };
    /**
     * Project-workspace array, twenty rows in version order. The array is registered in buildIndex
     * under "project-workspace", and groupOf puts that slice in the "document" group.
     */
    private static final Candidate[] CANDIDATES_PROJECT_WORKSPACE = {
        C_PROJECT_WORKSPACE_5_0_00, C_PROJECT_WORKSPACE_5_0_01, C_PROJECT_WORKSPACE_5_0_02, C_PROJECT_WORKSPACE_5_0_03, C_PROJECT_WORKSPACE_5_0_04, C_PROJECT_WORKSPACE_5_0_05, C_PROJECT_WORKSPACE_5_0_06, C_PROJECT_WORKSPACE_5_1_00, C_PROJECT_WORKSPACE_5_1_01, C_PROJECT_WORKSPACE_5_1_02, C_PROJECT_WORKSPACE_5_1_03, C_PROJECT_WORKSPACE_5_2_00, C_PROJECT_WORKSPACE_5_2_01, C_PROJECT_WORKSPACE_5_2_02, C_PROJECT_WORKSPACE_5_2_03, C_PROJECT_WORKSPACE_5_3_00, C_PROJECT_WORKSPACE_5_3_01, C_PROJECT_WORKSPACE_5_3_02, C_PROJECT_WORKSPACE_5_3_03, C_PROJECT_WORKSPACE_5_3_04,
    };
    /**
     * Twenty ui-bounding-box-overlay rows. The trailing comma after the last element is legal in a
     * Java array initializer, so a new version can be appended without touching the previous
     * element.
     */
    private static final Candidate[] CANDIDATES_UI_BOUNDING_BOX_OVERLAY = {
        C_UI_BOUNDING_BOX_OVERLAY_5_0_00, C_UI_BOUNDING_BOX_OVERLAY_5_0_01, C_UI_BOUNDING_BOX_OVERLAY_5_0_02, C_UI_BOUNDING_BOX_OVERLAY_5_0_03, C_UI_BOUNDING_BOX_OVERLAY_5_0_04, C_UI_BOUNDING_BOX_OVERLAY_5_0_05, C_UI_BOUNDING_BOX_OVERLAY_5_0_06, C_UI_BOUNDING_BOX_OVERLAY_5_1_00, C_UI_BOUNDING_BOX_OVERLAY_5_1_01, C_UI_BOUNDING_BOX_OVERLAY_5_1_02, C_UI_BOUNDING_BOX_OVERLAY_5_1_03, C_UI_BOUNDING_BOX_OVERLAY_5_2_00, C_UI_BOUNDING_BOX_OVERLAY_5_2_01, C_UI_BOUNDING_BOX_OVERLAY_5_2_02, C_UI_BOUNDING_BOX_OVERLAY_5_2_03, C_UI_BOUNDING_BOX_OVERLAY_5_3_00, C_UI_BOUNDING_BOX_OVERLAY_5_3_01, C_UI_BOUNDING_BOX_OVERLAY_5_3_02, C_UI_BOUNDING_BOX_OVERLAY_5_3_03, C_UI_BOUNDING_BOX_OVERLAY_5_3_04,
    };
    /**
     * Ui-control-appearance array, twenty rows from 5.0.00 to 5.3.04. The order of the entries
     * matters, not their count: list positions returned to callers come directly from this order.
     */
    private static final Candidate[] CANDIDATES_UI_CONTROL_APPEARANCE = {
        C_UI_CONTROL_APPEARANCE_5_0_00, C_UI_CONTROL_APPEARANCE_5_0_01, C_UI_CONTROL_APPEARANCE_5_0_02, C_UI_CONTROL_APPEARANCE_5_0_03, C_UI_CONTROL_APPEARANCE_5_0_04, C_UI_CONTROL_APPEARANCE_5_0_05, C_UI_CONTROL_APPEARANCE_5_0_06, C_UI_CONTROL_APPEARANCE_5_1_00, C_UI_CONTROL_APPEARANCE_5_1_01, C_UI_CONTROL_APPEARANCE_5_1_02, C_UI_CONTROL_APPEARANCE_5_1_03, C_UI_CONTROL_APPEARANCE_5_2_00, C_UI_CONTROL_APPEARANCE_5_2_01, C_UI_CONTROL_APPEARANCE_5_2_02, C_UI_CONTROL_APPEARANCE_5_2_03, C_UI_CONTROL_APPEARANCE_5_3_00, C_UI_CONTROL_APPEARANCE_5_3_01, C_UI_CONTROL_APPEARANCE_5_3_02, C_UI_CONTROL_APPEARANCE_5_3_03, C_UI_CONTROL_APPEARANCE_5_3_04,
    };
    /**
     * Twenty ui-embedded-panel rows in ascending version order. If a row is inserted out of order,
     * candidates returns it out of order too, because no sorting happens anywhere in this class.
     */
    private static final Candidate[] CANDIDATES_UI_EMBEDDED_PANEL = {
        C_UI_EMBEDDED_PANEL_5_0_00, C_UI_EMBEDDED_PANEL_5_0_01, C_UI_EMBEDDED_PANEL_5_0_02, C_UI_EMBEDDED_PANEL_5_0_03, C_UI_EMBEDDED_PANEL_5_0_04, C_UI_EMBEDDED_PANEL_5_0_05, C_UI_EMBEDDED_PANEL_5_0_06, C_UI_EMBEDDED_PANEL_5_1_00, C_UI_EMBEDDED_PANEL_5_1_01, C_UI_EMBEDDED_PANEL_5_1_02, C_UI_EMBEDDED_PANEL_5_1_03, C_UI_EMBEDDED_PANEL_5_2_00, C_UI_EMBEDDED_PANEL_5_2_01, C_UI_EMBEDDED_PANEL_5_2_02, C_UI_EMBEDDED_PANEL_5_2_03, C_UI_EMBEDDED_PANEL_5_3_00, C_UI_EMBEDDED_PANEL_5_3_01, C_UI_EMBEDDED_PANEL_5_3_02, C_UI_EMBEDDED_PANEL_5_3_03, C_UI_EMBEDDED_PANEL_5_3_04,
    };
    /**
     * Ui-main-toolbar array, twenty rows. candidates("ui-main-toolbar") returns a list of size 20
     * whose element at index 7 is the 5.1.00 row, since seven 5.0.x rows come first.
     */
    private static final Candidate[] CANDIDATES_UI_MAIN_TOOLBAR = {
        C_UI_MAIN_TOOLBAR_5_0_00, C_UI_MAIN_TOOLBAR_5_0_01, C_UI_MAIN_TOOLBAR_5_0_02, C_UI_MAIN_TOOLBAR_5_0_03, C_UI_MAIN_TOOLBAR_5_0_04, C_UI_MAIN_TOOLBAR_5_0_05, C_UI_MAIN_TOOLBAR_5_0_06, C_UI_MAIN_TOOLBAR_5_1_00, C_UI_MAIN_TOOLBAR_5_1_01, C_UI_MAIN_TOOLBAR_5_1_02, C_UI_MAIN_TOOLBAR_5_1_03, C_UI_MAIN_TOOLBAR_5_2_00, C_UI_MAIN_TOOLBAR_5_2_01, C_UI_MAIN_TOOLBAR_5_2_02, C_UI_MAIN_TOOLBAR_5_2_03, C_UI_MAIN_TOOLBAR_5_3_00, C_UI_MAIN_TOOLBAR_5_3_01, C_UI_MAIN_TOOLBAR_5_3_02, C_UI_MAIN_TOOLBAR_5_3_03, C_UI_MAIN_TOOLBAR_5_3_04,
    };
    /**
     * Twenty ui-status-bar rows, registered under "ui-status-bar". A typo in that key would leave
     * this array unreachable, and candidates("ui-status-bar") would return an empty list with no
     * error.
     */
    private static final Candidate[] CANDIDATES_UI_STATUS_BAR = {
        C_UI_STATUS_BAR_5_0_00, C_UI_STATUS_BAR_5_0_01, C_UI_STATUS_BAR_5_0_02, C_UI_STATUS_BAR_5_0_03, C_UI_STATUS_BAR_5_0_04, C_UI_STATUS_BAR_5_0_05, C_UI_STATUS_BAR_5_0_06, C_UI_STATUS_BAR_5_1_00, C_UI_STATUS_BAR_5_1_01, C_UI_STATUS_BAR_5_1_02, C_UI_STATUS_BAR_5_1_03, C_UI_STATUS_BAR_5_2_00, C_UI_STATUS_BAR_5_2_01, C_UI_STATUS_BAR_5_2_02, C_UI_STATUS_BAR_5_2_03, C_UI_STATUS_BAR_5_3_00, C_UI_STATUS_BAR_5_3_01, C_UI_STATUS_BAR_5_3_02, C_UI_STATUS_BAR_5_3_03, C_UI_STATUS_BAR_5_3_04,
    };
    /**
     * Thirteen ui-top-menu rows, starting at 5.1.00. Index 0 is therefore the 5.1.00 row, not a
     * 5.0.00 row as in most other arrays, so positions in the returned list do not line up across
     * slices.
     */
    private static final Candidate[] CANDIDATES_UI_TOP_MENU = {
        C_UI_TOP_MENU_5_1_00, C_UI_TOP_MENU_5_1_01, C_UI_TOP_MENU_5_1_02, C_UI_TOP_MENU_5_1_03, C_UI_TOP_MENU_5_2_00, C_UI_TOP_MENU_5_2_01, C_UI_TOP_MENU_5_2_02, C_UI_TOP_MENU_5_2_03, C_UI_TOP_MENU_5_3_00, C_UI_TOP_MENU_5_3_01, C_UI_TOP_MENU_5_3_02, C_UI_TOP_MENU_5_3_03, C_UI_TOP_MENU_5_3_04,
    };
    /**
     * Twenty workspace-control rows, 5.0.00 through 5.3.04. This is the last array, and it must
     * stay declared before BY_SLICE so it is already set when buildIndex reads it.
     */
    private static final Candidate[] CANDIDATES_WORKSPACE_CONTROL = {
        C_WORKSPACE_CONTROL_5_0_00, C_WORKSPACE_CONTROL_5_0_01, C_WORKSPACE_CONTROL_5_0_02, C_WORKSPACE_CONTROL_5_0_03, C_WORKSPACE_CONTROL_5_0_04, C_WORKSPACE_CONTROL_5_0_05, C_WORKSPACE_CONTROL_5_0_06, C_WORKSPACE_CONTROL_5_1_00, C_WORKSPACE_CONTROL_5_1_01, C_WORKSPACE_CONTROL_5_1_02, C_WORKSPACE_CONTROL_5_1_03, C_WORKSPACE_CONTROL_5_2_00, C_WORKSPACE_CONTROL_5_2_01, C_WORKSPACE_CONTROL_5_2_02, C_WORKSPACE_CONTROL_5_2_03, C_WORKSPACE_CONTROL_5_3_00, C_WORKSPACE_CONTROL_5_3_01, C_WORKSPACE_CONTROL_5_3_02, C_WORKSPACE_CONTROL_5_3_03, C_WORKSPACE_CONTROL_5_3_04,
    };

    /**
     * Built by a method call, not a field initializer, so Java's forward-reference check does not
     * protect it. If it were moved above the arrays, buildIndex would run while the array fields
     * were still null. The map would then store null values, and candidates would return an empty
     * list for every slice, because it treats a null entry as an unknown slice.
     */
    private static final Map<String, Candidate[]> BY_SLICE = buildIndex();

    /**
     * Builds the slice index once, during class initialization. The keys are inserted in
     * alphabetical order, and LinkedHashMap keeps insertion order, which fixes the order that
     * slices() reports. The result covers all thirteen per-slice arrays.
     */
    private static Map<String, Candidate[]> buildIndex() {
        // LinkedHashMap is used for its predictable iteration order; a HashMap would make the
        // order of slices() unspecified.
        Map<String, Candidate[]> index = new LinkedHashMap<>();
        // Putting the same key twice would silently replace the earlier array while keeping the
        // key's original position. Duplicate slice keys are therefore not reported; each key must
        // appear exactly once here.
        index.put("autobackup", CANDIDATES_AUTOBACKUP);
        index.put("clipmask", CANDIDATES_CLIPMASK);
        index.put("core-model-read", CANDIDATES_CORE_MODEL_READ);
        index.put("editor-model", CANDIDATES_EDITOR_MODEL);
        index.put("performance-render-scene", CANDIDATES_PERFORMANCE_RENDER_SCENE);
        index.put("project-workspace", CANDIDATES_PROJECT_WORKSPACE);
        index.put("ui-bounding-box-overlay", CANDIDATES_UI_BOUNDING_BOX_OVERLAY);
        index.put("ui-control-appearance", CANDIDATES_UI_CONTROL_APPEARANCE);
        index.put("ui-embedded-panel", CANDIDATES_UI_EMBEDDED_PANEL);
        index.put("ui-main-toolbar", CANDIDATES_UI_MAIN_TOOLBAR);
        index.put("ui-status-bar", CANDIDATES_UI_STATUS_BAR);
        index.put("ui-top-menu", CANDIDATES_UI_TOP_MENU);
        // Last of the thirteen registrations. The key set now matches the thirteen slice IDs
        // handled by explicit cases in groupOf.
        index.put("workspace-control", CANDIDATES_WORKSPACE_CONTROL);
        // The unmodifiable wrapper rejects put and remove calls, and the local map never escapes
        // this method, so the index cannot change after initialization. Class initialization
        // finishes before any static method can run, so every caller sees the complete map.
        return Collections.unmodifiableMap(index);
    }

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private CubismSliceCatalog() {}

    /**
     * Lists every registered slice ID in insertion order: "autobackup" first and
     * "workspace-control" thirteenth.
     */
    public static List<String> slices() {
        // List.copyOf builds a new unmodifiable list on each call, so the result cannot be used to
        // change the index.
        return List.copyOf(BY_SLICE.keySet());
    }

    /**
     * Returns the rows for one slice ID, in the order of its array, or an empty list when the ID
     * is unknown. The match is exact and case-sensitive: "clipmask" returns twenty rows, while
     * "ClipMask" and "" return none.
     */
    public static List<Candidate> candidates(String sliceId) {
        // LinkedHashMap permits a null key, so candidates(null) does not throw; get simply returns
        // null.
        Candidate[] found = BY_SLICE.get(sliceId);
        // The null check turns both an unknown ID and a null ID into List.of(). Otherwise the
        // Candidate array binds directly to the varargs parameter of List.of, so each row becomes
        // its own element, not a single list that contains the array. The returned list is
        // unmodifiable.
        return found == null ? List.of() : List.of(found);
    }

    /** slice が属する feature グループ。未知の slice はそのまま返す。 */
    public static String groupOf(String sliceId) {
        // A switch on a String throws NullPointerException when given null, so groupOf(null)
        // throws, unlike candidates(null). Matching is exact and case-sensitive, and Java rejects
        // duplicate case labels, so each slice ID can belong to only one group.
        return switch (sliceId) {
            // These six UI slices are listed by full name, not matched by their "ui-" prefix. A
            // new slice such as "ui-foo" would fall through to default and come back as "ui-foo"
            // until it is added here.
            case "ui-bounding-box-overlay", "ui-control-appearance", "ui-embedded-panel", "ui-main-toolbar",
                    "ui-status-bar", "ui-top-menu" -> "chrome";
            // Core-model-read is the only slice in "core".
            case "core-model-read" -> "core";
            // Four slices share "document". Workspace-control is a slice ID here and also,
            // separately, a hook ID in HOOK_CONTRACTS; the two lookups never consult each other.
            case "clipmask", "editor-model", "project-workspace", "workspace-control" -> "document";
            // Autobackup alone forms "lifecycle".
            case "autobackup" -> "lifecycle";
            // Performance-render-scene alone forms "performance".
            case "performance-render-scene" -> "performance";
            // Unknown slices come back unchanged: groupOf("lipsync") returns "lipsync". The result
            // can therefore be either a group name or a raw slice ID, and a slice named like a
            // group, such as "core", would look the same as the group itself.
            default -> sliceId;
        };
    }

    /** Kind of support contract a Hook declares. */
    public enum HookContractKind {
        /**
         * Four hook IDs in the table map to this kind: edit-api-dispatch, native-edit-begin,
         * mesh-tool-session and warp-alt-mirror.
         */
        TRANSFORMED_TARGET,
        /**
         * The remaining eight hook IDs in the table map to this kind, including edit-toggle,
         * editor-ui and workspace-control.
         */
        DECLARED_GENERATION,
        /**
         * Being the last constant, it has ordinal 2. Inserting a constant before it would change
         * its ordinal() and where it sorts under the enum's natural ordering.
         */
        ARTIFACT_DIGEST
    }

    /** Hook ID -> support contract. */
    private static final Map<String, HookContractKind> HOOK_CONTRACTS = Map.ofEntries(
            Map.entry("edit-toggle", HookContractKind.DECLARED_GENERATION),
            Map.entry("edit-api-dispatch", HookContractKind.TRANSFORMED_TARGET),
            Map.entry("native-edit-begin", HookContractKind.TRANSFORMED_TARGET),
            Map.entry("texture-atlas", HookContractKind.DECLARED_GENERATION),
            Map.entry("control-appearance", HookContractKind.DECLARED_GENERATION),
            Map.entry("mesh-tool-session", HookContractKind.TRANSFORMED_TARGET),
            Map.entry("editor-ui", HookContractKind.DECLARED_GENERATION),
            Map.entry("physics-editor", HookContractKind.DECLARED_GENERATION),
            Map.entry("object-context-menu", HookContractKind.DECLARED_GENERATION),
            Map.entry("workspace-control", HookContractKind.DECLARED_GENERATION),
            Map.entry("performance-fps", HookContractKind.DECLARED_GENERATION),
            Map.entry("warp-alt-mirror", HookContractKind.TRANSFORMED_TARGET));

    /** Contract for the given hook; empty for an unknown hook. */
    public static Optional<HookContractKind> hookContract(final String hookId) {
        // An ID missing from the table becomes Optional.empty(); for example,
        // hookContract("warp-alt-mirror") yields TRANSFORMED_TARGET and hookContract("render")
        // yields empty. The table comes from Map.ofEntries, whose maps reject null lookups, so
        // hookContract(null) throws NullPointerException instead of returning empty. The same map
        // type also fails class initialization if the table contains a duplicate hook ID.
        return Optional.ofNullable(HOOK_CONTRACTS.get(hookId));
    }
}
