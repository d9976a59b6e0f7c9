/*
 * Runs PNG registrations as background jobs keyed by session and operationId, and exposes start,
 * result and cancel as MCP tools. A job moves through start, begin, receive and process. start
 * stores the job and queues it on the worker. begin prepares the target on the UI thread, consumes
 * a READ grant and starts a bounded file read. receive releases the grant lease and queues
 * process, which validates the bytes and registers the image through the binding domain. The jobs
 * map, the single active job and the closed flag are guarded by this object's monitor, and finish
 * is the only place a job becomes terminal.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;
import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileReadResult;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

/** Session-local async registration of granted PNG file bytes as model images. */
final class McpImageRegistrationDomain implements AutoCloseable {
    static final String START = "calnolix.assets.images.register";
    static final String RESULT = "calnolix.assets.images.result";
    static final String CANCEL = "calnolix.assets.images.cancel";
    static final int MAX_PNG_BYTES = 16 * 1024 * 1024;
    static final int MAX_PIXELS = 4096 * 4096;
    static final int MAX_JOBS = 128;
    private final UserFileAccessService files;
    private final McpFileGrantDomain grants;
    private final McpImageBindingDomain bindings;
    private final McpExecutionBridge execution;
    private final ExecutorService worker;
    /**
     * Finished jobs stay here until their session is dropped, so they count toward MAX_JOBS and
     * identical replays can still find them.
     */
    private final Map<Key, Job> jobs = new HashMap<>();
    /**
     * Holds the single job not yet finished across all sessions; finish clears it.
     */
    private Job active;
    private boolean closed;

    McpImageRegistrationDomain(UserFileAccessService files, McpFileGrantDomain grants,
        McpImageBindingDomain bindings, McpExecutionBridge execution) {
        // A single daemon thread means begin and process steps never run concurrently with each
        // other and do not keep the JVM alive.
        this(files, grants, bindings, execution, Executors
            .newSingleThreadExecutor(task -> {
                var thread = new Thread(task, "calnolix-mcp-image-registration");
                thread.setDaemon(true);
                return thread;
            }));
    }

    McpImageRegistrationDomain(UserFileAccessService files, McpFileGrantDomain grants,
        McpImageBindingDomain bindings,
        McpExecutionBridge execution, ExecutorService worker) {
        this.files = Objects.requireNonNull(files);
        this.grants = Objects.requireNonNull(grants);
        this.bindings = Objects.requireNonNull(bindings);
        this.execution = Objects.requireNonNull(execution);
        this.worker = Objects.requireNonNull(worker);
    }

    McpToolCatalog tools() {
        var versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        return McpToolCatalog.of(List.of(
            McpRegisteredTool.typed(McpImageRegistrationSchemas.definition(START),
                McpOperationEffect.EXTERNAL_SIDE_EFFECT, McpExecutionAffinity.DIRECT, false,
                McpVersionSupport.exact("cubism.editor-model.texture.write", versions,
                    List.of(McpVersionSupport.OperationSupport.available("authorized_png_registration",
                        McpOperationEffect.EXTERNAL_SIDE_EFFECT, false,
                        McpVersionSupport.UndoVerification.RUNTIME_VERIFIED, versions,
                        "Session READ grant consumption plus bounded asynchronous PNG validation and owned model authoring transaction. File read is not Undoable; Runtime exact-host registration/Undo/permission checks remain authoritative."))),
                execution, this::start),
            McpRegisteredTool.typed(McpImageRegistrationSchemas.definition(RESULT),
                McpOperationEffect.READ, McpExecutionAffinity.DIRECT, false, execution, this::result),
            McpRegisteredTool.typed(McpImageRegistrationSchemas.definition(CANCEL),
                McpOperationEffect.EXTERNAL_SIDE_EFFECT, McpExecutionAffinity.DIRECT, false, execution, this::cancel)
        ));
    }

