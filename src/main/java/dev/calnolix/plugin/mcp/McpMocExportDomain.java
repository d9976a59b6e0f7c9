/*
 * Runs a two-step, session-scoped export of the active model's MOC into a ZIP written through a
 * user-authorized file grant. plan checks that the caller's document and model ids match the
 * current binding, snapshots atlas metadata under pixel budgets and stores a Plan under a random
 * snapshot id. execute registers a Job keyed by session and operationId and hands perform to the
 * worker. perform moves between the UI thread (re-verify, export, Core inspection, grant
 * consumption and write submission) and the worker (archive building). The plans, jobs and active
 * fields are shared and guarded by this instance's monitor, and check() between steps turns close,
 * cancel or removal into CancellationException.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.core.MocConsistency;
import dev.calnolix.sdk.cubism.core.MocData;
import dev.calnolix.sdk.cubism.core.MocVersion;
import dev.calnolix.sdk.cubism.model.CubismMocExport;
import dev.calnolix.sdk.cubism.model.CubismMocExportSettings;
import dev.calnolix.sdk.permission.CubismPermissionException;
import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileWriteResult;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Closing stops all four handlers, which then report UNAVAILABLE, and shuts down the worker.
 */
final class McpMocExportDomain implements AutoCloseable {
  /**
   * Tool names that tools() registers; each one is bound to exactly one handler below.
   */
  static final String PLAN = "calnolix.export.moc.plan", EXECUTE = "calnolix.export.moc.execute",
      RESULT = "calnolix.export.moc.result", CANCEL = "calnolix.export.moc.cancel";
  private final CubismFacade cubism;
  private final UserFileAccessService files;
  private final McpFileGrantDomain grants;
  private final McpExecutionBridge execution;
  private final Supplier<McpStoredAuthoringDomain.Context> context;
  /**
   * In the default constructor this is a single thread, so at most one perform runs at a time;
   * start also refuses a second job while active is set.
   */
  private final ExecutorService worker;
  /**
   * Read when a plan is created and again in prune, which compares the difference against
   * McpAtlasDomain.TTL, so that TTL must use this clock's unit.
   */
  private final LongSupplier clock;
  /**
   * Kept in insertion order so that the first key is the oldest plan, which the eviction loop in
   * plan depends on.
   */
  private final Map<String, Plan> plans = new LinkedHashMap<>();
  /**
   * Entries stay after a job finishes, so repeated execute, result and cancel calls still find
   * them; only dropSession removes them, and start counts them against its cap of 128.
   */
  private final Map<Key, Job> jobs = new HashMap<>();
  /**
   * The one non-terminal job across all sessions, or null; finish clears it.
   */
  private Job active;
  private boolean closed;

  McpMocExportDomain(
      CubismFacade cubism,
      UserFileAccessService files,
      McpFileGrantDomain grants,
      McpExecutionBridge execution,
      Supplier<McpStoredAuthoringDomain.Context> context) {
    // Default wiring uses System::nanoTime and a daemon worker thread, so a pending packaging job
    // does not keep the JVM alive.
    this(
        cubism,
        files,
        grants,
        execution,
        context,
        System::nanoTime,
        Executors.newSingleThreadExecutor(
            task -> {
              Thread thread = new Thread(task, "calnolix-mcp-moc-package");
              thread.setDaemon(true);
              return thread;
            }));
  }

  /**
   * The given worker becomes owned by this instance, because close() shuts it down.
   */
  McpMocExportDomain(
      CubismFacade cubism,
      UserFileAccessService files,
      McpFileGrantDomain grants,
      McpExecutionBridge execution,
      Supplier<McpStoredAuthoringDomain.Context> context,
      LongSupplier clock,
      ExecutorService worker) {
    this.cubism = Objects.requireNonNull(cubism);
    this.files = Objects.requireNonNull(files);
    this.grants = Objects.requireNonNull(grants);
    this.execution = Objects.requireNonNull(execution);
    this.context = Objects.requireNonNull(context);
    this.clock = Objects.requireNonNull(clock);
    this.worker = Objects.requireNonNull(worker);
  }

