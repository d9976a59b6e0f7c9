/*
 * Applies a signed manifest's staged files to an installation root, with a JSON journal in a
 * separate work directory so that an interrupted or failed apply can be undone. An apply first
 * resolves any older journal through recover. prepare then checks every entry against the staged
 * bytes and any previously authenticated hashes. The journal is written as PREPARED, existing
 * targets, the identity file and receipt state are backed up, and the state moves to APPLYING.
 * Each file is then replaced, receipt state and installed-build.json are published, and the state
 * becomes COMMITTED or AWAITING_HEALTH. In health mode, prepareLaunch records the launcher process
 * and confirmHealthy commits; otherwise recover restores from the backup. The journal file is the
 * only state shared between calls and between process runs.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ArrayNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.DurableFile;
import dev.calnolix.core.io.PublishGuard;
import dev.calnolix.core.io.WriteOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Applies a signed transition with a journal: backups first, originals untouched before a
 * file's turn, startup recovery restores the exact previous bytes, success deletes the
 * backup.
 */
@SuppressWarnings("java:S4042") // Path deletion only after normalized containment checks
final class FrameworkUpdateApplier {

  /**
   * Journal file name inside work. Its presence means an apply is unfinished: recover,
   * prepareLaunch and confirmHealthy all return early when it is absent.
   */
  static final String JOURNAL = "journal.json";
  /**
   * Marker that readJournal requires in the "format" field; a journal with any other value is
   * rejected as unrecognized.
   */
  static final String JOURNAL_FORMAT = "calnolix-update-journal-v1";
  /**
   * Top-level field names readJournal accepts; any other name, apart from the agent digest field
   * below, makes the whole journal unreadable.
   */
  private static final Set<String> ALLOWED_JOURNAL_FIELDS = Set.of(
      "format", "state", "version", "root", "agentBytes", "identityExisted", "receiptTracked",
      "receiptDirectory", "launcherPid", "launcherStarted", "files");
  /**
   * Top-level agent digest written in health mode; agentDigest uses it only when the files array
   * has no calnolix-agent.jar entry.
   */
  private static final String LEGACY_AGENT_SHA256_FIELD = "agentSha256";
  /**
   * The only keys allowed in each element of the journal's "files" array.
   */
  private static final Set<String> ALLOWED_JOURNAL_FILE_FIELDS = Set.of("path", "sha256", "existed");
  private static final WriteOptions ATOMIC_WRITE = WriteOptions.DEFAULT;
  /**
   * Receipt documents that are backed up and restored together with the receipt index.
   */
  private static final List<String> RECEIPT_DOCUMENTS = List.of("manifest.json", "manifest.json.sig");
  /**
   * Size caps for receipt state; readReceiptState reads one byte past the cap to detect an
   * oversized file.
   */
  private static final int MAX_RECEIPT_INDEX_BYTES = 4096;
  private static final int MAX_RECEIPT_DOCUMENT_BYTES = 1024 * 1024;
  /**
   * Owner-only write options, used for receipt state and for its backups.
   */
  private static final WriteOptions PRIVATE_WRITE =
      WriteOptions.DEFAULT.withPermissions(WriteOptions.Permissions.OWNER_ONLY);
  /**
   * Runs after a private write reaches its final path, tightening the ACL there through
   * restrictAclIfWindows.
   */
  private static final PublishGuard PRIVATE_ACL = new PublishGuard() {
    @Override
    public void beforePublish(final Path staged, final Path target) {
      // Nothing to do before publishing; the final path is hardened afterwards.
    }

    @Override
    public void afterPublish(final Path staged, final Path target)
        throws IOException {
      restrictAclIfWindows(target);
    }
  };

  private final Path root;
  private final Path work;
  /**
   * Hook called at named points such as "after-prepared" or "before-replace:<path>". An
   * IOException thrown from it inside apply's try block takes the same rollback path as a real
   * failure; the two-argument constructor passes a no-op.
   */
  private final Faults faults;

  @FunctionalInterface
  interface Faults {
    void hit(String point) throws IOException;
  }

  /**
   * NOTHING covers both "no journal" and prepareLaunch having just moved the journal to
   * STARTING_HEALTH.
   */
  enum Outcome { APPLIED, AWAITING_HEALTH, RECOVERED, ROLLED_BACK, NOTHING }

  record Result(Outcome outcome, String detail) {
  }

  /**
   * Thrown when rollback itself fails. Its cause is the original failure, and the rollback error
   * is attached as suppressed.
   */
  static final class IncompleteRollbackException extends IOException {
    IncompleteRollbackException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }

  FrameworkUpdateApplier(final Path root, final Path work) {
    this(root, work, point -> {});
  }

  FrameworkUpdateApplier(final Path root, final Path work, final Faults faults) {
    this.root = Objects.requireNonNull(root, "root").toAbsolutePath().normalize();
    this.work = Objects.requireNonNull(work, "work").toAbsolutePath().normalize();
    this.faults = Objects.requireNonNull(faults, "faults");
    // Both paths are normalized first, so startsWith compares real components. Example: with root
    // /opt/c, work /opt/c/tmp is rejected, while /opt/c/state/upd and /var/c are accepted.
    if (this.work.startsWith(this.root) && !this.work.startsWith(this.root.resolve("state"))) {
      throw new IllegalArgumentException("Work directory must be outside framework-owned paths");
    }
  }

