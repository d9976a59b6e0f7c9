/*
 * Serves five MCP tools that read a texture-atlas layout, plan a shelf packing for it, apply that
 * plan as a background job, and report on or cancel the job. The read tool captures the host atlas
 * and retains it as a per-session snapshot with a digest. The plan and apply tools look that
 * snapshot up by id, so read must come first, in the same session, within the TTL. The apply tool
 * records a job and passes it to the worker, which runs perform through the execution bridge; the
 * result and cancel tools only inspect or flag jobs. The snapshots, jobs, active and closed fields
 * are shared across threads and are touched only under this instance's monitor.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutApplyStatus;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutFailureCode;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutService;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSnapshot;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class McpAtlasDomain implements AutoCloseable {
  static final String READ = "calnolix.atlas.read", PLAN = "calnolix.atlas.plan",
      APPLY = "calnolix.atlas.apply", RESULT = "calnolix.atlas.result",
      CANCEL = "calnolix.atlas.cancel";
  /**
   * Five minutes in nanoseconds, compared against clock readings, so Snapshot.created and prune's
   * "now" must come from the same clock.
   */
  static final long TTL = Duration.ofMinutes(5).toNanos();
  private final CubismFacade cubism;
  private final McpExecutionBridge execution;
  private final Supplier<McpStoredAuthoringDomain.Context> context;
  private final LongSupplier clock;
  private final ExecutorService worker;
  /**
   * Insertion order lets read evict the oldest snapshot first.
   */
  private final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
  /**
   * Jobs leave this map only through dropSession, so finished jobs still count toward apply's
   * limit of 256.
   */
  private final Map<Key, Job> jobs = new HashMap<>();
  /**
   * The single job that has not reached finish yet; apply refuses new jobs while it is set,
   * whatever their session.
   */
  private Job active;
  private boolean closed;
  McpAtlasDomain(CubismFacade cubism, McpExecutionBridge execution,
      Supplier<McpStoredAuthoringDomain.Context> context) {
    // A single daemon thread runs apply jobs one after another and does not keep the JVM running.
    this(cubism, execution, context, System::nanoTime,
        Executors.newSingleThreadExecutor(task -> {
          Thread thread = new Thread(task, "calnolix-mcp-atlas-apply");
          thread.setDaemon(true);
          return thread;
        }));
  }
  McpAtlasDomain(CubismFacade cubism, McpExecutionBridge execution,
      Supplier<McpStoredAuthoringDomain.Context> context, LongSupplier clock,
      ExecutorService worker) {
    this.cubism = Objects.requireNonNull(cubism);
    this.execution = Objects.requireNonNull(execution);
    this.context = Objects.requireNonNull(context);
    this.clock = Objects.requireNonNull(clock);
    this.worker = Objects.requireNonNull(worker);
  }
  McpToolCatalog tools() {
    // One sorted version list is shared by the version-support entries of read, plan and apply.
    List<String> versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
    // The read and plan tools run on the UI thread, while apply, result and cancel run directly;
    // apply only queues work, and perform moves onto the UI side itself.
    return McpToolCatalog.of(List.of(
        McpRegisteredTool.typed(McpAtlasSchemas.definition(READ), McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
            McpVersionSupport.exact("cubism.texture-atlas.layout", versions,
                List.of(McpVersionSupport.OperationSupport.available("complete_rectangle_snapshot",
                    McpOperationEffect.READ, false,
                    McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                    "Server-retained complete-atlas target; no native invocation target, render or UI change."))),
            execution, this::read),
        McpRegisteredTool.typed(McpAtlasSchemas.definition(PLAN), McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
            McpVersionSupport.exact("cubism.texture-atlas.layout", versions,
                List.of(McpVersionSupport.OperationSupport.available("complete_rectangle_plan",
                    McpOperationEffect.READ, false,
                    McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                    "Deterministic height-descending shelf plan on issued complete constraints; no optimality or write admission claim."))), execution, this::plan),
        McpRegisteredTool.typed(McpAtlasSchemas.definition(APPLY), McpOperationEffect.UNDOABLE_WRITE, McpExecutionAffinity.DIRECT, false,
            McpVersionSupport.exact("cubism.texture-atlas.layout", versions,
                List.of(McpVersionSupport.OperationSupport.available("complete_rectangle_apply_job",
                    McpOperationEffect.UNDOABLE_WRITE, false,
                    McpVersionSupport.UndoVerification.RUNTIME_VERIFIED, versions,
                    "Retained standalone native atlas Undo job; not an SDK authoring transaction participant. "
                        + "Exact-host Runtime admission and unknown-result semantics remain authoritative."))),
            execution, this::apply),
        McpRegisteredTool.typed(McpAtlasSchemas.definition(RESULT), McpOperationEffect.READ, McpExecutionAffinity.DIRECT, false, execution, this::result),
        McpRegisteredTool.typed(McpAtlasSchemas.definition(CANCEL), McpOperationEffect.EXTERNAL_SIDE_EFFECT, McpExecutionAffinity.DIRECT, false, execution, this::cancel)));
  }
  private Map<String, Object> read(Map<String, Object> args) {
    try {
      // scope rejects the call with STALE_STATE unless the documentId and modelId arguments match
      // the current binding.
      var current = context.get(); scope(args, current.binding());
      // A missing or non-numeric maxTotalPixels throws an exception that code does not match, so
      // it is reported as READ_FAILED.
      long pixels = ((Number) args.get("maxTotalPixels")).longValue();
      var nativeState = capture(current.binding());
      Map<String, Object> wire = McpAtlasLayout.project(nativeState);
      // verify captures the host again after the projection, so a snapshot is retained only if the
      // atlas did not change while it was being read.
      verify(current.binding(), nativeState); String hash = McpWriteResults.digest(wire);
      String id = UUID.randomUUID().toString();
      Map<String, Object> output = Map.of("ok", true, "snapshotId", id,
          "snapshotHash", hash, "state", current.binding(), "atlas", wire,
          "maxTotalPixels", pixels, "mode", "COMPLETE_RECTANGLES",
          "outlinesUsedForPacking", false); McpAtlasLayout.budget(output);
      // prune runs first, so expired entries leave before the limit is counted; with 16 live
      // snapshots, the 17th read evicts the earliest one inserted.
      synchronized (this) { if (closed) throw new UnsupportedOperationException(); prune();
        while (snapshots.size() >= 16) snapshots.remove(snapshots.keySet().iterator().next());
        // The session id is kept so that get can refuse this snapshot to every other session.
        snapshots.put(id, new Snapshot(McpRequestRegistry.currentSessionId(), current.binding(), nativeState, hash, pixels, clock.getAsLong())); }
      return McpWriteResults.envelope(output);
    } catch (RuntimeException failure) { return error(code(failure)); }
  }
  private Map<String, Object> plan(Map<String, Object> args) {
    try {
      // get checks the session and scope, and verify confirms the host still matches the snapshot
      // before planning.
      var snapshot = get(args); verify(snapshot.binding, snapshot.nativeState);
      String operation = McpDomainSupport.text(args.get("operationId"), 128);
      // The pixel budget from read caps the plan; a layout that cannot be placed is reported as
      // SHELF_DID_NOT_FIT.
      var layout = McpAtlasLayout.shelf(snapshot.nativeState, snapshot.pixels);
      // These keys are exactly those that apply and perform read, so applyRequest can be sent
      // unchanged as the apply tool's arguments.
      Map<String, Object> request = Map.of("documentId", snapshot.binding.get("documentId"),
          "modelId", snapshot.binding.get("modelId"), "operationId", operation,
          "snapshotId", args.get("snapshotId"), "layout", McpAtlasLayout.project(layout));
      Map<String, Object> output = Map.of("ok", true,
          "snapshotHash", snapshot.hash, "applyRequest", request,
          "pageCount", layout.pageCount(), "placementCount", layout.placements().size(),
          "totalPixels", McpAtlasLayout.pixels(layout), "writeAdmission", "NOT_CHECKED",
          "optimality", "NOT_CLAIMED"); McpAtlasLayout.budget(output);
      // The second verify catches host changes made while the plan was being computed.
      verify(snapshot.binding, snapshot.nativeState); return McpWriteResults.envelope(output);
    } catch (RuntimeException failure) { return error(code(failure)); }
  }
  private synchronized Map<String, Object> apply(Map<String, Object> args) {
    // The checks run in order: closed, session, operationId, replay, busy, capacity, then budget.
    if (closed) return error("UNAVAILABLE"); String session = McpRequestRegistry.currentSessionId();
    if (session.isBlank()) return error("SESSION_REQUIRED"); String id;
    try { id = McpDomainSupport.text(args.get("operationId"), 128); }
    catch (RuntimeException failure) { return error(code(failure)); }
    // The fingerprint covers all of the arguments, so a repeat with the same operationId and
    // identical arguments returns the existing job, while any changed field returns
    // OPERATION_ID_CONFLICT.
    Key key = new Key(session, id); String fingerprint = McpWriteResults.digest(args);
    Job old = jobs.get(key);
    if (old != null) return old.fingerprint.equals(fingerprint) ? output(old) : error("OPERATION_ID_CONFLICT");
    if (active != null) return error("ATLAS_BUSY");
    if (jobs.size() >= 256) return error("RESULT_STORE_FULL");
    try { McpAtlasLayout.budget(args); } catch (RuntimeException failure) { return error(code(failure)); }
    Job job = new Job(key, fingerprint, Map.copyOf(args));
    // The job is stored and made active before submission, so a rejected submission still finishes
    // it through finish, which clears active.
    jobs.put(key, job); active = job;
    // apply holds the monitor while submitting, so the worker's synchronized steps wait until
    // apply has returned the QUEUED job.
    try { worker.execute(() -> perform(job)); }
    catch (RejectedExecutionException unavailable) { finish(job, "NOT_APPLIED", "WORKER_UNAVAILABLE"); }
    return output(job);
  }
  private void perform(Job job) {
    try {
      // inSession restores the job's session, so get's session check inside the worker matches the
      // session that called apply.
      McpRequestRegistry.inSession(job.key.session, () -> execution.ui(() -> {
        // This is the first point where cancel, close or dropSession stops the job before any host
        // work begins.
        synchronized (this) { if (stopped(job)) { finish(job, "CANCELLED", "CANCELLED_BEFORE_HOST"); return null; } }
        // The snapshot must still exist; an expired or evicted snapshot raises
        // NoSuchElementException, which becomes NOT_FOUND because the host is not admitted yet.
        Snapshot snapshot = get(job.request);
        var layout = McpAtlasLayout.parse(job.request.get("layout"));
        McpAtlasLayout.validate(snapshot.nativeState, layout, snapshot.pixels);
        verify(snapshot.binding, snapshot.nativeState);
        TextureAtlasLayoutService service = cubism.textureAtlasLayouts();
        if (!service.isAvailable()) throw new UnsupportedOperationException();
        // This is the last point where cancellation takes effect; once hostAdmitted is set, finish
        // no longer rewrites the outcome to CANCELLED.
        synchronized (this) {
          if (stopped(job)) { finish(job, "CANCELLED", "CANCELLED_BEFORE_HOST"); return null; }
          job.hostAdmitted = true; job.phase = "HOST_RUNNING"; job.beforeHash = snapshot.hash;
          job.expectedHash = McpWriteResults.digest(McpAtlasLayout.project(layout));
          // The snapshot is removed, so the same snapshot cannot be applied by a second job.
          snapshots.remove((String) job.request.get("snapshotId"));
        }
        // The host call runs outside the monitor, so result and cancel can still be answered while
        // it runs.
        var result = Objects.requireNonNull(service.apply(snapshot.nativeState.target(), layout));
        synchronized (this) {
          job.nativeStatus = result.status().map(Enum::name).orElse(null);
          job.nativeFailure = result.failureCode().map(Enum::name).orElse(null);
        }
        // PROVIDER_FAILED and PROVIDER_REJECTED are reported as OUTCOME_UNKNOWN, and every other
        // failure code as NOT_APPLIED.
        if (result.failureCode().isPresent()) {
          boolean unknown = Set.of(TextureAtlasLayoutFailureCode.PROVIDER_FAILED,
              TextureAtlasLayoutFailureCode.PROVIDER_REJECTED)
              .contains(result.failureCode().get());
          finish(job, unknown ? "OUTCOME_UNKNOWN" : "NOT_APPLIED", result.failureCode().get().name());
          return null;
        }
        // This expects a status whenever no failure code is present; an empty status throws to the
        // outer catch, which reports OUTCOME_UNKNOWN because the host was admitted.
        String outcome = result.status().get() == TextureAtlasLayoutApplyStatus.NO_CHANGE ? "NO_CHANGE" : "APPLIED";
        // A failure during readback only downgrades the outcome to APPLIED_WITH_READBACK_WARNING;
        // the native status is still recorded as the code.
        try {
          var afterContext = context.get();
          if (!McpDomainSupport.sameScope(snapshot.binding, afterContext.binding())) throw new Stale();
          var after = capture(afterContext.binding());
          String actual = McpWriteResults.digest(McpAtlasLayout.project(after.currentPlan()));
          synchronized (this) { job.actualHash = actual; }
          // Bind the post-apply readback to the exact issued packing request,
          // not merely to some valid current plan.
          boolean expectedReadback = job.expectedHash.equals(actual)
              && snapshot.nativeState.items().equals(after.items())
              && snapshot.nativeState.constraints().edgeMargin() == after.constraints().edgeMargin()
              && snapshot.nativeState.constraints().itemPadding() == after.constraints().itemPadding()
              && snapshot.nativeState.constraints().maxPages() == after.constraints().maxPages();
          // Reading the context again after the capture confirms the binding did not change during
          // the readback itself.
          if (!expectedReadback || !afterContext.binding().equals(context.get().binding())) throw new Stale();
          synchronized (this) {
            job.readbackVerified = true; job.historyAfter = afterContext.binding();
          }
        } catch (RuntimeException readbackFailure) {
          outcome = "APPLIED_WITH_READBACK_WARNING";
        }
        finish(job, outcome, result.status().get().name());
        return null;
      }));
    } catch (RuntimeException failure) {
      finish(job, job.hostAdmitted ? "OUTCOME_UNKNOWN" : "NOT_APPLIED",
          job.hostAdmitted ? "HOST_OUTCOME_UNKNOWN" : code(failure));
    }
  }
  /**
   * An unavailable service or an absent current layout throws UnsupportedOperationException
   * (UNAVAILABLE), and a different document or model throws Stale.
   */
  private TextureAtlasLayoutSnapshot capture(Map<String, Object> binding) {
    TextureAtlasLayoutService service = cubism.textureAtlasLayouts();
    if (!service.isAvailable()) throw new UnsupportedOperationException();
    TextureAtlasLayoutSnapshot snapshot = service.current().orElseThrow(UnsupportedOperationException::new);
    if (!snapshot.documentId().equals(binding.get("documentId")) || !snapshot.modelId().equals(binding.get("modelId"))) throw new Stale();
    // The projection result is discarded; any exception raised while projecting propagates to the
    // caller.
    McpAtlasLayout.project(snapshot); return snapshot;
  }
  private void verify(Map<String, Object> binding, TextureAtlasLayoutSnapshot expected) {
    // The binding is checked both before and after the capture, so a context switch during the
    // capture is detected.
    var before = context.get(); if (!binding.equals(before.binding())) throw new Stale();
    TextureAtlasLayoutSnapshot actual = capture(binding);
    // Plans are compared in their projected form, while the other fields use equals on the native
    // values.
    if (!expected.documentId().equals(actual.documentId())
        || !expected.modelId().equals(actual.modelId())
        || !expected.atlasId().equals(actual.atlasId())
        || !expected.constraints().equals(actual.constraints())
        || !expected.items().equals(actual.items())
        || !McpAtlasLayout.project(expected.currentPlan()).equals(McpAtlasLayout.project(actual.currentPlan())))
      throw new Stale();
    if (!binding.equals(context.get().binding())) throw new Stale();
  }
  /**
   * A snapshot that is missing, expired or owned by another session produces
   * NoSuchElementException, which code maps to NOT_FOUND.
   */
  private synchronized Snapshot get(Map<String, Object> args) {
    if (closed) throw new UnsupportedOperationException(); prune();
    Snapshot value = snapshots.get(McpDomainSupport.text(args.get("snapshotId"), 128));
    if (value == null || !value.session.equals(McpRequestRegistry.currentSessionId())) throw new NoSuchElementException();
    scope(args, value.binding); return value;
  }
  /**
   * An entry is removed once its age reaches the TTL; an entry created at t is dropped by any
   * prune at t plus 300 seconds or later.
   */
  private void prune() { long now = clock.getAsLong(); snapshots.values().removeIf(s -> now - s.created >= TTL); }
  private static void scope(Map<String, Object> args, Map<String, Object> binding) {
    if (!McpDomainSupport.text(args.get("documentId"), 4096).equals(binding.get("documentId"))
        || !McpDomainSupport.text(args.get("modelId"), 4096).equals(binding.get("modelId"))) throw new Stale();
    // The history bindings go through the same text check, but their values are not compared with
    // the arguments.
    McpDomainSupport.text(binding.get("historyDocumentBinding"), 4096);
    McpDomainSupport.text(binding.get("historyManagerBinding"), 4096);
  }
  /**
   * A job that is no longer the value mapped under its key, for example after dropSession, counts
   * as stopped.
   */
  private synchronized boolean stopped(Job job) { return closed || job.cancelRequested || jobs.get(job.key) != job; }
  private synchronized void finish(Job job, String outcome, String code) {
    // Only the first call to finish takes effect, so the rejection path in apply and a later call
    // from the worker cannot overwrite each other.
    if (job.completedAt != null) return;
    // A job that was not admitted and was cancelled, closed or dropped is always reported as
    // CANCELLED, even when the caller passed WORKER_UNAVAILABLE.
    if (!job.hostAdmitted && stopped(job)) { outcome = "CANCELLED"; code = "CANCELLED_BEFORE_HOST"; }
    job.outcome = outcome; job.code = code; job.phase = "TERMINAL"; job.completedAt = Instant.now().toString();
    // The request is cleared once the job is terminal, and active is freed only if this job held
    // it.
    job.request = null; if (active == job) active = null;
  }
  private synchronized Map<String, Object> result(Map<String, Object> args) {
    if (closed) return error("UNAVAILABLE");
    // Jobs are looked up only under the caller's own session, so other sessions' operationIds
    // return NOT_FOUND.
    Job job = jobs.get(new Key(McpRequestRegistry.currentSessionId(), (String) args.get("operationId")));
    return job == null ? error("NOT_FOUND") : output(job);
  }
  private synchronized Map<String, Object> cancel(Map<String, Object> args) {
    if (closed) return error("UNAVAILABLE");
    Job job = jobs.get(new Key(McpRequestRegistry.currentSessionId(), (String) args.get("operationId")));
    if (job == null) return error("NOT_FOUND");
    // Cancel only sets a flag, which perform checks before admitting the host; a terminal job is
    // returned unchanged.
    if (job.completedAt == null) job.cancelRequested = true; return output(job);
  }
  /**
   * The session's jobs are flagged and removed; a queued job then sees itself stopped, finishes as
   * CANCELLED, and releases active.
   */
  synchronized void dropSession(String session) {
    snapshots.values().removeIf(s -> s.session.equals(session));
    jobs.entrySet().removeIf(e -> { if (!e.getKey().session.equals(session)) return false; e.getValue().cancelRequested = true; return true; });
  }
  @Override public synchronized void close() {
    // Queued tasks still run after shutdown, but they see closed and finish as CANCELLED before
    // reaching the host.
    if (closed) return; closed = true; snapshots.clear();
    jobs.values().forEach(j -> j.cancelRequested = true); worker.shutdown();
  }
  private static Map<String, Object> error(String code) { return McpWriteResults.envelope(Map.of("ok", false, "error", code)); }
  /**
   * The ok field is true while the job is RUNNING and for the three success outcomes; the other
   * fields report the job as it stands under the monitor.
   */
  private synchronized Map<String, Object> output(Job job) {
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    out.put("ok", Set.of("RUNNING", "APPLIED", "NO_CHANGE", "APPLIED_WITH_READBACK_WARNING").contains(job.outcome));
    out.put("operationId", job.key.id); out.put("phase", job.phase); out.put("outcome", job.outcome); out.put("code", job.code);
    out.put("startedAt", job.startedAt); out.put("completedAt", job.completedAt); out.put("hostAdmitted", job.hostAdmitted);
    out.put("cancelRequested", job.cancelRequested); out.put("hostCancellationConfirmed", false);
    out.put("nativeStatus", job.nativeStatus); out.put("nativeFailureCode", job.nativeFailure);
    out.put("beforeSnapshotHash", job.beforeHash); out.put("expectedLayoutHash", job.expectedHash);
    out.put("actualLayoutHash", job.actualHash); out.put("readbackVerified", job.readbackVerified);
    out.put("historyAfter", job.historyAfter); out.put("nativeUndoReceiptAvailable", false);
    out.put("textureBindingsVerified", false); out.put("pixelSamplingVerified", false);
    return McpWriteResults.envelope(out);
  }
  /**
   * The order of the checks decides the code for exceptions that match more than one type;
   * anything left over is READ_FAILED.
   */
  private static String code(RuntimeException e) {
    if (e instanceof Stale || e instanceof McpStoredAuthoringDomain.Stale) return "STALE_STATE";
    if (e instanceof McpAtlasLayout.Budget) return "BUDGET_EXCEEDED";
    if (e instanceof McpAtlasLayout.DoesNotFit) return "SHELF_DID_NOT_FIT";
    if (e instanceof NoSuchElementException) return "NOT_FOUND";
    if (e instanceof McpStoredAuthoringDomain.NoModel) return "NO_ACTIVE_MODEL";
    if (e instanceof SecurityException || e instanceof CubismPermissionException) return "PERMISSION_DENIED";
    if (e instanceof UnsupportedOperationException || e instanceof CubismEditorApiUnavailableException) return "UNAVAILABLE";
    if (e instanceof IllegalArgumentException || e instanceof ArithmeticException) return "INVALID_ARGUMENT";
    return "READ_FAILED";
  }
  /**
   * created holds a clock reading that prune compares with TTL.
   */
  private record Snapshot(String session, Map<String, Object> binding,
      TextureAtlasLayoutSnapshot nativeState, String hash, long pixels, long created) {}
  private record Key(String session, String id) {}
  private static final class Stale extends RuntimeException {}
  /**
   * Every mutable field is written and read under the owning domain's monitor, and a new job
   * starts as QUEUED with the outcome RUNNING.
   */
  private static final class Job {
    final Key key; final String fingerprint; final String startedAt = Instant.now().toString();
    Map<String, Object> request; Map<String, Object> historyAfter; String phase = "QUEUED"; String outcome = "RUNNING";
    String code = "QUEUED"; String completedAt; String nativeStatus, nativeFailure, beforeHash, expectedHash, actualHash;
    boolean hostAdmitted, cancelRequested, readbackVerified;
    Job(Key key, String fingerprint, Map<String, Object> request) {
      this.key = key; this.fingerprint = fingerprint; this.request = request;
    }
  }
}