  McpToolCatalog tools() {
    // Sorted once and reused for the version support of both the plan and execute tools.
    var versions = ReviewedVersions.since("5.3.00").stream().sorted().toList();
    // Only plan is pinned to the UI thread; the other handlers touch just this object's locked
    // state, and perform reaches the UI itself through execution.ui. Result and cancel declare no
    // version support.
    return McpToolCatalog.of(
        List.of(
            McpRegisteredTool.typed(
                McpMocExportSchemas.definition(PLAN),
                McpOperationEffect.READ,
                McpExecutionAffinity.UI_THREAD,
                false,
                McpVersionSupport.exact(
                    "cubism.editor-model.moc-export.read",
                    versions,
                    List.of(
                        McpVersionSupport.OperationSupport.available(
                            "moc_package_plan",
                            McpOperationEffect.READ,
                            false,
                            McpVersionSupport.UndoVerification.NOT_APPLICABLE,
                            versions,
                            "Read bounded source atlas metadata and history; no native export, Core inspection or grant consumption. Export admission remains unchecked."))),
                execution,
                this::plan),
            McpRegisteredTool.typed(
                McpMocExportSchemas.definition(EXECUTE),
                McpOperationEffect.EXTERNAL_SIDE_EFFECT,
                McpExecutionAffinity.DIRECT,
                false,
                McpVersionSupport.exact(
                    "cubism.editor-model.moc-export.read",
                    versions,
                    List.of(
                        McpVersionSupport.OperationSupport.available(
                            "authorized_moc_package_job",
                            McpOperationEffect.EXTERNAL_SIDE_EFFECT,
                            false,
                            McpVersionSupport.UndoVerification.NOT_APPLICABLE,
                            versions,
                            "Native MOC5.3 export and Core consistency inspection, bounded PNG/static model3/manifest ZIP to a same-session authorized WRITE target. Not model authoring/Undo; actual Runtime admission is authoritative."))),
                execution,
                this::start),
            McpRegisteredTool.typed(
                McpMocExportSchemas.definition(RESULT),
                McpOperationEffect.READ,
                McpExecutionAffinity.DIRECT,
                false,
                execution,
                this::result),
            McpRegisteredTool.typed(
                McpMocExportSchemas.definition(CANCEL),
                McpOperationEffect.EXTERNAL_SIDE_EFFECT,
                McpExecutionAffinity.DIRECT,
                false,
                execution,
                this::cancel)));
  }

  /**
   * Returns an envelope with the snapshot and the exact executeRequest the client must send back;
   * every RuntimeException becomes an error code through code(), and nothing is stored unless all
   * checks pass.
   */
  private Map<String, Object> plan(Map<String, Object> args) {
    try {
      var current = context.get();
      // A documentId or modelId that differs from the live binding raises Stale, which is reported
      // as STALE_STATE.
      if (!Objects.equals(args.get("documentId"), current.binding().get("documentId"))
          || !Objects.equals(args.get("modelId"), current.binding().get("modelId")))
        throw new Stale();
      var session = McpRequestRegistry.currentSessionId();
      // Plans and jobs are both scoped to the MCP session, so a request with no session cannot be
      // matched later.
      if (session.isBlank()) return error("SESSION_REQUIRED");
      var operation = McpDomainSupport.text(args.get("operationId"), 128);
      var grant = McpDomainSupport.text(args.get("grantId"), 128);
      var settings = McpMocPackage.settings(args.get("settings"));
      // A missing or non-numeric budget entry fails here with a null or cast error, which code()
      // reports as the generic EXPORT_ADMISSION_OR_EXECUTION_FAILED. intValue also truncates
      // values beyond int range.
      var rawBudgets = (Map<?, ?>) args.get("budgets");
      var budget =
          new McpMocPackage.Budgets(
              ((Number) rawBudgets.get("maxMocBytes")).intValue(),
              ((Number) rawBudgets.get("maxArchiveBytes")).intValue(),
              ((Number) rawBudgets.get("maxTotalPixels")).longValue());
      var source = source(current, budget);
      var core = cubism.coreRuntime();
      // Core MOC inspection is needed later by perform, so it is checked up front and reported as
      // UNAVAILABLE when missing.
      if (!core.isAvailable() || !core.capabilities().mocInspection())
        throw new UnsupportedOperationException();
      // Rebuilds the source from a fresh context, which catches a model change between the first
      // context read and the snapshot.
      verify(current.binding(), source, budget);
      var id = UUID.randomUUID().toString();
      // get() requires the execute arguments to equal this map exactly, so the client must send
      // back these four keys and no others.
      var request = Map.<String, Object>of(
          "operationId", operation,
          "snapshotId", id,
          "grantId", grant,
          "writePolicy", "REPLACE_AUTHORIZED_FILE");
      var value =
          new Plan(session, current.binding(), source, settings, budget, request, clock.getAsLong());
      var out = Map.<String, Object>of(
          "ok", true,
          "snapshotId", id,
          "sourceState", current.binding(),
          "source", source,
          "sourceHash", McpWriteResults.digest(source),
          "settings", McpMocPackage.project(settings),
          "executeRequest", request,
          "writeAdmission", "NOT_CHECKED",
          "fullCharacterDelivery", false);
      // The whole response is passed through the atlas layout budget; its Budget failure is
      // reported as BUDGET_EXCEEDED before anything is stored.
      McpAtlasLayout.budget(out);
      synchronized (this) {
        if (closed) return error("UNAVAILABLE");
        // Expired plans are pruned first, so eviction only removes live plans when at least 16
        // unexpired ones remain.
        prune();
        // Evict the oldest plans once the store is full.
        while (plans.size() >= 16) plans.remove(plans.keySet().iterator().next());
        // With 16 plans stored, one is evicted and the store goes back to 16 with this one as the
        // newest.
        plans.put(id, value);
      }
      return McpWriteResults.envelope(out);
    } catch (RuntimeException failure) {
      return error(code(failure));
    }
  }

