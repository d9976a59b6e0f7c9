/*
 * Keeps the journal of plugin changes as a JSON file and carries it out at start. The stage
 * methods read the journal, drop the entries a new request supersedes, append the new ones and
 * rewrite it through write, which also deletes staged jars that no entry refers to any more. apply
 * checks every install against its recorded hashes before touching anything, then runs applyOne
 * for each entry, backing up each file on its first touch through remember. A failure rolls the
 * files back with restore and moves the journal aside with keepFailed. Every public method holds
 * the lock PluginUpdateGate gives for the home folder, so the journal, staging and disabled
 * folders change under one lock.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.node.ArrayNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.DurableFile;
import dev.calnolix.distribution.LocalPluginJarPreparer;
import dev.calnolix.distribution.PluginJarPreflight;
import dev.calnolix.distribution.PreparedPluginJar;
import dev.calnolix.runtime.json.RuntimeJson;
import dev.calnolix.update.UpdateFileSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The journal of plugin changes that wait for the next start: installs of staged jars,
 * uninstalls, and disabling or enabling a plugin. The kernel applies it with {@link #apply()}
 * before any plugin loads, so no jar it touches is in use. Apply is all or nothing: every file it
 * changes is backed up first and restored when a step fails, and the failed journal is kept as
 * {@value #FAILED} for review; while that file exists nothing new is staged.
 *
 * <p>Installed plugins are the jars in {@code <home>/plugins}; a disabled plugin's jar waits in
 * {@code state/runtime/plugin-management/disabled/<id>.jar}, where the kernel does not load it.
 */
public final class PendingPluginOperations {
    /**
     * Operation types as written to the journal; Operation's constructor accepts no other value.
     */
    public static final String INSTALL = "INSTALL";
    public static final String UNINSTALL = "UNINSTALL";
    public static final String DISABLE = "DISABLE";
    public static final String ENABLE = "ENABLE";
    /**
     * Relative to home. The journal, the failed journal, staged packages, disabled jars and apply
     * backups all live below it.
     */
    static final String DIRECTORY = "state/runtime/plugin-management";
    static final String JOURNAL = "pending.json";
    static final String FAILED = "failed-pending.json";
    /**
     * Written into every journal and checked on read; a journal with another format counts as
     * unreadable.
     */
    static final String FORMAT = "calnolix-plugin-pending-v1";
    /**
     * 1 MiB (1,048,576 bytes); a larger journal is refused before it is read.
     */
    private static final long MAX_JOURNAL_BYTES = 1024 * 1024;
    /**
     * Checked both when writing and when reading, so a journal with more entries is never produced
     * nor accepted.
     */
    private static final int MAX_OPERATIONS = 256;
    private static final ObjectMapper JSON = RuntimeJson.strict();

    private final Path home;
    private final Path directory;
    private final Path plugins;
    private final Path packages;
    private final Path disabled;

    /**
     * One pending change. Only INSTALL operations carry a staged jar and its recorded identity;
     * the others leave those fields empty.
     */
    public record Operation(
            String type,
            String pluginId,
            String version,
            String stagedJar,
            String descriptorSha256,
            String jarSha256,
            long jarSize) {
        /**
         * An unknown type is refused with IllegalArgumentException, which read turns into an
         * IOException for the whole journal.
         */
        public Operation {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(pluginId, "pluginId");
            Objects.requireNonNull(version, "version");
            Objects.requireNonNull(stagedJar, "stagedJar");
            Objects.requireNonNull(descriptorSha256, "descriptorSha256");
            Objects.requireNonNull(jarSha256, "jarSha256");
            if (!Set.of(INSTALL, UNINSTALL, DISABLE, ENABLE).contains(type)) {
                throw new IllegalArgumentException("unknown pending operation " + type);
            }
        }

        /**
         * stagedJar is kept as the path's string form, and discardIfUnreferenced finds references
         * by comparing that string with a normalized absolute path.
         */
        static Operation install(PreparedPluginJar prepared) {
            return new Operation(INSTALL, prepared.descriptor().id(), prepared.descriptor().version(),
                    prepared.stagedJar().toString(), prepared.descriptorSha256(), prepared.jarSha256(),
                    prepared.jarSize());
        }

        /**
         * Non-install operations carry empty strings and size 0, so two requests with the same
         * type and plugin are equal records.
         */
        static Operation of(String type, String pluginId) {
            return new Operation(type, pluginId, "", "", "", "", 0L);
        }
    }