    private synchronized Map<String, Object> start(Map<String, Object> args) {
        var session = McpRequestRegistry.currentSessionId();
        // Jobs are keyed by session, so a call without one cannot be stored or looked up later.
        if (session.isBlank()) return error("SESSION_REQUIRED");
        if (closed) return error("UNAVAILABLE");
        // The name argument is optional. If it is a String it must be non-blank and contain no ISO
        // control characters; a non-String value skips this check.
        if (args.get("name") instanceof String label
            && (label.isBlank() || label.chars().anyMatch(Character::isISOControl))) {
            return error("INVALID_ARGUMENT");
        }
        var key = new Key(session, (String) args.get("operationId"));
        var fingerprint = McpWriteResults.digest(args);
        var previous = jobs.get(key);
        // The replay check runs before the busy check, so repeating an identical start still
        // returns the existing job's current state while another job runs.
        if (previous != null) {
            return previous.fingerprint.equals(fingerprint) ? output(previous)
                : error("OPERATION_ID_CONFLICT");
        }
        if (active != null) return error("REGISTRATION_BUSY");
        // The cap includes finished jobs, so a session that has started 128 jobs gets
        // RESULT_STORE_FULL until dropSession removes its entries.
        if (jobs.size() >= MAX_JOBS) return error("RESULT_STORE_FULL");
        // Map.copyOf freezes the arguments for the worker and throws NullPointerException if any
        // argument value is null.
        var job = new Job(key, fingerprint, Map.copyOf(args));
        jobs.put(key, job);
        active = job;
        try {
            worker.execute(() -> begin(job));
        } catch (RejectedExecutionException failure) {
            finish(job, "NOT_APPLIED", "WORKER_UNAVAILABLE", null);
        }
        return output(job);
    }

    private void begin(Job job) {
        try {
            if (stop(job)) return;
            phase(job, "PREFLIGHT");
            // ui re-checks cancellation on the UI thread right before prepareRegistration runs.
            var target = ui(job, () -> bindings.prepareRegistration(job.args));
            // The stop check, grant consumption and read start share one lock, so cancel or close
            // cannot slip in between them and leave a lease open on a cancelled job.
            synchronized (this) {
                if (stop(job)) return;
                job.lease = grants.consume(job.key.session, (String) job.args.get("grantId"),
                    UserFileMode.READ, "png");
                job.phase = "READING";
                try {
                    var read = files.readBytesBounded(job.lease.handle(),
                        ((Number) job.args.get("maxPngBytes")).intValue());
                    // The read result is handled in receive, on whatever thread completes the
                    // future.
                    Objects.requireNonNull(read).whenComplete((value, error) -> receive(job, target, value, error));
                } catch (RuntimeException admission) {
                    release(job);
                    finish(job, "NOT_APPLIED", "READ_ADMISSION_FAILED", null);
                }
            }
        } catch (RuntimeException failure) {
            finish(job, "NOT_APPLIED", McpImageBindingDomain.registrationError(failure), null);
        }
    }

    /**
     * The lease is released before the cancellation check, so the grant is closed even when the
     * job was cancelled while reading. Validation is then handed back to the worker thread.
     */
    private synchronized void receive(Job job, McpImageBindingDomain.RegistrationTarget target,
        UserFileReadResult<byte[]> read, Throwable error) {
        release(job);
        if (stop(job)) return;
        try {
            worker.execute(() -> process(job, target, read, error));
        } catch (RejectedExecutionException stopped) {
            finish(job, "NOT_APPLIED", "WORKER_UNAVAILABLE", null);
        }
    }