  /**
   * Idempotent per session and operationId: the same arguments return the existing job's current
   * state, even after it has finished.
   */
  private synchronized Map<String, Object> start(Map<String, Object> args) {
    if (closed) return error("UNAVAILABLE");
    var session = McpRequestRegistry.currentSessionId();
    if (session.isBlank()) return error("SESSION_REQUIRED");
    var key = new Key(session, (String) args.get("operationId"));
    // The fingerprint covers every argument, so reusing an operationId with any change yields
    // OPERATION_ID_CONFLICT rather than a second job.
    var fingerprint = McpWriteResults.digest(args);
    var prior = jobs.get(key);
    if (prior != null)
      return fingerprint.equals(prior.fingerprint)
          ? output(prior)
          : error("OPERATION_ID_CONFLICT");
    // The busy check comes after the idempotency check, so a retry of the running job still gets
    // its status instead of EXPORT_BUSY.
    if (active != null) return error("EXPORT_BUSY");
    if (jobs.size() >= 128) return error("RESULT_STORE_FULL");
    var job = new Job(key, fingerprint, Map.copyOf(args));
    jobs.put(key, job);
    // Set under the lock before submission, so a concurrent start sees EXPORT_BUSY even before the
    // worker picks the job up.
    active = job;
    try {
      worker.execute(() -> perform(job));
    } catch (RejectedExecutionException unavailable) {
      // A rejected submission, for example after close() has shut down the worker, ends the job at
      // once; this clears active, and the returned output is already terminal.
      finish(job, "NOT_WRITTEN", "WORKER_UNAVAILABLE");
    }
    return output(job);
  }