    /** How staging a jar went; {@code prepared} is the staged jar when there is one. */
    public record StagedInstall(boolean accepted, String code, PreparedPluginJar prepared) {
        public StagedInstall {
            Objects.requireNonNull(code, "code");
        }
    }

    /** How recording a change went. */
    public record StagedBatchResult(boolean accepted, String code) {
        public StagedBatchResult {
            Objects.requireNonNull(code, "code");
        }
    }

    /**
     * How applying the journal at start went.
     *
     * @param applied whether every pending change was made
     * @param code stable outcome code
     * @param operations how many changes were pending
     * @param installationIntact false only when a failed apply could not restore every file, so
     *                           the installed plugins may be a mix of old and new
     */
    public record ApplyResult(boolean applied, String code, int operations, boolean installationIntact) {
        public ApplyResult {
            Objects.requireNonNull(code, "code");
        }
    }

    /**
     * All folders derive from the normalized absolute home, so the startsWith checks against
     * packages compare absolute paths.
     */
    public PendingPluginOperations(Path home) {
        this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
        this.directory = this.home.resolve(DIRECTORY);
        this.plugins = this.home.resolve("plugins");
        this.packages = directory.resolve("packages");
        this.disabled = directory.resolve("disabled");
    }

    /** The staging folder prepared jars are kept in. */
    public Path packagesDirectory() {
        return packages;
    }

    /** The folder disabled plugins' jars wait in. */
    Path disabledDirectory() {
        return disabled;
    }

    /** Where the jar of a disabled plugin waits. */
    Path disabledJar(String pluginId) {
        return disabled.resolve(pluginId + ".jar");
    }

    /** The pending changes in order; empty when there are none or the journal is unreadable. */
    public List<Operation> operations() {
        // An unreadable journal reads as empty here; callers that must tell the two apart check
        // recoveryRequired first.
        synchronized (PluginUpdateGate.rootLock(home)) {
            try {
                return read();
            } catch (IOException unreadable) {
                return List.of();
            }
        }
    }

    /** Whether a failed apply, or an unreadable journal, waits for review before anything new is staged. */
    public boolean recoveryRequired() {
        synchronized (PluginUpdateGate.rootLock(home)) {
            // NOFOLLOW_LINKS counts even a link with the failed journal's name as present.
            if (Files.exists(directory.resolve(FAILED), LinkOption.NOFOLLOW_LINKS)) {
                return true;
            }
            try {
                // Parsed only to see whether it can be parsed; an unreadable journal blocks
                // staging just as a failed apply does.
                read();
                return false;
            } catch (IOException unreadable) {
                return true;
            }
        }
    }

    /** Prepares {@code jar} into the staging folder and records its install. */
    public StagedInstall stage(Path jar) {
        // A rejection comes back with its code and no prepared jar.
        LocalPluginJarPreparer.Preparation preparation = new LocalPluginJarPreparer().prepare(jar, packages);
        if (preparation instanceof LocalPluginJarPreparer.PreparationRejected rejected) {
            return new StagedInstall(false, rejected.code(), null);
        }
        PreparedPluginJar prepared = ((LocalPluginJarPreparer.Prepared) preparation).value();
        StagedInstall staged = stage(prepared);
        // A refused record would leave the freshly staged jar orphaned, so it is deleted unless
        // some pending install already refers to that same path.
        if (!staged.accepted()) {
            discardIfUnreferenced(prepared.stagedJar());
        }
        return staged;
    }