  /** Resolves any interrupted update recorded in the journal. */
  Result recover() throws IOException {
    FrameworkUpdateCache.installationAncestors(work);
    Path journalFile = work.resolve(JOURNAL);
    if (!Files.exists(journalFile, LinkOption.NOFOLLOW_LINKS)) {
      return new Result(Outcome.NOTHING, "no journal");
    }
    ObjectNode journal = readJournal(journalFile);
    // Only a present but different root is rejected here; a journal without a "root" field passes
    // this check.
    if (journal.has("root") && !root.toString().equals(journal.path("root").asText())) {
      throw new IOException("Update journal belongs to a different installation");
    }
    String state = journal.path("state").asText();
    // In PREPARED no installed file has been touched yet and the backup may be partial, so
    // discarding the work files is enough.
    if (state.equals("PREPARED")) {
      cleanup();
      return new Result(Outcome.RECOVERED, "discarded preparation; installation unchanged");
    }
    // COMMITTED means the new files are final; only the backup and journal remain to be removed.
    if (state.equals("COMMITTED")) {
      cleanup();
      return new Result(Outcome.APPLIED, "finished cleanup of committed update");
    }
    // APPLYING, AWAITING_HEALTH and STARTING_HEALTH all roll back, so an update whose health was
    // never confirmed is undone here.
    restore(journal);
    cleanup();
    return new Result(Outcome.RECOVERED, "rolled back interrupted update from state " + state);
  }

  /**
   * Non-health apply: cleanup runs right after commit and the outcome is APPLIED.
   */
  Result apply(final UpdateManifest manifest, final Path staged, final byte[] installedBuildJson)
      throws IOException, InterruptedException {
    return apply(manifest, staged, installedBuildJson, false, null, null, null);
  }

  /** Applies but keeps the backup until the new agent's health is confirmed. */
  Result applyPendingHealth(
      final UpdateManifest manifest, final Path staged, final byte[] installedBuildJson)
      throws IOException, InterruptedException {
    return apply(manifest, staged, installedBuildJson, true, null, null, null);
  }

  Result applyAuthenticated(
      final FrameworkUpdateReceipt.Prepared receipt,
      final FrameworkInstallationReceiptLoader.Evidence previous,
      final Path staged,
      final byte[] installedBuildJson) throws IOException, InterruptedException {
    // Both the prepared receipt and the old evidence must name this same root, or nothing is
    // attempted.
    if (!root.equals(receipt.root()) || !root.equals(previous.root())) {
      throw new IOException("Receipt installation binding differs from apply root");
    }
    return apply(receipt.manifest(), staged, installedBuildJson, true, receipt, previous.hashes(),
        previous.documents());
  }