  /**
   * Stage one runs on the UI thread and produces the export, stage two builds the archive on the
   * worker, and stage three goes back to the UI thread to consume the grant and submit the write.
   * Every exit goes through finish exactly once, either directly or later through complete.
   */
  private void perform(Job job) {
    try {
      Exported exported =
          McpRequestRegistry.inSession(
              job.key.session,
              () ->
                  execution.ui(
                      () -> {
                        // Checking first lets a cancel that arrived while the job was queued end
                        // it as CANCELLED_BEFORE_WRITE before any model access.
                        check(job);
                        // Looks the plan up by snapshotId for the same session and requires
                        // identical request arguments; an expired or foreign plan is reported as
                        // NOT_FOUND.
                        var plan = get(job);
                        verify(plan.binding, plan.source, plan.budget);
                        var core = cubism.coreRuntime();
                        if (!core.isAvailable() || !core.capabilities().mocInspection())
                          throw new UnsupportedOperationException();
                        // Re-checked under the lock so that exportAdmitted is only ever set on a
                        // job that has not been cancelled or dropped.
                        synchronized (this) {
                          check(job);
                          job.exportAdmitted = true;
                          job.phase = "EXPORTING";
                        }
                        var export = context.get().model().exportMoc(plan.settings);
                        // The export must report exactly the planned settings; a mismatch is
                        // reported as INVALID_ARGUMENT.
                        if (!export.settings().equals(plan.settings))
                          throw new IllegalArgumentException();
                        var moc = export.moc3();
                        if (moc.length > plan.budget.mocBytes()) throw new Limit();
                        validateTextures(export, plan.source, plan.budget);
                        // Core must report a version 5.3, consistent MOC; anything else raises
                        // InvalidMoc, which is reported as MOC_VALIDATION_FAILED.
                        var info = core.mocInspector().inspect(MocData.copyOf(moc));
                        if (info.version() != MocVersion.V5_3
                            || info.consistency() != MocConsistency.CONSISTENT)
                          throw new InvalidMoc();
                        // Verified again after the native export, so edits made while exporting
                        // are reported as STALE_STATE instead of being packaged.
                        verify(plan.binding, plan.source, plan.budget);
                        synchronized (this) {
                          job.sourceVerified = true;
                          job.phase = "ENCODING";
                        }
                        return new Exported(plan, export);
                      }));
      // The archive is built off the UI thread; the checks around it let a cancel during encoding
      // stop the job before any grant is used.
      check(job);
      var archive = McpMocPackage.build(exported.export, exported.plan.budget, exported.plan.binding,
          McpWriteResults.digest(exported.plan.source));
      check(job);
      McpRequestRegistry.inSession(
          job.key.session,
          () ->
              execution.ui(
                  () -> {
                    var plan = get(job);
                    // The source is verified a third time, because the model may have changed
                    // while the worker was encoding.
                    verify(plan.binding, plan.source, plan.budget);
                    synchronized (this) {
                      check(job);
                      job.phase = "WRITE_PENDING";
                      // The grant is consumed only at this point, so any earlier failure leaves it
                      // unused; finish closes the lease.
                      job.lease =
                          grants.consume(
                              job.key.session,
                              (String) job.request.get("grantId"),
                              UserFileMode.WRITE,
                              "zip");
                      // If a cancel lands between consuming the grant and writing,
                      // CancellationException ends the job as CANCELLED and finish releases the
                      // lease.
                      check(job);
                      job.manifest = archive.manifest();
                      job.byteLength = archive.bytes().length;
                      job.sha256 = archive.sha256();
                      job.phase = "WRITING";
                      // From here on any RuntimeException is reported as OUTCOME_UNKNOWN, because
                      // the file may already have been touched.
                      job.writeAdmitted = true;
                      CompletionStage<UserFileWriteResult> stage;
                      try {
                        stage =
                            Objects.requireNonNull(
                                files.writeBytesAtomicBounded(
                                    job.lease.handle(), archive.bytes(), plan.budget.archiveBytes()));
                      } catch (NoSuchMethodError unavailable) {
                        // The host does not provide the bounded write call.
                        finish(job, "NOT_WRITTEN", "BOUNDED_WRITE_API_UNAVAILABLE");
                        return null;
                      } catch (RuntimeException failureToSubmit) {
                        // The call threw after it may have started writing, so the outcome cannot
                        // be known.
                        finish(job, "OUTCOME_UNKNOWN", "WRITE_SUBMISSION_UNKNOWN");
                        return null;
                      }
                      // The write finishes asynchronously and complete may run after perform
                      // returns. Because the job is not finished here, active stays set until the
                      // write is reported.
                      stage.whenComplete((result, failure) -> complete(job, result, failure));
                      return null;
                    }
                  }));
    } catch (CancellationException failure) {
      finish(job, "CANCELLED", "CANCELLED_BEFORE_WRITE");
    } catch (McpMocPackage.Budget | Limit failure) {
      finish(job, "NOT_WRITTEN", "BUDGET_EXCEEDED");
    } catch (InvalidMoc failure) {
      finish(job, "NOT_WRITTEN", "MOC_VALIDATION_FAILED");
    } catch (IOException failure) {
      finish(job, "NOT_WRITTEN", "ENCODING_FAILED");
    } catch (RuntimeException failure) {
      finish(
          job,
          job.writeAdmitted ? "OUTCOME_UNKNOWN" : "NOT_WRITTEN",
          job.writeAdmitted ? "FILE_OUTCOME_UNKNOWN" : code(failure));
    }
  }