    /**
     * Records the install of a prepared jar. It replaces an earlier install or uninstall of the
     * same plugin.
     */
    public StagedInstall stage(PreparedPluginJar prepared) {
        Objects.requireNonNull(prepared, "prepared");
        synchronized (PluginUpdateGate.rootLock(home)) {
            // The nested calls take the same lock again; Java monitors are re-entrant for the
            // thread that holds them.
            if (recoveryRequired()) {
                return new StagedInstall(false, "PLUGIN_PENDING_RECOVERY_REQUIRED", prepared);
            }
            // Only INSTALL and UNINSTALL of this plugin are replaced, so a pending DISABLE or
            // ENABLE stays. Example: [UNINSTALL a, DISABLE a] becomes [DISABLE a, INSTALL a].
            StagedBatchResult written = change(prepared.descriptor().id(), Set.of(INSTALL, UNINSTALL),
                    List.of(Operation.install(prepared)));
            return new StagedInstall(written.accepted(),
                    written.accepted() ? "PLUGIN_INSTALL_PENDING" : written.code(), prepared);
        }
    }

    /**
     * Records the installs of a batch, provided the journal still is {@code expected}, the
     * snapshot the batch was checked against.
     */
    public StagedBatchResult stageBatch(List<PreparedPluginJar> batch, List<Operation> expected) {
        Objects.requireNonNull(batch, "batch");
        Objects.requireNonNull(expected, "expected");
        synchronized (PluginUpdateGate.rootLock(home)) {
            if (recoveryRequired()) {
                return new StagedBatchResult(false, "PLUGIN_PENDING_RECOVERY_REQUIRED");
            }
            // current is the journal as read now. Equality is checked record by record and in
            // order, so any change since the snapshot refuses the whole batch.
            List<Operation> current = operations();
            if (!current.equals(expected)) {
                return new StagedBatchResult(false, "PLUGIN_PENDING_CHANGED");
            }
            List<Operation> next = new ArrayList<>(current);
            for (PreparedPluginJar prepared : batch) {
                // Removing before adding also lets a later jar of the same plugin in the batch
                // replace an earlier one.
                next.removeIf(operation -> operation.pluginId().equals(prepared.descriptor().id())
                        && Set.of(INSTALL, UNINSTALL).contains(operation.type()));
                next.add(Operation.install(prepared));
            }
            // current is passed as the previous journal, so installs this batch superseded get
            // their staged jars discarded.
            return write(current, next, "PLUGIN_BATCH_STAGED");
        }
    }

    /** Records the removal of a plugin at the next start, replacing its pending install. */
    public StagedBatchResult stageUninstall(String pluginId) {
        synchronized (PluginUpdateGate.rootLock(home)) {
            if (recoveryRequired()) {
                return new StagedBatchResult(false, "PLUGIN_PENDING_RECOVERY_REQUIRED");
            }
            // Every pending type of the plugin is dropped: an uninstall supersedes installs, other
            // uninstalls, and enable or disable requests.
            return change(pluginId, Set.of(INSTALL, UNINSTALL, DISABLE, ENABLE),
                    List.of(Operation.of(UNINSTALL, pluginId)));
        }
    }

    /**
     * Records enabling or disabling a plugin at the next start. The opposite change, when it is
     * still pending, is simply withdrawn.
     */
    public StagedBatchResult stageEnabled(String pluginId, boolean enabled) {
        synchronized (PluginUpdateGate.rootLock(home)) {
            if (recoveryRequired()) {
                return new StagedBatchResult(false, "PLUGIN_PENDING_RECOVERY_REQUIRED");
            }
            String wanted = enabled ? ENABLE : DISABLE;
            String opposite = enabled ? DISABLE : ENABLE;
            // Checked before the change, because the change removes the opposite entry either way.
            boolean withdrawn = operations().stream()
                    .anyMatch(operation -> operation.pluginId().equals(pluginId) && operation.type().equals(opposite));
            // Example: with DISABLE a pending, stageEnabled(a, true) leaves no entry for a; with
            // nothing pending it records ENABLE a; repeating a request replaces it rather than
            // adding a duplicate.
            return change(pluginId, Set.of(ENABLE, DISABLE),
                    withdrawn ? List.of() : List.of(Operation.of(wanted, pluginId)));
        }
    }

