/*
 * Persists auto-mesh custom presets, the selected preset name and the last-used parameter values
 * of each algorithm in one properties file, and reads them back. save() flattens a Snapshot into
 * keys of the form algorithm.<id>.<field>, and load() rebuilds it through per-algorithm Draft
 * objects. Every read or write failure goes to the diagnostics consumer rather than being thrown,
 * so a damaged file yields a partial or empty Snapshot. A null path gives a store whose load()
 * returns an empty Snapshot and whose save() does nothing.
 */
package dev.calnolix.automesh;

import dev.calnolix.core.io.DurableFile;
import dev.calnolix.core.io.WriteOptions;
import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmPreset;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Custom presets and per-algorithm parameter memory, stored as a properties file.
 */
public final class AutoMeshPresetStore {
    private static final String VERSION_KEY = "version";
    private static final String VERSION_VALUE = "1";
    private static final String FILE_COMMENT = "Calnolix auto mesh presets";
    /**
     * Every stored key except the version key must start with this prefix; decodeEntry rejects any
     * other key.
     */
    private static final String ALGORITHM_PREFIX = "algorithm.";
    private static final String KEY_SEPARATOR = ".";
    private static final String CUSTOMIZED_SUFFIX = ".customized";
    private static final String SELECTED_PRESET_SUFFIX = ".selectedPreset";
    private static final String PRESET_SEGMENT = KEY_SEPARATOR + "preset" + KEY_SEPARATOR;
    private static final String PRESET_NAME_SUFFIX = ".name";
    private static final String VALUE_SEGMENT = KEY_SEPARATOR + "value" + KEY_SEPARATOR;
    /**
     * URLEncoder leaves '.' unencoded, so dots in ids are escaped by hand; key parsing splits on
     * the first '.' and relies on ids containing none.
     */
    private static final String ENCODED_DOT = "%2E";

    /** Maximum accepted file size. */
    public static final long MAX_BYTES = 256L * 1_024L;

    private final Path file;
    private final Consumer<String> diagnostics;