  /**
   * Textures are matched to the planned atlas rows by list position on width and height, and their
   * total area must fit the pixel budget. For example, 2048x2048 plus 1024x1024 gives 5,242,880
   * pixels.
   */
  private static void validateTextures(CubismMocExport export, Map<String, Object> source,
      McpMocPackage.Budgets budget) {
    var rows = (List<?>) source.get("atlases");
    if (export.textures().size() != rows.size()) throw new IllegalArgumentException();
    long pixels = 0;
    for (int i = 0; i < rows.size(); i++) {
      var row = (Map<?, ?>) rows.get(i);
      var texture = export.textures().get(i);
      if (!Objects.equals(row.get("width"), texture.width())
          || !Objects.equals(row.get("height"), texture.height()))
        throw new IllegalArgumentException();
      pixels += (long) texture.width() * texture.height();
    }
    if (pixels > budget.pixels()) throw new Limit();
  }

  /**
   * Builds the comparable atlas snapshot that plan stores and verify rebuilds; the map must be
   * deterministic for equals() to detect change.
   */
  private Map<String, Object> source(
      McpStoredAuthoringDomain.Context current, McpMocPackage.Budgets budget) {
    for (var key : List.of(
        "documentId", "modelId", "historyDocumentBinding", "historyManagerBinding")) {
      // Only the length check matters here; each binding field must be text of at most 4096
      // characters, and the returned value is discarded.
      McpDomainSupport.text(current.binding().get(key), 4096);
    }
    var atlases = current.model().textures().textureAtlases();
    // A model without atlases is reported as NO_TEXTURE_ATLAS.
    if (atlases.isEmpty()) throw new EmptyAtlas();
    if (atlases.size() > 32) throw new Limit();
    var rows = new ArrayList<Map<String, Object>>();
    var ids = new HashSet<String>();
    long pixels = 0;
    for (var atlas : atlases) {
      var id = McpDomainSupport.text(atlas.id().value(), 4096);
      if (!ids.add(id)) throw new IllegalArgumentException();
      int width = atlas.width();
      int height = atlas.height();
      // Each side must be 1 to 8192 and the area at most 16,777,216. So 8192x2048 passes, but
      // 8192x8192 (67,108,864) is rejected as BUDGET_EXCEEDED.
      if (width < 1
          || height < 1
          || width > 8192
          || height > 8192
          || (long) width * height > 16_777_216L) throw new Limit();
      pixels += (long) width * height;
      // The running total is capped both by the caller's budget and by 33,554,432, which allows
      // two 4096x4096 atlases but not a third.
      if (pixels > budget.pixels() || pixels > 33_554_432L) throw new Limit();
      rows.add(
          Map.of(
              "id",
              id,
              "name",
              McpDomainSupport.text(atlas.name(), 128),
              "width",
              width,
              "height",
              height,
              "atlasVersion",
              atlas.atlasVersion(),
              "modelImageCount",
              atlas.modelImageCount()));
    }
    // totalPixels is part of the snapshot, so verify's equality check also covers it.
    var out = Map.<String, Object>of("atlases", List.copyOf(rows), "totalPixels", pixels);
    McpAtlasLayout.budget(out);
    return out;
  }

  /**
   * Throws Stale unless both the binding and the rebuilt source equal the stored ones. Reading the
   * binding again after the rebuild catches a change made while the source was being read.
   */
  private void verify(
      Map<String, Object> binding, Map<String, Object> expected,
      McpMocPackage.Budgets budget) {
    var current = context.get();
    if (!binding.equals(current.binding()) || !expected.equals(source(current, budget))
        || !binding.equals(context.get().binding())) throw new Stale();
  }