    /** Whether a staged jar of this plugin may be applied while the runtime runs. */
    public boolean canHotApply(String pluginId) {
        synchronized (PluginUpdateGate.rootLock(home)) {
            // True when recovery isn't needed and every pending entry of the plugin, if there is
            // any, is an INSTALL, which the hot apply supersedes.
            return !recoveryRequired() && operations().stream()
                    .noneMatch(operation -> operation.pluginId().equals(pluginId) && !INSTALL.equals(operation.type()));
        }
    }

    /**
     * The prepared jar was applied while the runtime runs: pending installs of that plugin are
     * superseded and dropped, and staged jars nothing refers to any more are deleted.
     */
    public void completeHotApply(PreparedPluginJar prepared) {
        Objects.requireNonNull(prepared, "prepared");
        synchronized (PluginUpdateGate.rootLock(home)) {
            // Dropping the installs rewrites the journal, which discards their staged jars unless
            // they are still referenced.
            change(prepared.descriptor().id(), Set.of(INSTALL), List.of());
            // Also covers the applied jar when no journal entry referred to it.
            discardIfUnreferenced(prepared.stagedJar());
        }
    }

    /** Deletes a staged jar unless a pending install refers to it. */
    public void discardIfUnreferenced(Path stagedJar) {
        if (stagedJar == null) {
            return;
        }
        // Normalized so that both the staging-folder check and the string comparison with recorded
        // paths see one form.
        Path jar = stagedJar.toAbsolutePath().normalize();
        synchronized (PluginUpdateGate.rootLock(home)) {
            // Nothing outside the staging folder is ever deleted here.
            if (!jar.startsWith(packages)) {
                return;
            }
            List<Operation> current;
            try {
                current = read();
            } catch (IOException unreadable) {
                // With the journal unreadable, references cannot be checked, so the jar is kept.
                return;
            }
            if (current.stream().noneMatch(operation -> jar.toString().equals(operation.stagedJar()))) {
                try {
                    Files.deleteIfExists(jar);
                } catch (IOException ignored) {
                    // A leftover package is harmless; nothing refers to it.
                }
            }
        }
    }

    /**
     * Applies the journal. Called at start before plugins load.
     */
    public ApplyResult apply() {
        synchronized (PluginUpdateGate.rootLock(home)) {
            List<Operation> pending;
            try {
                pending = read();
            } catch (IOException unreadable) {
                // When keepFailed manages to move the journal to the failed name, recoveryRequired
                // reports true until someone reviews it.
                return keepFailed(0, "PLUGIN_PENDING_JOURNAL_INVALID");
            }
            if (pending.isEmpty()) {
                return new ApplyResult(true, "PLUGIN_PENDING_NONE", 0, true);
            }
            for (Operation operation : pending) {
                // Every install is checked before any file changes: its staged jar must still lie
                // in packages and still match the recorded id, version, hashes and size. A single
                // mismatch fails the whole journal with nothing applied.
                if (INSTALL.equals(operation.type()) && (!Path.of(operation.stagedJar()).normalize().startsWith(packages)
                        || !PluginJarPreflight.matches(Path.of(operation.stagedJar()), operation.pluginId(),
                        operation.version(), operation.descriptorSha256(), operation.jarSha256(), operation.jarSize()))) {
                    return keepFailed(pending.size(), "PLUGIN_PENDING_PACKAGE_CHANGED");
                }
            }
            // Backups live beside the journal. The folder is emptied first, so numbered copies
            // left by an earlier run cannot be mistaken for this run's.
            Path backups = directory.resolve("apply-backup");
            // Maps each touched file to its backup, or to empty when the file did not exist.
            // Insertion order is the order of first touch, which restore walks backwards.
            Map<Path, Optional<Path>> touched = new LinkedHashMap<>();
            try {
                deleteTree(backups);
                Files.createDirectories(backups);
                Files.createDirectories(plugins);
                for (Operation operation : pending) {
                    applyOne(operation, backups, touched);
                }
            } catch (IOException | RuntimeException failure) {
                try {
                    restore(touched);
                } catch (IOException | RuntimeException incomplete) {
                    // The journal is still moved aside, but the result says the installation is
                    // not intact, because some files may be new and others old.
                    keepFailed(pending.size(), "PLUGIN_PENDING_ROLLBACK_FAILED");
                    return new ApplyResult(false, "PLUGIN_PENDING_ROLLBACK_FAILED", pending.size(), false);
                }
                return keepFailed(pending.size(), "PLUGIN_PENDING_APPLY_FAILED");
            }
            // The journal goes first: once it is gone the changes are not applied again, even if
            // deleting the jars or backups below fails.
            try {
                Files.deleteIfExists(directory.resolve(JOURNAL));
                for (Operation operation : pending) {
                    if (INSTALL.equals(operation.type())) {
                        Files.deleteIfExists(Path.of(operation.stagedJar()));
                    }
                }
                deleteTree(backups);
            } catch (IOException ignored) {
                // Every change is made; leftovers are cleaned the next time.
            }
            return new ApplyResult(true, "PLUGIN_PENDING_APPLIED", pending.size(), true);
        }
    }