    private void process(Job job, McpImageBindingDomain.RegistrationTarget target,
        UserFileReadResult<byte[]> read, Throwable error) {
        try {
            if (stop(job)) return;
            phase(job, "VALIDATING");
            if (error != null || read == null) {
                finish(job, "NOT_APPLIED", "READ_FAILED", null);
                return;
            }
            if (read.error().isPresent()) {
                finish(job, "NOT_APPLIED", read.error().get().code().name(), null);
                return;
            }
            var png = read.value().orElseThrow();
            // The length is checked again against the requested bound rather than relying on the
            // bounded read alone.
            if (png.length > ((Number) job.args.get("maxPngBytes")).intValue()) {
                finish(job, "NOT_APPLIED", "SDK_BUDGET_VIOLATION", null);
                return;
            }
            if (read.truncated()) {
                finish(job, "NOT_APPLIED", "TRUNCATED_PNG", null);
                return;
            }
            // 24 bytes is the minimum that holds both fields read below: width at offsets 16–19
            // and height at 20–23.
            if (png.length < 24) {
                finish(job, "NOT_APPLIED", "INVALID_PNG", null);
                return;
            }
            // IHDR width and height follow the 8-byte signature and the chunk header
            int width = ByteBuffer.wrap(png, 16, 4).getInt();
            int height = ByteBuffer.wrap(png, 20, 4).getInt();
            // ByteBuffer reads big-endian, so a stored value of 2^31 or more becomes negative and
            // is rejected by the <= 0 test. The long product avoids int overflow. For example,
            // 5000 × 4000 = 20,000,000 exceeds a maxPixels of 16,777,216 and is rejected.
            if (width <= 0 || height <= 0
                || (long) width * height > ((Number) job.args.get("maxPixels")).longValue()) {
                finish(job, "NOT_APPLIED", "PIXEL_BUDGET_EXCEEDED", null);
                return;
            }
            AuthorizedImageContent content;
            try {
                content = AuthorizedImageContent.ofDimensionsBounded(png,
                    (String) job.args.get("name"), width, height);
            } catch (IllegalArgumentException invalid) {
                finish(job, "NOT_APPLIED", "INVALID_PNG", null);
                return;
            }
            // Produces a lowercase hex SHA-256 of the content bytes; expectedSha256 must match it
            // exactly, including case.
            var sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(content.copyBytes()));
            synchronized (this) {
                // Evidence is recorded before the hash comparison, so a CONTENT_HASH_MISMATCH
                // result still reports the computed hash.
                job.fileEvidence = Map.of("sha256", sha, "byteLength", png.length,
                    "width", width, "height", height, "fileStability", "UNPROVEN");
            }
            if (job.args.containsKey("expectedSha256") && !sha.equals(job.args.get("expectedSha256"))) {
                finish(job, "NOT_APPLIED", "CONTENT_HASH_MISMATCH", null);
                return;
            }
            if (stop(job)) return;
            phase(job, "HOST_PENDING");
            // The callback runs when the host admits the write. It re-checks cancellation and then
            // sets hostAdmitted, after which cancel or close no longer turns the outcome into
            // CANCELLED.
            var write = ui(job, () -> bindings.registerPrepared(target, content, job.key.id, () -> {
                synchronized (this) {
                    if (closed || job.cancelRequested || jobs.get(job.key) != job) {
                        throw new CancellationException();
                    }
                    job.hostAdmitted = true;
                    job.phase = "HOST_RUNNING";
                }
            }));
            finish(job, (String) write.get("outcome"), (String) write.get("code"), write);
        } catch (NoSuchAlgorithmException failure) {
            finish(job, "NOT_APPLIED", "HASH_UNAVAILABLE", null);
        } catch (RuntimeException failure) {
            // Once the host has admitted the write, a failure cannot show whether the image was
            // applied, so it is reported as OUTCOME_UNKNOWN instead of NOT_APPLIED.
            finish(job, job.hostAdmitted ? "OUTCOME_UNKNOWN" : "NOT_APPLIED",
                job.hostAdmitted ? "HOST_OUTCOME_UNKNOWN"
                    : McpImageBindingDomain.registrationError(failure), null);
        }
    }

    /**
     * Runs the action on the UI thread through the execution bridge, with the job's session bound
     * for McpRequestRegistry. A cancelled, closed or replaced job throws CancellationException
     * there before the action starts.
     */
    private <T> T ui(Job job, Supplier<T> action) {
        return McpRequestRegistry.inSession(job.key.session, () -> execution.ui(() -> {
            synchronized (this) {
                if (closed || job.cancelRequested || jobs.get(job.key) != job) {
                    throw new CancellationException();
                }
            }
            return action.get();
        }));
    }

    /**
     * True when the domain is closed, the job was cancelled, or the job was dropped or replaced in
     * the map; the job is then finished as cancelled.
     */
    private synchronized boolean stop(Job job) {
        if (!closed && !job.cancelRequested && jobs.get(job.key) == job) return false;
        finish(job, "CANCELLED", "CANCELLED_BEFORE_HOST", null);
        return true;
    }

    private synchronized void phase(Job job, String value) { job.phase = value; }

    /**
     * The first call wins, because completedAt blocks later calls. Before host admission, any
     * cancel, close or drop overrides the given outcome with CANCELLED_BEFORE_HOST.
     */
    private synchronized void finish(Job job, String outcome, String code, Map<String, Object> result) {
        if (job.completedAt != null) return;
        if (!job.hostAdmitted && (closed || job.cancelRequested || jobs.get(job.key) != job)) {
            outcome = "CANCELLED";
            code = "CANCELLED_BEFORE_HOST";
        }
        job.outcome = outcome;
        job.code = code;
        job.writeResult = result;
        job.phase = "TERMINAL";
        job.completedAt = Instant.now().toString();
        if (active == job) active = null;
    }

    /**
     * This method is not synchronized itself; both callers hold the monitor when they call it.
     */
    private static void release(Job job) {
        if (job.lease != null) { job.lease.close(); job.lease = null; }
    }

    private synchronized Map<String, Object> result(Map<String, Object> args) {
        if (closed) return error("UNAVAILABLE");
        // The lookup uses the caller's current session, so operations from another session report
        // NOT_FOUND.
        var job = jobs.get(new Key(McpRequestRegistry.currentSessionId(), (String) args.get("operationId")));
        return job == null ? error("NOT_FOUND") : output(job);
    }

    private synchronized Map<String, Object> cancel(Map<String, Object> args) {
        if (closed) return error("UNAVAILABLE");
        var job = jobs.get(new Key(McpRequestRegistry.currentSessionId(), (String) args.get("operationId")));
        if (job == null) return error("NOT_FOUND");
        // Cancel only sets a flag that running steps check at their next stop, ui or admission
        // point. Cancellation of a host write already admitted is never confirmed, which is why
        // output reports hostCancellationConfirmed as false.
        if (job.completedAt == null) job.cancelRequested = true;
        return output(job);
    }

    synchronized void dropSession(String session) {
        // A running job of the dropped session finds itself missing from the map at its next check
        // and ends as cancelled; active stays set until that happens.
        jobs.entrySet().removeIf(entry -> {
            if (!entry.getKey().session.equals(session)) return false;
            entry.getValue().cancelRequested = true;
            return true;
        });
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        jobs.values().forEach(job -> job.cancelRequested = true);
        // shutdown rejects new tasks, but tasks already queued still run, and each ends through
        // stop as cancelled.
        worker.shutdown();
    }

    private static Map<String, Object> error(String code) {
        return McpWriteResults.envelope(Map.of("ok", false, "error", code));
    }

    private synchronized Map<String, Object> output(Job job) {
        var value = new LinkedHashMap<String, Object>();
        // ok is true while the job is still running and for the three success outcomes.
        value.put("ok", Set.of("RUNNING", "APPLIED", "NO_CHANGE",
            "APPLIED_WITH_READBACK_WARNING").contains(job.outcome));
        value.put("operationId", job.key.id);
        value.put("phase", job.phase);
        value.put("outcome", job.outcome);
        value.put("code", job.code);
        value.put("startedAt", job.startedAt);
        value.put("completedAt", job.completedAt);
        value.put("cancelRequested", job.cancelRequested);
        value.put("hostAdmitted", job.hostAdmitted);
        value.put("hostCancellationConfirmed", false);
        value.put("fileEvidence", job.fileEvidence);
        value.put("writeResult", job.writeResult);
        return McpWriteResults.envelope(value);
    }

    private record Key(String session, String id) {}

    /**
     * Mutable job state shared between the worker, the UI thread, the read callback and tool
     * calls; it is read and written under the domain's monitor.
     */
    private static final class Job {
        final Key key;
        final String fingerprint;
        final Map<String, Object> args;
        final String startedAt = Instant.now().toString();
        String phase = "QUEUED";
        String outcome = "RUNNING";
        String code = "QUEUED";
        String completedAt;
        boolean cancelRequested;
        boolean hostAdmitted;
        Map<String, Object> fileEvidence;
        Map<String, Object> writeResult;
        McpFileGrantDomain.Lease lease;

        Job(Key key, String fingerprint, Map<String, Object> args) {
            this.key = key;
            this.fingerprint = fingerprint;
            this.args = args;
        }
    }
}