  /**
   * Pruning before the lookup makes an expired snapshot report NOT_FOUND, the same as an unknown
   * one.
   */
  private synchronized Plan get(Job job) {
    check(job);
    prune();
    var plan = plans.get(job.request.get("snapshotId"));
    // A plan created by another session is treated as missing, so snapshot ids cannot be used
    // across sessions.
    if (plan == null || !plan.session.equals(job.key.session)) throw new NoSuchElementException();
    if (!plan.request.equals(job.request)) throw new IllegalArgumentException();
    return plan;
  }

  private void prune() {
    // A plan expires once now minus created reaches TTL; the clock is read once for each plan.
    plans.values().removeIf(plan -> clock.getAsLong() - plan.created >= McpAtlasDomain.TTL);
  }

  private synchronized void check(Job job) {
    // jobs.get(key) != job also covers a job removed by dropSession, even if its cancel flag were
    // not set.
    if (closed || job.cancelRequested || jobs.get(job.key) != job)
      throw new CancellationException();
  }

  /**
   * Runs as the write stage's completion callback, possibly on a thread of the file service, and
   * takes the same lock as everything else.
   */
  private synchronized void complete(
      Job job,
      UserFileWriteResult result,
      Throwable failure) {
    // Without a definite result the file state is unknown, so the job is not reported as
    // NOT_WRITTEN.
    if (failure != null || result == null) finish(job, "OUTCOME_UNKNOWN", "WRITE_COMPLETION_UNKNOWN");
    else if (result.written()) {
      job.fileWriteConfirmed = true;
      finish(job, "WRITTEN", "ATOMIC_WRITE_REPORTED");
    } else finish(job, "NOT_WRITTEN", result.error().orElseThrow().code().name());
  }

  /**
   * Only the first call takes effect, so a later completion or catch cannot overwrite a recorded
   * outcome. It drops the request and closes any lease.
   */
  private synchronized void finish(Job job, String outcome, String code) {
    if (job.completedAt != null) return;
    job.outcome = outcome;
    job.code = code;
    job.phase = "TERMINAL";
    job.completedAt = Instant.now().toString();
    job.request = null;
    if (job.lease != null) {
      job.lease.close();
      job.lease = null;
    }
    if (active == job) active = null;
  }

  /**
   * The lookup uses the caller's session, so jobs of other sessions report NOT_FOUND.
   */
  private synchronized Map<String, Object> result(Map<String, Object> args) {
    if (closed) return error("UNAVAILABLE");
    var job =
        jobs.get(new Key(McpRequestRegistry.currentSessionId(), (String) args.get("operationId")));
    return job == null ? error("NOT_FOUND") : output(job);
  }

  private synchronized Map<String, Object> cancel(Map<String, Object> args) {
    if (closed) return error("UNAVAILABLE");
    var job =
        jobs.get(new Key(McpRequestRegistry.currentSessionId(), (String) args.get("operationId")));
    if (job == null) return error("NOT_FOUND");
    // Only sets a flag that the next check() in perform observes. Once the write has been
    // submitted no further check runs, and the job still ends through complete.
    if (job.completedAt == null) job.cancelRequested = true;
    return output(job);
  }

  /**
   * Removed jobs are also flagged, so a running perform fails its next check. That failure ends
   * the job through finish, which clears active.
   */
  synchronized void dropSession(String session) {
    plans.values().removeIf(plan -> plan.session.equals(session));
    jobs.entrySet()
        .removeIf(
            entry -> {
              if (!entry.getKey().session.equals(session)) return false;
              entry.getValue().cancelRequested = true;
              return true;
            });
  }

  @Override
  public synchronized void close() {
    if (closed) return;
    closed = true;
    plans.clear();
    jobs.values().forEach(job -> job.cancelRequested = true);
    worker.shutdown();
  }