    public AutoMeshPresetStore(final Path file, final Consumer<String> diagnostics) {
        // A null path is allowed and makes load() and save() skip all file access.
        this.file = file == null ? null : file.toAbsolutePath().normalize();
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    /**
     * Creates a store that neither reads nor writes a file.
     *
     * @return detached store without a backing file
     */
    public static AutoMeshPresetStore inMemory() {
        return new AutoMeshPresetStore(null, ignored -> {});
    }

    /**
     * Reads the saved preset document. Symlinked, oversized, or unreadable files fall back to an
     * empty state; malformed entries are reported and skipped.
     */
    public Snapshot load() {
        // NOFOLLOW_LINKS makes a dangling symlink count as present, so it reaches the symlink
        // report below instead of silently giving an empty state.
        if (file == null || !Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            return Snapshot.empty();
        }
        try {
            if (Files.isSymbolicLink(file)) {
                report("auto mesh preset store is a symlink: " + file);
                return Snapshot.empty();
            }
            if (Files.size(file) > MAX_BYTES) {
                report("auto mesh preset store exceeds " + MAX_BYTES + " bytes: " + file);
                return Snapshot.empty();
            }
        } catch (final IOException unreadable) {
            report(describe(unreadable));
            return Snapshot.empty();
        }

        final var raw = new Properties();
        try (final InputStream in = Files.newInputStream(file)) {
            raw.load(in);
        } catch (final IOException | IllegalArgumentException unreadable) {
            report(describe(unreadable));
            return Snapshot.empty();
        }
        return decode(raw);
    }

    /**
     * Replaces the persisted document, atomically where supported. Failures are reported, not
     * thrown.
     *
     * @param snapshot algorithm states to persist
     */
    public synchronized void save(final Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        if (file == null) {
            return;
        }
        final var raw = new Properties();
        raw.setProperty(VERSION_KEY, VERSION_VALUE);
        // The TreeMap only fixes the order in which algorithms are encoded.
        new TreeMap<>(snapshot.algorithms()).forEach((id, state) -> encode(id, state, raw));
        try {
            final Path parent = file.getParent();
            if (parent != null) {
                // Missing parent directories are created so the first save to a fresh location can
                // succeed.
                Files.createDirectories(parent);
            }
            DurableFile.at(file)
                    .withOptions(WriteOptions.DEFAULT.withAtomicity(WriteOptions.Atomicity.PREFERRED))
                    .replaceStreaming(out -> raw.store(out, FILE_COMMENT));
        } catch (final IOException | RuntimeException persistenceFailure) {
            report("could not persist auto mesh presets: " + describe(persistenceFailure));
        }
    }

    /**
     * Persisted auto-mesh state keyed by algorithm identifier.
     *
     * @param algorithms states keyed by algorithm identifier
     */
    public record Snapshot(Map<String, AlgorithmState> algorithms) {
        public Snapshot {
            // Map.copyOf also rejects null keys or values, so each stored state is non-null.
            algorithms = Map.copyOf(Objects.requireNonNull(algorithms, "algorithms"));
        }

        public static Snapshot empty() {
            return new Snapshot(Map.of());
        }
    }

    /**
     * State for one auto-mesh algorithm. {@code customized} determines whether custom presets are
     * persisted at all.
     *
     * @param customized whether custom presets are persisted
     * @param presets custom presets
     * @param selectedPreset selected preset name, or empty
     * @param values latest algorithm parameters
     */
    public record AlgorithmState(
            boolean customized,
            List<AlgorithmPreset> presets,
            Optional<String> selectedPreset,
            Map<String, String> values) {
        public AlgorithmState {
            presets = List.copyOf(Objects.requireNonNull(presets, "presets"));
            selectedPreset = Objects.requireNonNull(selectedPreset, "selectedPreset");
            values = Map.copyOf(Objects.requireNonNull(values, "values"));
        }
    }

    private Snapshot decode(final Properties raw) {
        // Drafts collect entries per algorithm id because properties arrive in no fixed order;
        // states are built only after every key has been seen.
        final Map<String, Draft> drafts = new TreeMap<>();
        for (final String name : raw.stringPropertyNames()) {
            if (VERSION_KEY.equals(name)) {
                continue;
            }
            try {
                decodeEntry(name, raw.getProperty(name, ""), drafts);
            } catch (final RuntimeException invalid) {
                // One bad key is reported and skipped while the other entries are still decoded.
                report(name + ": " + invalid.getMessage());
            }
        }
        final Map<String, AlgorithmState> algorithms = new TreeMap<>();
        drafts.forEach((id, draft) -> algorithms.put(id, draft.toState()));
        return new Snapshot(algorithms);
    }

    private void decodeEntry(final String key, final String value, final Map<String, Draft> drafts) {
        if (!key.startsWith(ALGORITHM_PREFIX)) {
            throw new IllegalArgumentException("unrecognized auto mesh preset entry");
        }
        final String body = key.substring(ALGORITHM_PREFIX.length());
        // The id segment ends at the first dot; for example algorithm.mesh%2Ea.value.max%2Eedge
        // gives id "mesh.a" and field ".value.max%2Eedge".
        final int separator = body.indexOf('.');
        if (separator < 0) {
            throw new IllegalArgumentException("malformed auto mesh preset key");
        }
        final String algorithmId = decodeSegment(body.substring(0, separator));
        // The field keeps its leading dot, which is why the suffix and segment constants all start
        // with one.
        final String field = body.substring(separator);
        final Draft draft = drafts.computeIfAbsent(algorithmId, Draft::new);
        if (CUSTOMIZED_SUFFIX.equals(field)) {
            // parseBoolean gives false for anything other than a case-insensitive "true", so a
            // garbled flag disables customization instead of failing.
            draft.customized = Boolean.parseBoolean(value.trim());
        } else if (SELECTED_PRESET_SUFFIX.equals(field)) {
            draft.selectedPreset = Optional.of(requireText(value));
        } else if (field.startsWith(PRESET_SEGMENT)) {
            decodePresetEntry(field.substring(PRESET_SEGMENT.length()), value, draft);
        } else if (field.startsWith(VALUE_SEGMENT)) {
            // The parameter id is decoded, so the field ".value.max%2Eedge" stores its value under
            // "max.edge".
            draft.values.put(decodeSegment(field.substring(VALUE_SEGMENT.length())), value);
        } else {
            throw new IllegalArgumentException("unrecognized auto mesh preset field");
        }
    }

    private static void decodePresetEntry(
            final String body, final String value, final Draft draft) {
        final int separator = body.indexOf('.');
        if (separator < 0) {
            throw new IllegalArgumentException("malformed auto mesh preset entry");
        }
        // A non-numeric index throws NumberFormatException, which decode reports as a malformed
        // entry.
        final int index = Integer.parseInt(body.substring(0, separator));
        final String field = body.substring(separator);
        if (PRESET_NAME_SUFFIX.equals(field)) {
            draft.presetNames.put(index, requireText(value));
        } else if (field.startsWith(VALUE_SEGMENT)) {
            // Values may be read before their preset name; they are grouped by index and joined
            // only in toState().
            draft.presetValues
                    .computeIfAbsent(index, ignored -> new TreeMap<>())
                    .put(decodeSegment(field.substring(VALUE_SEGMENT.length())), value);
        } else {
            throw new IllegalArgumentException("unrecognized auto mesh preset field");
        }
    }

    private static void encode(final String algorithmId, final AlgorithmState state, final Properties raw) {
        final String prefix = ALGORITHM_PREFIX + encodeSegment(algorithmId);
        // When not customized, presets are not written; the selected preset name and the values
        // are written either way.
        if (state.customized()) {
            raw.setProperty(prefix + CUSTOMIZED_SUFFIX, Boolean.TRUE.toString());
            for (int index = 0; index < state.presets().size(); index++) {
                final AlgorithmPreset preset = state.presets().get(index);
                // Presets are keyed by list position, and the TreeMaps in Draft read them back in
                // ascending index order, so order survives a round trip.
                final String presetPrefix = prefix + PRESET_SEGMENT + index;
                raw.setProperty(presetPrefix + PRESET_NAME_SUFFIX, preset.name());
                preset.values().forEach((parameterId, parameterValue) ->
                        raw.setProperty(presetPrefix + VALUE_SEGMENT + encodeSegment(parameterId), parameterValue));
            }
        }
        state.selectedPreset().ifPresent(name -> raw.setProperty(prefix + SELECTED_PRESET_SUFFIX, name));
        state.values().forEach((parameterId, parameterValue) ->
                raw.setProperty(prefix + VALUE_SEGMENT + encodeSegment(parameterId), parameterValue));
    }

    /**
     * Non-static so toState() can report through the enclosing store's diagnostics.
     */
    private final class Draft {
        private final String algorithmId;
        private final Map<Integer, String> presetNames = new TreeMap<>();
        private final Map<Integer, Map<String, String>> presetValues = new TreeMap<>();
        private final Map<String, String> values = new TreeMap<>();
        private boolean customized;
        private Optional<String> selectedPreset = Optional.empty();

        private Draft(final String algorithmId) {
            this.algorithmId = algorithmId;
        }

        private AlgorithmState toState() {
            final List<AlgorithmPreset> presets = new ArrayList<>(presetNames.size());
            // Only indexes that have a name become presets; values stored under an index with no
            // name are dropped without a report.
            presetNames.forEach((index, presetName) -> {
                try {
                    presets.add(new AlgorithmPreset(presetName, presetValues.getOrDefault(index, Map.of())));
                } catch (final RuntimeException invalid) {
                    // A preset the AlgorithmPreset constructor rejects is reported and left out,
                    // while the other presets of that algorithm are kept.
                    report("auto mesh preset " + presetName + " of " + algorithmId + ": " + invalid.getMessage());
                }
            });
            return new AlgorithmState(customized, presets, selectedPreset, values);
        }
    }

    /**
     * Diagnostics are routed through here so that an exception thrown by the consumer cannot
     * interrupt load() or save().
     */
    private void report(final String message) {
        try {
            diagnostics.accept(message);
        } catch (final RuntimeException ignored) {
            // A broken log handler cannot make preset recovery fail.
        }
    }

    /**
     * Names are trimmed here on read but written untrimmed by encode, so surrounding whitespace
     * does not survive a round trip.
     */
    private static String requireText(final String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("empty text");
        }
        return value.trim();
    }

    private static String encodeSegment(final String raw) {
        // Spaces become '+' and dots become %2E; decodeSegment reverses both, since URLDecoder
        // maps '+' back to a space and %2E to a dot.
        return URLEncoder.encode(raw, StandardCharsets.UTF_8).replace(".", ENCODED_DOT);
    }

    private static String decodeSegment(final String encoded) {
        return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
    }

    private static String describe(final Exception failure) {
        // The exception class name is kept because some messages, such as a NoSuchFileException's
        // bare path, mean little on their own.
        return failure.getClass().getSimpleName() + ": " + failure.getMessage();
    }
}