    /**
     * installed is looked up before the switch, and it may be a jar under another name that
     * declares the same id.
     */
    private void applyOne(Operation operation, Path backups, Map<Path, Optional<Path>> touched) throws IOException {
        String id = operation.pluginId();
        Optional<Path> installed = installedJar(id);
        Path disabledJar = disabledJar(id);
        switch (operation.type()) {
            case INSTALL -> {
                // A plugin that is only present as a disabled jar stays disabled: the new jar
                // replaces disabled/<id>.jar instead of landing in plugins.
                boolean isDisabled = installed.isEmpty() && Files.isRegularFile(disabledJar, LinkOption.NOFOLLOW_LINKS);
                Path target = isDisabled ? disabledJar : plugins.resolve(id + ".jar");
                // Example: a plugin installed as plugins/a-1.jar is backed up and deleted, and the
                // new jar is written as plugins/a.jar, so the old file does not remain beside the
                // new one.
                if (installed.isPresent() && !installed.get().equals(target)) {
                    remember(installed.get(), backups, touched);
                    Files.delete(installed.get());
                }
                // Backed up before the copy overwrites it, or recorded as absent so that a
                // rollback deletes it.
                remember(target, backups, touched);
                Files.createDirectories(target.getParent());
                UpdateFileSupport.copyAtomic(Path.of(operation.stagedJar()), target);
            }
            case UNINSTALL -> {
                // Only one place is cleared: the installed jar when there is one, otherwise the
                // disabled jar.
                for (Path jar : installed.isPresent() ? List.of(installed.get()) : List.of(disabledJar)) {
                    if (Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) {
                        remember(jar, backups, touched);
                        Files.delete(jar);
                    }
                }
            }
            case DISABLE -> {
                // The jar is copied and then deleted, with both ends backed up first; a plugin
                // that is not installed is left as it is.
                if (installed.isPresent()) {
                    remember(installed.get(), backups, touched);
                    remember(disabledJar, backups, touched);
                    Files.createDirectories(disabled);
                    UpdateFileSupport.copyAtomic(installed.get(), disabledJar);
                    Files.delete(installed.get());
                }
            }
            case ENABLE -> {
                // Runs only when no installed jar declares the id and a disabled jar exists;
                // otherwise nothing changes.
                if (installed.isEmpty() && Files.isRegularFile(disabledJar, LinkOption.NOFOLLOW_LINKS)) {
                    Path target = plugins.resolve(id + ".jar");
                    remember(disabledJar, backups, touched);
                    remember(target, backups, touched);
                    UpdateFileSupport.copyAtomic(disabledJar, target);
                    Files.delete(disabledJar);
                }
            }
            // Operation's constructor admits only the four types, so this branch is not reached.
            default -> throw new IOException("unknown pending operation " + operation.type());
        }
    }

