/*
 * Runs file inspections as asynchronous jobs. The inspect tool consumes a READ grant, starts a
 * bounded read through the file access service and returns at once with the job's current state.
 * The read's completion is handed to a one-thread hashing executor, which records a byte count and
 * a SHA-256 digest. Jobs are kept per session and operation id, so the result tool can poll them
 * and an identical repeat of inspect replays the stored job instead of reading again. All job
 * state is guarded by this object's monitor, and at most one read is active across all sessions.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.UserFileError;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileReadResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class McpFileInspectDomain implements AutoCloseable {
  static final String INSPECT = "calnolix.files.inspect";
  static final String RESULT = "calnolix.files.inspect_result";
  /**
   * 134217728 is 2^27 bytes, i.e. 128 MiB; the schemas use it as the upper bound for maxBytes.
   */
  static final int MAX_BYTES = 134217728;
  /**
   * Jobs leave the map only through dropSession or close, so once 128 are stored every new
   * operation id is refused until then.
   */
  static final int MAX_OPERATIONS = 128;

  private final UserFileAccessService files;
  private final McpFileGrantDomain grants;
  private final McpExecutionBridge execution;
  private final ExecutorService hashing;
  private final Map<Key, Job> jobs = new HashMap<>();
  /**
   * active is cleared only in finish, so a read started by a dropped session still blocks new
   * inspections until its completion arrives.
   */
  private Job active; private boolean closed;

  McpFileInspectDomain(UserFileAccessService files, McpFileGrantDomain grants, McpExecutionBridge execution) {
    // The default executor is a single daemon thread, so digests are computed one at a time and
    // the thread never keeps the JVM alive.
    this(files, grants, execution, Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, "calnolix-mcp-file-hash");
      thread.setDaemon(true);
      return thread;
    }));
  }
  McpFileInspectDomain(
      UserFileAccessService files,
      McpFileGrantDomain grants,
      McpExecutionBridge execution,
      ExecutorService hashing) {
    this.files = Objects.requireNonNull(files);
    this.grants = Objects.requireNonNull(grants);
    this.execution = Objects.requireNonNull(execution);
    this.hashing = Objects.requireNonNull(hashing);
  }

  McpToolCatalog tools() {
    return McpToolCatalog.of(List.of(
        McpRegisteredTool.typed(
            McpFileInspectSchemas.definition(INSPECT), McpOperationEffect.EXTERNAL_SIDE_EFFECT,
            McpExecutionAffinity.DIRECT, false, execution, this::inspect),
        McpRegisteredTool.typed(
            McpFileInspectSchemas.definition(RESULT), McpOperationEffect.READ,
            McpExecutionAffinity.DIRECT, false, execution, this::result)));
  }

  private synchronized Map<String, Object> inspect(Map<String, Object> args) {
    String session = McpRequestRegistry.currentSessionId();
    if (session.isBlank()) return error("SESSION_REQUIRED");
    if (closed) return error("UNAVAILABLE");
    Key key = new Key(session, (String) args.get("operationId"));
    // The fingerprint covers all arguments, so reusing an operation id with a different grantId or
    // maxBytes is a conflict rather than a replay.
    String fingerprint = McpWriteResults.digest(args);
    Job old = jobs.get(key);
    if (old != null) return old.fingerprint.equals(fingerprint) ? output(old) : error("OPERATION_ID_CONFLICT");
    // Replay is checked before the busy check, so repeating a request that is still running
    // returns its state instead of READ_BUSY.
    if (active != null) return error("READ_BUSY");
    if (jobs.size() >= MAX_OPERATIONS) return error("RESULT_STORE_FULL");
    int limit = ((Number) args.get("maxBytes")).intValue();
    // The job is stored and marked active before the grant is consumed, so a failed admission
    // still leaves a FAILED record under this id that counts toward the cap.
    Job job = new Job(key, fingerprint, limit); jobs.put(key, job); active = job;
    try {
      job.lease = grants.consume(session, (String) args.get("grantId"), UserFileMode.READ);
      // The hashing itself runs later on the executor via receive; this call only returns the job
      // as it stands.
      Objects.requireNonNull(files.readBytesBounded(job.lease.handle(), limit))
          .whenComplete((read, failure) -> receive(job, read, failure));
    } catch (RuntimeException unavailable) {
      // Both grant consumption and a throwing or null read end here; finish clears active and
      // closes the lease if one was obtained.
      finish(job, "FAILED", "READ_ADMISSION_FAILED", null, null);
    }
    return output(job);
  }

  /**
   * Runs on whatever thread completes the read. Discarded jobs, removed by dropSession or close,
   * still pass through finish so the active slot and lease are released.
   */
  private void receive(Job job, UserFileReadResult<byte[]> read, Throwable failure) {
    synchronized (this) {if (closed || jobs.get(job.key) != job) {
      finish(job, "FAILED", "RESULT_DISCARDED", null, null); return;}}
    try {hashing.execute(() -> process(job, read, failure));}
    catch (RejectedExecutionException stopped) {
      // Rejection is expected after close has shut the executor down.
      finish(job, "FAILED", "HASH_WORKER_UNAVAILABLE", null, null);}
  }

  private void process(Job job, UserFileReadResult<byte[]> read, Throwable failure) {
    // This is checked again because the session may have been dropped or the server closed while
    // the task was queued.
    synchronized (this) {if (closed || jobs.get(job.key) != job) {finish(job, "FAILED", "RESULT_DISCARDED", null, null); return;}}
    if (failure != null || read == null) {finish(job, "FAILED", "READ_FAILED", null, null); return;}
    if (read.error().isPresent()) {finish(job, "FAILED", read.error().get().code().name(), null, null); return;}
    // A read that returns more than was asked for, for example 101 bytes with limit 100, fails
    // without a hash.
    byte[] bytes = read.value().orElseThrow(); if (bytes.length > job.limit) {
      finish(job, "FAILED", "SDK_BUDGET_VIOLATION", null, null); return;}
    // A truncated read reports its length but no digest, since hashing a prefix would not identify
    // the file.
    if (read.truncated()) {finish(job, "TRUNCATED", "NO_COMPLETE_FILE_HASH", null, (long) bytes.length); return;}
    try {
      // A 32-byte digest becomes 64 lowercase hex characters, which matches the schema's maxLength
      // of 64.
      String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
      finish(job, "COMPLETE", "COMPLETE_READ_OBSERVED", hash, (long) bytes.length);
    } catch (NoSuchAlgorithmException unavailable) {finish(job, "FAILED", "HASH_UNAVAILABLE", null, null);}
  }

  /**
   * This is the only place a job leaves RUNNING. Nulling the lease keeps a second call from
   * closing it twice.
   */
  private synchronized void finish(Job job, String outcome, String code, String hash, Long byteLength) {
    job.outcome = outcome; job.code = code; job.hash = hash; job.byteLength = byteLength;
    job.completedAt = Instant.now().toString(); if (active == job) active = null;
    if (job.lease != null) {job.lease.close(); job.lease = null;}
  }

  private synchronized Map<String, Object> result(Map<String, Object> args) {
    if (closed) return error("UNAVAILABLE");
    // The lookup uses the caller's session, so the same operation id from another session gives
    // NOT_FOUND.
    Job job = jobs.get(new Key(McpRequestRegistry.currentSessionId(), (String) args.get("operationId")));
    return job == null ? error("NOT_FOUND") : output(job);
  }

  synchronized void dropSession(String session) {
    // This removes only the records; an in-flight read keeps its lease until completion reaches
    // finish.
    jobs.entrySet().removeIf(entry -> entry.getKey().session.equals(session));
  }

  @Override public synchronized void close() {
    // Afterwards both tools return UNAVAILABLE, and any queued hash task sees closed and discards
    // its result.
    if (closed) return; closed = true; jobs.clear(); hashing.shutdown();
  }

  private Map<String, Object> output(Job job) {
    LinkedHashMap<String, Object> data = new LinkedHashMap<>();
    // TRUNCATED and FAILED both report ok false.
    data.put("ok", job.outcome.equals("RUNNING") || job.outcome.equals("COMPLETE"));
    data.put("operationId", job.key.operation); data.put("outcome", job.outcome); data.put("code", job.code);
    data.put("startedAt", job.startedAt); data.put("completedAt", job.completedAt);
    data.put("maxBytes", job.limit); data.put("byteLength", job.byteLength); data.put("sha256", job.hash);
    data.put("fileStability", "UNPROVEN"); data.put("documentAssociation", "UNVERIFIED");
    data.put("hostCancellationConfirmed", false); return McpWriteResults.envelope(data);
  }
  private static Map<String, Object> error(String code) {return McpWriteResults.envelope(Map.of("ok", false, "error", code));}
  private record Key(String session, String operation) {}
  private static final class Job {
    /**
     * startedAt is fixed when the job is created, before the grant is consumed.
     */
    final Key key; final String fingerprint; final int limit; final String startedAt = Instant.now().toString();
    String completedAt; String hash; Long byteLength; String outcome = "RUNNING"; String code = "READ_PENDING";
    McpFileGrantDomain.Lease lease;
    Job(Key key, String fingerprint, int limit) {this.key = key; this.fingerprint = fingerprint; this.limit = limit;}
  }
}