  private Result apply(
      final UpdateManifest manifest,
      final Path staged,
      final byte[] installedBuildJson,
      final boolean requireHealth,
      final FrameworkUpdateReceipt.Prepared receipt,
      final Map<String, String> previousHashes,
      final Path previousDocuments) throws IOException, InterruptedException {
    Objects.requireNonNull(manifest, "manifest");
    Objects.requireNonNull(staged, "staged");
    Objects.requireNonNull(installedBuildJson, "installedBuildJson");
    // A stale journal is resolved first, so the new journal does not overwrite an unfinished one.
    // recover throws if that journal belongs to a different root.
    Result recovered = recover();
    if (recovered.outcome() == Outcome.RECOVERED) {
      faults.hit("after-recover");
    }
    Files.createDirectories(work);
    // All path, hash and ownership checks run here, before any journal or backup is written.
    List<Step> steps = prepare(manifest, staged.toAbsolutePath().normalize(), previousHashes);
    Path backup = work.resolve("backup");
    ObjectNode journal = UpdateFileSupport.JSON.createObjectNode();
    journal.put("format", JOURNAL_FORMAT);
    journal.put("state", "PREPARED");
    journal.put("version", manifest.version());
    journal.put("root", root.toString());
    // Health mode needs the agent entry's size and hash in the journal so that confirmHealthy can
    // check the jar that actually loaded.
    if (requireHealth) {
      UpdateManifestEntry agent = manifest.entries().stream()
          .filter(entry -> entry.relativePath().equals("calnolix-agent.jar"))
          .findFirst()
          .orElseThrow(() -> new IOException("Health check requires an agent entry"));
      journal.put("agentBytes", agent.bytes());
      journal.put(LEGACY_AGENT_SHA256_FIELD, agent.sha256());
    }
    Path identity = root.resolve("installed-build.json");
    BasicFileAttributes identityAttributes = FrameworkUpdateCache.attributes(identity);
    // The identity file may be absent, but if present it must be a regular, non-link file of at
    // most 16 KiB.
    if (identityAttributes != null && (!identityAttributes.isRegularFile()
        || identityAttributes.isSymbolicLink() || identityAttributes.isOther()
        || identityAttributes.size() > 16 * 1024)) {
      throw new IOException("installed-build.json is not a plain file");
    }
    // Tells restore whether installed-build.json should be deleted when no identity backup exists.
    journal.put("identityExisted", identityAttributes != null);
    if (receipt != null) {
      BasicFileAttributes oldIndex = FrameworkUpdateCache.attributes(receipt.indexPath());
      if (oldIndex == null || !oldIndex.isRegularFile() || oldIndex.isSymbolicLink()
          || oldIndex.isOther() || oldIndex.size() > MAX_RECEIPT_INDEX_BYTES) {
        throw new IOException("Previously authenticated receipt index is missing or unsafe");
      }
      journal.put("receiptTracked", true);
      // The receipt directory is stored relative to root, so restore can resolve it against root
      // again.
      Path previous = previousDocuments == null ? receiptDocuments() : previousDocuments;
      if (!previous.startsWith(root)) {
        throw new IOException("Previously authenticated receipt directory is outside the installation");
      }
      journal.put("receiptDirectory", root.relativize(previous).toString());
    }
    // Entries follow step order; restore walks them in reverse.
    ArrayNode files = journal.putArray("files");
    for (Step step : steps) {
      ObjectNode file = files.addObject();
      file.put("path", step.relative);
      file.put("sha256", step.entry.sha256());
      file.put("existed", step.existed);
    }
    // Space estimate: 16 MiB of headroom plus the identity size, then for each step its current
    // size (for the backup) and its new bytes unless retired. Example: one 3,000,000-byte file
    // replaced by 4,000,000 bytes with a 1,024-byte identity needs 16,777,216 + 1,024 + 3,000,000
    // + 4,000,000 bytes. Math.addExact throws ArithmeticException on overflow, before any journal
    // exists.
    long required = 2L * 8 * 1024 * 1024 + (identityAttributes == null ? 0L : identityAttributes.size());
    for (Step step : steps) {
      if (step.existed) {
        required = Math.addExact(required, Files.size(step.target));
      }
      if (!step.retired) {
        required = Math.addExact(required, step.entry.bytes());
      }
    }
    // Work and root must share one file store; usable space is checked on that store.
    FileStore stateStore = Files.getFileStore(root);
    if (!stateStore.equals(Files.getFileStore(work))
        || stateStore.getUsableSpace() < required) {
      throw new IOException(
          "Atomic apply needs a same-filesystem work directory and space for payload plus backups");
    }
    // The journal is made durable in PREPARED state before any backup. From here on, any failure
    // goes through the rollback in the catch block.
    writeJournal(journal);
    try {
      faults.hit("after-prepared");
      FrameworkUpdateCache.installationAncestors(backup);
      Files.createDirectories(backup);
      if (receipt != null) {
        Path indexBackup = backup.resolve("receipt-index.json");
        // The current receipt index is copied with owner-only permissions, after its size has been
        // capped.
        writePrivateAtomic(indexBackup, readReceiptState(receipt.indexPath(), MAX_RECEIPT_INDEX_BYTES));
        Path documentBackup = backup.resolve("receipt-documents");
        FrameworkUpdateCache.installationAncestors(documentBackup);
        Files.createDirectories(documentBackup);
        Path previous = previousDocuments == null ? receiptDocuments() : previousDocuments;
        for (String name : RECEIPT_DOCUMENTS) {
          Path source = previous.resolve(name);
          // Each receipt document must exist as a regular non-link file, or the apply fails while
          // still in PREPARED.
          if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Previously authenticated receipt document is missing: " + name);
          }
          writePrivateAtomic(
              documentBackup.resolve(name),
              readReceiptState(source, MAX_RECEIPT_DOCUMENT_BYTES));
        }
      }
      if (identityAttributes != null) {
        Path identityBackup = backup.resolve("installed-build.json");
        // The identity file is copied without following links and then forced to disk.
        Files.copy(identity, identityBackup,
            StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
        force(identityBackup);
      }
      for (Step step : steps) {
        // Targets that did not exist need no backup; rollback deletes them instead.
        if (!step.existed) {
          continue;
        }
        faults.hit("before-backup:" + step.relative);
        Path copy = backup.resolve(step.relative);
        FrameworkUpdateCache.installationAncestors(copy.getParent());
        Files.createDirectories(copy.getParent());
        // Rechecks the target before copying, so a file changed since prepare stops the apply.
        verifyPrevious(step);
        Files.copy(step.target, copy,
            StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
        force(copy);
        // In authenticated mode the backup copy is hashed again, which catches a file that changed
        // while it was being copied.
        if (step.previousHash != null && !FrameworkUpdateCache.hash(copy, Files.size(copy))
            .equals(step.previousHash)) {
          throw new IOException("Old payload changed during backup");
        }
      }
      // Written only after every backup is durable. From this state onward recover restores from
      // the backup instead of just discarding it.
      setState(journal, "APPLYING");
      for (Step step : steps) {
        // Cancellation is checked between files. It is thrown into the catch block, which rolls
        // back and then re-throws.
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException("Update cancelled");
        }
        faults.hit("before-replace:" + step.relative);
        replace(step);
        faults.hit("after-replace:" + step.relative);
      }
      if (receipt != null) {
        faults.hit("before-receipt-index");
        // Receipt documents and the index are published after all payload files and before the
        // identity file.
        receipt.publishDocuments();
        writePrivateAtomic(receipt.indexPath(), receipt.index());
        faults.hit("after-receipt-index");
      }
      faults.hit("before-installed-build");
      // The identity file is the last installed file written before the state change.
      writeAtomic(root.resolve("installed-build.json"), installedBuildJson);
      // Health mode leaves the backup and journal in place under AWAITING_HEALTH.
      setState(journal, requireHealth ? "AWAITING_HEALTH" : "COMMITTED");
      faults.hit("after-commit");
    } catch (IOException | RuntimeException | InterruptedException failure) {
      try {
        // In PREPARED no target was changed, so only cleanup runs. Because this reads the
        // in-memory journal, a failure inside setState already counts as the new state.
        if (!"PREPARED".equals(journal.path("state").asText())) {
          restore(journal);
        }
        cleanup();
      } catch (IOException rollbackFailure) {
        IncompleteRollbackException incomplete = new IncompleteRollbackException(
            "Update failed (" + failure + ") and the previous installation could not be fully restored",
            failure);
        incomplete.addSuppressed(rollbackFailure);
        throw incomplete;
      }
      // After rollback the interrupt flag is set again and the InterruptedException propagates.
      // Other failures become a ROLLED_BACK result detailed as "ClassName: message".
      if (failure instanceof InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw interrupted;
      }
      return new Result(
          Outcome.ROLLED_BACK,
          failure.getClass().getSimpleName() + ": " + failure.getMessage());
    }
    // In health mode the backup is kept for either confirmHealthy or recover.
    if (!requireHealth) {
      cleanup();
    }
    return new Result(requireHealth ? Outcome.AWAITING_HEALTH : Outcome.APPLIED, manifest.version());
  }