  private synchronized Map<String, Object> output(Job job) {
    var out = new LinkedHashMap<String, Object>();
    // ok is true only while the job is running or after a reported write; any other outcome
    // returns false.
    out.put("ok", Set.of("RUNNING", "WRITTEN").contains(job.outcome));
    out.put("operationId", job.key.id);
    out.put("phase", job.phase);
    out.put("outcome", job.outcome);
    out.put("code", job.code);
    out.put("startedAt", job.startedAt);
    out.put("completedAt", job.completedAt);
    out.put("exportAdmitted", job.exportAdmitted);
    out.put("writeAdmitted", job.writeAdmitted);
    out.put("cancelRequested", job.cancelRequested);
    // These constant false fields state that this code never confirms host cancellation, reads the
    // file back or loads it in a player.
    out.put("hostCancellationConfirmed", false);
    out.put("sourceStateVerified", job.sourceVerified);
    out.put("sourceVerificationScope", "HISTORY_AND_ATLAS_METADATA");
    out.put("fileWriteConfirmed", job.fileWriteConfirmed);
    // Null until the write stage has built the archive.
    out.put("archiveBytes", job.byteLength);
    out.put("archiveSha256", job.sha256);
    out.put("manifest", job.manifest);
    out.put("fileReadbackVerified", false);
    out.put("playerLoadVerified", false);
    out.put("fullCharacterDelivery", false);
    return McpWriteResults.envelope(out);
  }

  private static Map<String, Object> error(String code) {
    return McpWriteResults.envelope(Map.of("ok", false, "error", code));
  }

  /**
   * Unlisted failures, including null and cast errors from malformed arguments, fall through to
   * the generic code at the end.
   */
  private static String code(RuntimeException failure) {
    if (failure instanceof Stale || failure instanceof McpStoredAuthoringDomain.Stale)
      return "STALE_STATE";
    if (failure instanceof Limit || failure instanceof McpAtlasLayout.Budget)
      return "BUDGET_EXCEEDED";
    if (failure instanceof EmptyAtlas) return "NO_TEXTURE_ATLAS";
    if (failure instanceof NoSuchElementException)
      return "NOT_FOUND";
    if (failure instanceof McpStoredAuthoringDomain.NoModel) return "NO_ACTIVE_MODEL";
    if (failure instanceof SecurityException
        || failure instanceof CubismPermissionException)
      return "PERMISSION_DENIED";
    if (failure instanceof UnsupportedOperationException
        || failure instanceof CubismEditorApiUnavailableException)
      return "UNAVAILABLE";
    if (failure instanceof IllegalArgumentException) return "INVALID_ARGUMENT";
    return "EXPORT_ADMISSION_OR_EXECUTION_FAILED";
  }

  /**
   * Raised by verify and by the id checks in plan; reported as STALE_STATE.
   */
  private static class Stale extends RuntimeException {}

  /**
   * Raised on any size or pixel limit; reported as BUDGET_EXCEEDED.
   */
  private static class Limit extends RuntimeException {}

  private static class EmptyAtlas extends RuntimeException {}

  private static class InvalidMoc extends RuntimeException {}

  /**
   * Operation ids only need to be unique within one session.
   */
  private record Key(String session, String id) {}

  /**
   * created holds the clock value at plan time and is used only by prune. request is the exact map
   * that execute's arguments must equal.
   */
  private record Plan(
      String session,
      Map<String, Object> binding,
      Map<String, Object> source,
      CubismMocExportSettings settings,
      McpMocPackage.Budgets budget,
      Map<String, Object> request,
      long created) {}

  /**
   * Carries the plan and the export from the UI stage to the worker's encoding stage.
   */
  private record Exported(Plan plan, CubismMocExport export) {}

  /**
   * Mutable job state, written from the worker, the UI thread and the write callback; every access
   * in this class goes through the enclosing monitor.
   */
  private static final class Job {
    final Key key;
    final String fingerprint;
    /**
     * Recorded when start creates the job, as ISO-8601 text.
     */
    final String startedAt = Instant.now().toString();
    Map<String, Object> request;
    Map<String, Object> manifest;
    McpFileGrantDomain.Lease lease;
    String phase = "QUEUED";
    String outcome = "RUNNING";
    String code = "QUEUED";
    String completedAt;
    String sha256;
    /**
     * Boxed so that output reports null until an archive exists.
     */
    Integer byteLength;
    boolean exportAdmitted;
    boolean writeAdmitted;
    boolean cancelRequested;
    boolean sourceVerified;
    boolean fileWriteConfirmed;

    Job(Key key, String fingerprint, Map<String, Object> request) {
      this.key = key;
      this.fingerprint = fingerprint;
      this.request = request;
    }
  }
}