    /** The jar in the plugins folder that declares {@code pluginId}; {@code <id>.jar} first. */
    Optional<Path> installedJar(String pluginId) throws IOException {
        // The conventional name is tried first, so the common case avoids listing the folder.
        Path named = plugins.resolve(pluginId + ".jar");
        if (PluginArchiveMetadata.read(named).filter(metadata -> metadata.id().equals(pluginId)).isPresent()) {
            return Optional.of(named);
        }
        if (!Files.isDirectory(plugins, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        try (Stream<Path> jars = Files.list(plugins)) {
            // Sorted by path, so when several jars declare the id the same one is chosen on every
            // run.
            return jars.filter(path -> path.getFileName().toString().endsWith(".jar"))
                    .sorted()
                    .filter(path -> PluginArchiveMetadata.read(path)
                            .filter(metadata -> metadata.id().equals(pluginId)).isPresent())
                    .findFirst();
        }
    }

    private static void remember(Path target, Path backups, Map<Path, Optional<Path>> touched) throws IOException {
        // Only the first touch is recorded, so the backup always holds the state from before this
        // apply.
        if (touched.containsKey(target)) {
            return;
        }
        Optional<Path> backup = Optional.empty();
        if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
            // Named by the map's size before the insert (0.jar, 1.jar and so on), which keeps
            // names unique within one apply.
            Path copy = backups.resolve(touched.size() + ".jar");
            Files.copy(target, copy, StandardCopyOption.REPLACE_EXISTING);
            backup = Optional.of(copy);
        }
        touched.put(target, backup);
    }

    /** Puts every touched file back as it was, latest first; every file is attempted. */
    private static void restore(Map<Path, Optional<Path>> touched) throws IOException {
        // Example: DISABLE a touches plugins/a.jar and then disabled/a.jar. Restore first deletes
        // disabled/a.jar when it had no backup, then copies 0.jar back to plugins/a.jar.
        List<Map.Entry<Path, Optional<Path>>> entries = new ArrayList<>(touched.entrySet());
        IOException failed = null;
        for (int index = entries.size() - 1; index >= 0; index--) {
            Path target = entries.get(index).getKey();
            Optional<Path> backup = entries.get(index).getValue();
            try {
                if (backup.isPresent()) {
                    UpdateFileSupport.copyAtomic(backup.get(), target);
                } else {
                    Files.deleteIfExists(target);
                }
            } catch (IOException failure) {
                // Later files are still attempted; each failure is attached as suppressed to one
                // exception thrown at the end.
                if (failed == null) {
                    failed = new IOException("Plugin files could not all be restored");
                }
                failed.addSuppressed(failure);
            }
        }
        if (failed != null) {
            throw failed;
        }
    }

    private ApplyResult keepFailed(int operations, String code) {
        try {
            // REPLACE_EXISTING overwrites an earlier failed journal, so only the latest failure is
            // kept.
            Files.move(directory.resolve(JOURNAL), directory.resolve(FAILED), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException unmovable) {
            // The journal stays where it is and is tried again at the next start.
        }
        // Reports the installation as intact; apply supplies its own result when a rollback fails.
        return new ApplyResult(false, code, operations, true);
    }

    /**
     * Drops the pending operations of {@code pluginId} whose type is in {@code replaced}, adds
     * {@code added}, and deletes staged jars that were only referenced by the dropped ones.
     */
    private StagedBatchResult change(String pluginId, Set<String> replaced, List<Operation> added) {
        List<Operation> current;
        try {
            current = read();
        } catch (IOException unreadable) {
            return new StagedBatchResult(false, "PLUGIN_PENDING_JOURNAL_INVALID");
        }
        // Removal happens before adding, and every caller lists the added type among the replaced
        // ones, so repeating a change never leaves a duplicate.
        List<Operation> next = new ArrayList<>(current);
        next.removeIf(operation -> operation.pluginId().equals(pluginId) && replaced.contains(operation.type()));
        next.addAll(added);
        return write(current, next, "PLUGIN_PENDING_RECORDED");
    }

    private StagedBatchResult write(List<Operation> previous, List<Operation> next, String code) {
        // Checked before touching disk, so the existing journal stays unchanged.
        if (next.size() > MAX_OPERATIONS) {
            return new StagedBatchResult(false, "PLUGIN_PENDING_TOO_MANY");
        }
        Path journal = directory.resolve(JOURNAL);
        try {
            Files.createDirectories(directory);
            // An empty set of changes removes the journal, which read reports as no pending
            // changes.
            if (next.isEmpty()) {
                Files.deleteIfExists(journal);
            } else {
                ObjectNode root = JSON.createObjectNode();
                root.put("format", FORMAT);
                ArrayNode operations = root.putArray("operations");
                for (Operation operation : next) {
                    ObjectNode entry = operations.addObject();
                    entry.put("type", operation.type());
                    entry.put("pluginId", operation.pluginId());
                    entry.put("version", operation.version());
                    entry.put("stagedJar", operation.stagedJar());
                    entry.put("descriptorSha256", operation.descriptorSha256());
                    entry.put("jarSha256", operation.jarSha256());
                    entry.put("jarSize", operation.jarSize());
                }
                // The whole journal is rewritten on every change, never edited in place.
                DurableFile.at(journal).replace(JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(root));
            }
        } catch (IOException failure) {
            // No staged jar is discarded after a failed write, so the old journal's references
            // still find their jars.
            return new StagedBatchResult(false, "PLUGIN_PENDING_WRITE_FAILED");
        }
        for (Operation dropped : previous) {
            // Record equality decides what was dropped. discardIfUnreferenced rereads the new
            // journal, so a jar that another entry still names is kept.
            if (INSTALL.equals(dropped.type()) && !next.contains(dropped)) {
                discardIfUnreferenced(Path.of(dropped.stagedJar()));
            }
        }
        return new StagedBatchResult(true, code);
    }

    private List<Operation> read() throws IOException {
        Path journal = directory.resolve(JOURNAL);
        byte[] bytes;
        try {
            // A link or a file over 1 MiB counts as unreadable. Files.size throws
            // NoSuchFileException when the journal is absent, and that means no pending changes.
            if (Files.isSymbolicLink(journal) || Files.size(journal) > MAX_JOURNAL_BYTES) {
                throw new IOException("Pending plugin journal is not a plain file");
            }
            bytes = Files.readAllBytes(journal);
        } catch (NoSuchFileException missing) {
            return List.of();
        }
        // Malformed JSON raises Jackson's JsonProcessingException, which is an IOException, so it
        // counts as unreadable too.
        JsonNode root = JSON.readTree(bytes);
        if (!(root instanceof ObjectNode object) || !FORMAT.equals(object.path("format").asText())
                || !object.path("operations").isArray() || object.path("operations").size() > MAX_OPERATIONS) {
            throw new IOException("Unrecognized pending plugin journal");
        }
        List<Operation> operations = new ArrayList<>();
        for (JsonNode entry : object.path("operations")) {
            try {
                // A missing type reads as "" and is refused by the constructor. pluginId must be
                // non-blank text, and the other fields default to empty strings and 0.
                operations.add(new Operation(entry.path("type").asText(), requireText(entry, "pluginId"),
                        entry.path("version").asText(""), entry.path("stagedJar").asText(""),
                        entry.path("descriptorSha256").asText(""), entry.path("jarSha256").asText(""),
                        entry.path("jarSize").asLong(0L)));
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Invalid pending plugin operation", invalid);
            }
        }
        // An unmodifiable copy, so callers cannot change the list they compare with.
        return List.copyOf(operations);
    }

    private static String requireText(JsonNode entry, String field) {
        // Numbers, nulls, missing fields and whitespace-only strings are all refused.
        if (!entry.path(field).isTextual() || entry.path(field).textValue().isBlank()) {
            throw new IllegalArgumentException(field + " missing");
        }
        return entry.path(field).textValue();
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts children before their folders, so each folder is empty by the
            // time it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