  /**
   * True only when a journal exists and its receiptTracked field is true.
   */
  boolean hasTrackedReceipt() throws IOException {
    Path journalFile = work.resolve(JOURNAL);
    return Files.exists(journalFile, LinkOption.NOFOLLOW_LINKS)
        && readJournal(journalFile).path("receiptTracked").asBoolean(false);
  }

  /**
   * Returns false when there is no journal or its state is not one of the two health states.
   * Otherwise root, version and agent location must all match the journal, or the call throws.
   */
  boolean confirmHealthy(final String loadedVersion, final Path loadedAgent)
      throws IOException, InterruptedException {
    Path journalFile = work.resolve(JOURNAL);
    if (!Files.exists(journalFile, LinkOption.NOFOLLOW_LINKS)) {
      return false;
    }
    ObjectNode journal = readJournal(journalFile);
    if (!Set.of("AWAITING_HEALTH", "STARTING_HEALTH").contains(journal.path("state").asText())) {
      return false;
    }
    if (!root.toString().equals(journal.path("root").asText())
        || !loadedVersion.equals(journal.path("version").asText())
        || !root.resolve("calnolix-agent.jar")
        .equals(loadedAgent.toAbsolutePath().normalize())) {
      throw new IOException("Health confirmation identity mismatch");
    }
    // agentBytes must be between 1 byte and 512 MiB. The loaded jar is hashed over exactly that
    // many bytes and compared with agentDigest.
    long expected = journal.path("agentBytes").asLong(-1);
    if (expected <= 0 || expected > 512L * 1024 * 1024
        || !FrameworkUpdateCache.hash(loadedAgent, expected).equals(agentDigest(journal))) {
      throw new IOException("Health confirmation agent hash mismatch");
    }
    // Commit and then cleanup. After this the backup is gone and rollback is no longer possible.
    setState(journal, "COMMITTED");
    cleanup();
    return true;
  }

  /**
   * Prefers the sha256 of the files entry for calnolix-agent.jar, and falls back to the top-level
   * field.
   */
  private static String agentDigest(final ObjectNode journal) throws IOException {
    for (JsonNode file : journal.path("files")) {
      if ("calnolix-agent.jar".equals(file.path("path").asText())) {
        return file.path("sha256").asText();
      }
    }
    if (journal.path(LEGACY_AGENT_SHA256_FIELD).isTextual()) {
      return journal.path(LEGACY_AGENT_SHA256_FIELD).asText();
    }
    throw new IOException("Health journal records no agent entry");
  }

  /** Marks the first launch as awaiting health, or recovers an orphaned apply. */
  Result prepareLaunch(final long launcherPid) throws IOException {
    Path journalFile = work.resolve(JOURNAL);
    if (!Files.exists(journalFile, LinkOption.NOFOLLOW_LINKS)) {
      return new Result(Outcome.NOTHING, "no journal");
    }
    ObjectNode journal = readJournal(journalFile);
    if (!root.toString().equals(journal.path("root").asText())) {
      throw new IOException("Startup journal belongs to another installation");
    }
    // The launcher must be alive. Its start instant is stored with the pid, so a later process
    // that reuses the same pid can be told apart.
    if ("AWAITING_HEALTH".equals(journal.path("state").asText())) {
      ProcessHandle launcher = ProcessHandle.of(launcherPid)
          .filter(ProcessHandle::isAlive)
          .orElseThrow(() -> new IOException("Launcher process is not running"));
      Instant started = launcher.info().startInstant()
          .orElseThrow(() -> new IOException("Launcher process identity unavailable"));
      journal.put("launcherPid", launcherPid);
      journal.put("launcherStarted", started.toString());
      setState(journal, "STARTING_HEALTH");
      return new Result(Outcome.NOTHING, "first startup awaiting health confirmation");
    }
    // If the recorded pid is alive and its start instant matches, or cannot be read, the earlier
    // launch is still running. Otherwise the code falls through to recover, which rolls back the
    // unconfirmed update.
    if ("STARTING_HEALTH".equals(journal.path("state").asText())) {
      Optional<ProcessHandle> previous =
          ProcessHandle.of(journal.path("launcherPid").asLong(-1));
      if (previous.isPresent() && previous.get().isAlive()) {
        Optional<Instant> started = previous.get().info().startInstant();
        if (started.isEmpty()
            || started.get().toString().equals(journal.path("launcherStarted").asText())) {
          throw new IOException("Previous launch still running; recovery must wait for exit");
        }
      }
    }
    return recover();
  }

  /**
   * retired marks a file listed in the old receipt but not in the manifest. It is deleted rather
   * than replaced, and its staged path is null.
   */
  private record Step(
      String relative,
      UpdateManifestEntry entry,
      Path target,
      Path staged,
      boolean existed,
      String previousHash,
      boolean retired) {
  }

  private List<Step> prepare(
      final UpdateManifest manifest,
      final Path staged,
      final Map<String, String> previousHashes) throws IOException, InterruptedException {
    Map<String, Step> steps = new LinkedHashMap<>();
    Set<String> manifestPaths = new HashSet<>();
    // Every file named by the old receipt must still match its recorded hash before any entry is
    // examined.
    if (previousHashes != null) {
      for (var previous : previousHashes.entrySet()) {
        verifyPrevious(root.resolve(previous.getKey()), previous.getValue());
      }
    }
    for (UpdateManifestEntry entry : manifest.entries()) {
      String relative = entry.relativePath();
      // Paths are folded with Locale.ROOT, so "Lib/A.jar" and "lib/a.jar" count as a duplicate.
      if (!manifestPaths.add(relative.toLowerCase(Locale.ROOT))) {
        throw new IOException("Duplicate or case-colliding manifest path: " + relative);
      }
      Path target = root.resolve(relative).normalize();
      Path source = staged.resolve(relative).normalize();
      // The path is normalized before the containment check. For example, "../x" resolves outside
      // root and is rejected, and an entry resolving to root itself is rejected too.
      if (!target.startsWith(root) || target.equals(root)) {
        throw new IOException("Path escapes installation");
      }
      if (!source.startsWith(staged)) {
        throw new IOException("Staged path escapes staging directory");
      }
      requirePlainDirectories(target.getParent());
      BasicFileAttributes existing = FrameworkUpdateCache.attributes(target);
      if (existing != null && (!existing.isRegularFile() || existing.isSymbolicLink()
          || existing.isOther())) {
        throw new IOException("Existing target is not a plain file: " + relative);
      }
      String previousHash = previousHashes == null ? null : previousHashes.get(relative);
      // In authenticated mode an existing target must be listed in the old receipt before it may
      // be overwritten.
      if (existing != null && previousHashes != null && previousHash == null) {
        throw new IOException("Existing file is not owned by the authenticated old receipt: " + relative);
      }
      // A missing staged file is allowed only when the installed copy already has the signed size
      // and hash; such an entry gets no step.
      if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
        if (existing != null && existing.size() == entry.bytes()
            && FrameworkUpdateCache.hash(target, entry.bytes()).equals(entry.sha256())) {
          // Already installed with the signed bytes; nothing to replace.
          steps.remove(relative.toLowerCase(Locale.ROOT));
          continue;
        }
        throw new IOException("Staged file missing and installed copy differs: " + relative);
      }
      // The staged file must be plain, exactly entry.bytes() long, and hash to the signed sha256.
      requirePlainFile(source, entry.bytes());
      if (!FrameworkUpdateCache.hash(source, entry.bytes()).equals(entry.sha256())) {
        throw new IOException("Staged bytes do not match signed manifest: " + relative);
      }
      steps.put(relative.toLowerCase(Locale.ROOT),
          new Step(relative, entry, target, source, existing != null, previousHash, false));
    }
    // Old-receipt files absent from the manifest, compared case-insensitively, become retired
    // steps. Each uses the current size and recorded hash and is marked as existing, so it is
    // backed up and can be restored.
    if (previousHashes != null) {
      for (var previous : previousHashes.entrySet()) {
        if (manifestPaths.contains(previous.getKey().toLowerCase(Locale.ROOT))) {
          continue;
        }
        Path target = root.resolve(previous.getKey()).normalize();
        requirePlainDirectories(target.getParent());
        UpdateManifestEntry oldEntry = new UpdateManifestEntry(
            previous.getKey(), Files.size(target), previous.getValue());
        steps.put(previous.getKey().toLowerCase(Locale.ROOT), new Step(
            previous.getKey(), oldEntry, target, null, true, previous.getValue(), true));
      }
    }
    // Insertion order is kept: manifest order first, then retired files.
    return new ArrayList<>(steps.values());
  }

  /**
   * Walks each component from root down to the directory. A component that does not exist yet is
   * allowed; one that exists must be a real directory, not a link or special file. Root itself
   * must exist as a non-link directory.
   */
  private void requirePlainDirectories(final Path directory) throws IOException {
    Path current = root;
    Path relative = root.relativize(directory);
    BasicFileAttributes rootAttributes = FrameworkUpdateCache.attributes(root);
    if (rootAttributes == null || !rootAttributes.isDirectory()
        || rootAttributes.isSymbolicLink()) {
      throw new IOException("Installation root is not a plain directory");
    }
    for (Path part : relative) {
      current = current.resolve(part);
      BasicFileAttributes attributes = FrameworkUpdateCache.attributes(current);
      if (attributes != null && (!attributes.isDirectory() || attributes.isSymbolicLink()
          || attributes.isOther())) {
        throw new IOException("Unsafe installation directory: " + current);
      }
    }
  }

  private static void requirePlainFile(Path path, long expectedBytes) throws IOException {
    BasicFileAttributes attributes = FrameworkUpdateCache.attributes(path);
    if (attributes == null || !attributes.isRegularFile() || attributes.isSymbolicLink()
        || attributes.isOther() || attributes.size() != expectedBytes) {
      throw new IOException("Staged file missing, linked or wrong size: " + path.getFileName());
    }
  }

  /**
   * Files with a known old hash are re-hashed. A target that was absent during prepare must still
   * be absent. Existing targets without a recorded hash are not rechecked here.
   */
  private void verifyPrevious(final Step step) throws IOException, InterruptedException {
    if (step.previousHash != null) {
      verifyPrevious(step.target, step.previousHash);
    } else if (!step.existed && FrameworkUpdateCache.attributes(step.target) != null) {
      throw new IOException("A new target appeared during application: " + step.relative);
    }
  }

  /**
   * Size is capped at 512 MiB before hashing, so an unexpectedly large file fails the check.
   */
  private void verifyPrevious(Path target, String expectedHash)
      throws IOException, InterruptedException {
    requirePlainDirectories(target.getParent());
    BasicFileAttributes attributes = FrameworkUpdateCache.attributes(target);
    if (attributes == null || !attributes.isRegularFile() || attributes.isSymbolicLink()
        || attributes.isOther() || attributes.size() > 512L * 1024 * 1024
        || !FrameworkUpdateCache.hash(target, attributes.size()).equals(expectedHash)) {
      throw new IOException(
          "Installed file differs from authenticated old receipt: " + target.getFileName());
    }
  }

  /**
   * Verification is repeated just before the change. A retired file is deleted and nothing is
   * written in its place.
   */
  private void replace(Step step) throws IOException, InterruptedException {
    verifyPrevious(step);
    if (step.retired) {
      Files.delete(step.target);
      return;
    }
    Files.createDirectories(step.target.getParent());
    // Checks run after creation, so directories that were just created are covered by the check
    // too.
    requirePlainDirectories(step.target.getParent());
    try {
      DurableFile.at(step.target).withOptions(ATOMIC_WRITE)
          .guardedBy((candidate, target) -> {
            try {
              if (!FrameworkUpdateCache.hash(candidate, step.entry.bytes())
                  .equals(step.entry.sha256())) {
                throw new IOException("Copied bytes differ from signed manifest: " + step.relative);
              }
            } catch (InterruptedException verificationInterrupted) {
              // The guard may only throw IOException, so an interruption is wrapped here; the
              // catch below unwraps it back into an InterruptedException.
              Thread.currentThread().interrupt();
              throw new IOException(
                  "Interrupted while verifying " + step.relative,
                  verificationInterrupted);
            }
          })
          .replaceStreaming(output -> copyPayload(step.staged, output));
    } catch (IOException failure) {
      if (failure.getCause() instanceof InterruptedException cause) {
        Thread.currentThread().interrupt();
        throw cause;
      }
      throw failure;
    }
  }

  /**
   * Streams the staged payload without following a link at the source path.
   */
  private static void copyPayload(final Path source, final OutputStream target) throws IOException {
    try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)) {
      input.transferTo(target);
    }
  }

  /** Restores files that still differ; every file is attempted before failing. */
  private void restore(final ObjectNode journal) throws IOException {
    Path backup = work.resolve("backup");
    JsonNode files = journal.path("files");
    List<IOException> failures = new ArrayList<>();
    for (int index = files.size() - 1; index >= 0; index--) {
      String relative = files.get(index).path("path").asText();
      boolean existed = files.get(index).path("existed").asBoolean();
      try {
        Path target = root.resolve(relative).normalize();
        if (!target.startsWith(root) || target.equals(root)) {
          throw new IOException("Journal path escapes installation");
        }
        if (existed) {
          restoreFile(journal, backup.resolve(relative), target, relative);
        } else {
          Files.deleteIfExists(target);
        }
      } catch (IOException failure) {
        failures.add(new IOException("Could not restore " + relative + ": " + failure, failure));
      }
    }
    try {
      Path identityBackup = backup.resolve("installed-build.json");
      Path identity = root.resolve("installed-build.json");
      // An identity backup wins. Without one, the identity file is deleted only when the journal
      // says it did not exist; a missing field defaults to true, so nothing is deleted.
      if (Files.isRegularFile(identityBackup, LinkOption.NOFOLLOW_LINKS)) {
        restoreFile(journal, identityBackup, identity, "installed-build.json");
      } else if (!journal.path("identityExisted").asBoolean(true)) {
        Files.deleteIfExists(identity);
      }
    } catch (IOException failure) {
      failures.add(new IOException("Could not restore installed-build.json: " + failure, failure));
    }
    // The receipt index and documents are rewritten owner-only from the backup. Their directory
    // comes from the journal, falling back to the current receipt directory.
    if (journal.path("receiptTracked").asBoolean(false)) {
      try {
        Path index = root.resolve(FrameworkInstallationReceiptLoader.STATE)
            .resolve("installed-receipt.json");
        restoreReceiptIndex(
            backup.resolve("receipt-index.json"), index, MAX_RECEIPT_INDEX_BYTES);
        Path documents = root.resolve(journal.path("receiptDirectory")
            .asText(root.relativize(receiptDocuments()).toString()));
        for (String name : RECEIPT_DOCUMENTS) {
          restoreReceiptIndex(
              backup.resolve("receipt-documents").resolve(name),
              documents.resolve(name),
              MAX_RECEIPT_DOCUMENT_BYTES);
        }
      } catch (IOException failure) {
        failures.add(new IOException("Could not restore installed receipt index", failure));
      }
    }
    if (!failures.isEmpty()) {
      // The message counts the failures, for example "2 file(s) could not be restored".
      IOException combined = new IOException(failures.size() + " file(s) could not be restored");
      failures.forEach(combined::addSuppressed);
      throw combined;
    }
  }

  /**
   * A missing backup is tolerated only in PREPARED, where backups may not have been taken yet. A
   * target that already matches the backup in size and hash is left untouched.
   */
  private void restoreFile(
      final ObjectNode journal,
      final Path source,
      final Path target,
      final String relative) throws IOException {
    FrameworkUpdateCache.installationAncestors(source.getParent());
    requirePlainDirectories(target.getParent());
    if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
      if (journal.path("state").asText().equals("PREPARED")) {
        return;
      }
      throw new IOException("Backup missing during rollback: " + relative);
    }
    BasicFileAttributes current = FrameworkUpdateCache.attributes(target);
    if (current != null && current.isRegularFile() && current.size() == Files.size(source)) {
      try {
        if (FrameworkUpdateCache.hash(target, current.size())
            .equals(FrameworkUpdateCache.hash(source, current.size()))) {
          return;
        }
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted while verifying " + relative, interrupted);
      }
    }
    // The backup is copied over the target without following links and then forced to disk.
    Files.createDirectories(target.getParent());
    Files.copy(
        source, target, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
    force(target);
  }

  /**
   * The journal is deleted last, so it remains while the backup and prepared trees are being
   * removed.
   */
  private void cleanup() throws IOException {
    deleteTree(work.resolve("backup"));
    deleteTree(work.resolve("prepared"));
    Files.deleteIfExists(work.resolve(JOURNAL));
  }

  /**
   * Paths are sorted in reverse, which puts children before their parents so each directory is
   * empty when it is deleted.
   */
  private static void deleteTree(Path directory) throws IOException {
    if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    try (Stream<Path> paths = Files.walk(directory)) {
      List<Path> entries = paths.sorted(Comparator.reverseOrder()).toList();
      for (Path entry : entries) {
        Files.deleteIfExists(entry);
      }
    }
  }

  private ObjectNode readJournal(final Path journals) throws IOException {
    return readJournal(journals, work);
  }

  record JournalSummary(String state, String version, int files) {
  }

  /**
   * Static read for callers without an applier. Returns empty when no regular journal file exists;
   * a journal that is present but invalid throws.
   */
  static Optional<JournalSummary> inspectJournal(final Path workDirectory) throws IOException {
    Path validated = workDirectory.toAbsolutePath().normalize();
    Path journals = validated.resolve(JOURNAL);
    if (!Files.isRegularFile(journals, LinkOption.NOFOLLOW_LINKS)) {
      return Optional.empty();
    }
    ObjectNode journal = readJournal(journals, validated);
    return Optional.of(new JournalSummary(
        journal.path("state").asText(),
        journal.path("version").asText(),
        journal.path("files").size()));
  }

  /**
   * Validates against the given work directory. The file must be regular and at most 1 MiB, in
   * JSON object form with the expected format, and contain only allowed field names.
   */
  private static ObjectNode readJournal(final Path journals, final Path validated)
      throws IOException {
    FrameworkUpdateCache.installationAncestors(validated);
    BasicFileAttributes attributes = FrameworkUpdateCache.attributes(journals);
    if (attributes == null || !attributes.isRegularFile() || attributes.size() > 1024 * 1024) {
      throw new IOException("Invalid journal");
    }
    JsonNode parsed = UpdateFileSupport.JSON.readTree(Files.readAllBytes(journals));
    if (!(parsed instanceof ObjectNode journal)
        || !JOURNAL_FORMAT.equals(journal.path("format").asText())) {
      throw new IOException("Unrecognized update journal");
    }
    var names = journal.fieldNames();
    while (names.hasNext()) {
      String name = names.next();
      if (!ALLOWED_JOURNAL_FIELDS.contains(name)
          && !LEGACY_AGENT_SHA256_FIELD.equals(name)) {
        throw new IOException("Unrecognized update journal field: " + name);
      }
    }
    // The state must be one of the five known states, files must be an array of at most 1024
    // entries, and receiptTracked, if present, must be boolean.
    if (!Set.of("PREPARED", "APPLYING", "AWAITING_HEALTH", "STARTING_HEALTH", "COMMITTED")
        .contains(journal.path("state").asText())
        || !journal.path("files").isArray() || journal.path("files").size() > 1024
        || (journal.has("receiptTracked")
            && !journal.path("receiptTracked").isBoolean())) {
      throw new IOException("Invalid journal state or file inventory");
    }
    Set<String> journaledPaths = new HashSet<>();
    for (var file : journal.path("files")) {
      if (!(file instanceof ObjectNode entry)) {
        throw new IOException("Invalid journal entry");
      }
      var fileNames = entry.fieldNames();
      while (fileNames.hasNext()) {
        String name = fileNames.next();
        if (!ALLOWED_JOURNAL_FILE_FIELDS.contains(name)) {
          throw new IOException("Unrecognized update journal file field: " + name);
        }
      }
      String relative = entry.path("path").asText();
      String hash = entry.path("sha256").asText();
      try {
        // The path and hash must pass UpdateManifestEntry's constructor; an
        // IllegalArgumentException there rejects the journal.
        new UpdateManifestEntry(relative, 1, hash);
      } catch (IllegalArgumentException invalid) {
        throw new IOException("Journal names a non-framework path", invalid);
      }
      // existed must be boolean, and paths must be unique after case folding.
      if (!entry.path("existed").isBoolean()
          || !journaledPaths.add(relative.toLowerCase(Locale.ROOT))) {
        throw new IOException("Invalid or duplicate journal entry");
      }
    }
    return journal;
  }

  private void writeJournal(ObjectNode journal) throws IOException {
    writeAtomic(work.resolve(JOURNAL), UpdateFileSupport.JSON.writeValueAsBytes(journal));
  }

  /**
   * The in-memory state changes before the fault point and the write. A failure between the two
   * leaves the previous state on disk while apply's catch acts on the new one.
   */
  private void setState(final ObjectNode journal, final String state) throws IOException {
    journal.put("state", state);
    faults.hit("before-journal:" + state);
    writeJournal(journal);
  }

  /**
   * Replaces the target through DurableFile using the default write options.
   */
  private static void writeAtomic(
      final Path target,
      final byte[] content) throws IOException {
    DurableFile.at(target).withOptions(ATOMIC_WRITE).replace(content);
  }

  /**
   * Owner-only write; PRIVATE_ACL then restricts the ACL at the final path.
   */
  private static void writePrivateAtomic(final Path target, final byte[] content)
      throws IOException {
    DurableFile.at(target).withOptions(PRIVATE_WRITE).guardedBy(PRIVATE_ACL).replace(content);
  }

  /**
   * Used for the receipt index and each receipt document. A missing backup always fails here, and
   * the target is rewritten owner-only.
   */
  private void restoreReceiptIndex(
      final Path source, final Path target, final int maximumBytes)
      throws IOException {
    FrameworkUpdateCache.installationAncestors(source.getParent());
    requirePlainDirectories(target.getParent());
    if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Backup missing during rollback: " + target.getFileName());
    }
    writePrivateAtomic(target, readReceiptState(source, maximumBytes));
  }

  /**
   * Default receipt document directory: the current receipt under the receipt state directory.
   */
  private Path receiptDocuments() {
    return root.resolve(FrameworkInstallationReceiptLoader.STATE)
        .resolve(FrameworkInstallationReceiptLoader.CURRENT_RECEIPT);
  }

  /**
   * Reads at most maximumBytes + 1 bytes. For example, a 4097-byte index exceeds the 4096 cap and
   * is rejected.
   */
  private static byte[] readReceiptState(final Path source, final int maximumBytes)
      throws IOException {
    try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)) {
      byte[] bytes = input.readNBytes(maximumBytes + 1);
      if (bytes.length > maximumBytes) {
        throw new IOException("Oversized receipt state");
      }
      return bytes;
    }
  }

  /**
   * The ACL is restricted only on file stores that have no POSIX attribute view.
   */
  private static void restrictAclIfWindows(final Path file) throws IOException {
    if (!Files.getFileStore(file).supportsFileAttributeView("posix")) {
      FrameworkUpdateCache.restrictAcl(file);
    }
  }

  /**
   * Opens the file for writing and forces both its content and its metadata to storage.
   */
  private static void force(final Path target) throws IOException {
    try (java.nio.channels.FileChannel channel =
             java.nio.channels.FileChannel.open(
                 target, java.nio.file.StandardOpenOption.WRITE)) {
      channel.force(true);
    } catch (java.nio.file.NoSuchFileException missing) {
      throw missing;
    }
  }

  /** Returns the raw journal text for diagnostics, or empty if it cannot be read. */
  static Optional<String> describe(Path work) {
    try {
      Path journal = work.resolve(JOURNAL);
      if (!Files.isRegularFile(journal)) {
        return Optional.empty();
      }
      return Optional.of(new String(Files.readAllBytes(journal), StandardCharsets.UTF_8));
    } catch (IOException unreadable) {
      return Optional.empty();
    }
  }
}
