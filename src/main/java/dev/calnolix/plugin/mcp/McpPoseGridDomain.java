/*
 * Runs pose-grid scans over the current Cubism model and serves follow-up queries about them. A
 * scan validates its request, admits a Job into a table keyed by session and operation id, then,
 * inside one authoring transaction, sets each pose's parameter values, renders a capture and
 * restores the baseline values at the end. The status, cancel, result and release tools and the
 * raster check read or change that same Job through the shared table, using the table's lock for
 * lookups and each Job's own monitor for its frames and images. A Job must be terminal before its
 * images can be released or checked, and admission stays blocked while two jobs still hold
 * unreleased images.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.CubismFacade;
import dev.calnolix.sdk.cubism.history.HistorySnapshot;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionReceipt;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/**
 * The job table is the only state shared between the UI-thread scan and the direct-thread query
 * tools, so every access to it goes through synchronized(jobs).
 */
final class McpPoseGridDomain {
    static final String SCAN = "calnolix.render.pose_grid";
    static final String STATUS = "calnolix.render.pose_grid.status";
    static final String CANCEL = "calnolix.render.pose_grid.cancel";
    static final String RESULT = "calnolix.render.pose_grid.result";
    /**
     * Caps the poses per scan in parsePoses.
     */
    static final int MAX_POSES = 9;
    /**
     * Limits both the values in a single pose and the distinct target parameters across all poses
     * of one scan.
     */
    static final int MAX_AXES = 6;
    static final String RELEASE = "calnolix.render.pose_grid.release";
    static final int MAX_JOBS = 64;
    static final int MAX_IMAGE_JOBS = 2;
    /**
     * Bounds width × height × pose count, which equals 1024 × 1024; for example 512 × 512 with 4
     * poses is exactly 1,048,576 and passes, while a fifth pose is rejected.
     */
    static final int MAX_TOTAL_PIXELS = 1_048_576;
    /**
     * addFrame compares the running metadata against this value minus 4096, which is 241,664
     * bytes.
     */
    static final int MAX_METADATA_BYTES = 240 * 1024;
    private final CubismFacade cubism;
    private final McpExecutionBridge execution;
    private final McpRenderDomain render;
    private final LongSupplier clock;
    /**
     * Entries leave this map only through dropSession; release keeps the entry and clears only its
     * images.
     */
    private final Map<Key, Job> jobs = new HashMap<>();

    McpPoseGridDomain(CubismFacade cubism, McpExecutionBridge execution, McpRenderDomain render) {
        // The default clock is System.nanoTime, and Job.boundary treats clock differences as
        // nanoseconds.
        this(cubism, execution, render, System::nanoTime);
    }

    /**
     * An injected clock must also report nanoseconds, because elapsed time is compared with the
     * budget in milliseconds multiplied by 1,000,000.
     */
    McpPoseGridDomain(
            CubismFacade cubism, McpExecutionBridge execution, McpRenderDomain render, LongSupplier clock) {
        this.cubism = Objects.requireNonNull(cubism);
        this.execution = Objects.requireNonNull(execution);
        this.render = Objects.requireNonNull(render);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Registers seven tools: the scan on the UI thread, the four query tools and the raster check
     * as direct handlers.
     */
    McpToolCatalog tools() {
        var versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
        McpRegisteredTool scan = McpRegisteredTool.typed(McpPoseGridSchemas.definition(SCAN),
                McpOperationEffect.TRANSACTION_CONTROL,
                McpExecutionAffinity.UI_THREAD,
                false,
                McpVersionSupport.exact("cubism.editor-model.render.read", versions,
                        List.of(McpVersionSupport.OperationSupport.available("pose_grid",
                                McpOperationEffect.TRANSACTION_CONTROL,
                                false,
                                McpVersionSupport.UndoVerification.RUNTIME_VERIFIED,
                                versions,
                                "Parameter writes/restoration in own SDK transaction, native render at each verified pose; exact host admission is Runtime-owned. May record one Undo unit even after values are restored."))),
                execution,
                args -> scan(args, () -> false));
        // The public handler reads the current request's cancellation before execution.ui switches
        // threads and passes it into scan, so boundary checks can observe a client cancel; the
        // typed handler above uses a cancellation that never fires.
        scan = scan.withPublicHandler(args -> {
            McpRequestRegistry.Cancellation cancellation = McpRequestRegistry.currentCancellation();
            return execution.ui(() -> scan(args, cancellation));
        });
        var registrations = new ArrayList<McpRegisteredTool>();
        registrations.add(scan);
        for (String name : List.of(STATUS, CANCEL, RESULT, RELEASE)) {
            // CANCEL and RELEASE are marked as transaction control because they change a job's
            // cancel flag or drop its images, while STATUS and RESULT only read.
            registrations.add(McpRegisteredTool.typed(McpPoseGridSchemas.definition(name),
                    name.equals(CANCEL) || name.equals(RELEASE) ? McpOperationEffect.TRANSACTION_CONTROL : McpOperationEffect.READ,
                    McpExecutionAffinity.DIRECT, false, execution, args -> query(name, args)));
        }
        registrations.add(McpRegisteredTool.typed(McpRasterValidationSchemas.definition(),
                McpOperationEffect.READ, McpExecutionAffinity.DIRECT, false,
                McpVersionSupport.exact("cubism.editor-model.render.read", versions,
                        List.of(McpVersionSupport.OperationSupport.available(
                                "retained_raster_checks", McpOperationEffect.READ, false,
                                McpVersionSupport.UndoVerification.NOT_APPLICABLE, versions,
                                "Pure checks on retained session-authorized PNGs; no host access or current-model freshness claim."))),
                execution, this::validateRaster));
        return McpToolCatalog.of(registrations);
    }

    /**
     * Does all validation before admission, so any earlier exception lands in the final catch as a
     * preflight error; once admitted, the job is always completed, even when an exception escapes.
     */
    private Map<String, Object> scan(Map<String, Object> args, McpRequestRegistry.Cancellation cancellation) {
        // Stays empty until the operation id parses, so errors thrown before that report an empty
        // operationId.
        String id = "";
        Job job = null;
        boolean admitted = false;
        try {
            var required = Set.of("operationId", "expectedState", "width", "height", "poses", "timeBudgetMs", "restorePolicy");
            var allowed = new HashSet<>(required); allowed.add("crop");
            // Closed schema: all seven required keys must be present, crop is the only optional
            // key, and any other key is rejected.
            if (!args.keySet().containsAll(required) || !allowed.containsAll(args.keySet())) throw new IllegalArgumentException();
            id = text(args.get("operationId"), 128);
            // Canonical JSON sorts map keys recursively, so a repeat of the same request with its
            // keys in a different order gives the same signature and replays the stored job.
            String signature = canonicalJson(args);
            Key key = new Key(McpRequestRegistry.currentSessionId(), id);
            synchronized (jobs) {
                Job previous = jobs.get(key);
                if (previous != null) {
                    // A replay returns the stored result, which is live RUNNING metadata while the
                    // first scan is still in progress; the same id with a different signature is
                    // refused without touching the model.
                    return previous.signature.equals(signature) ? previous.result()
                        : envelope(error(id, "OPERATION_ID_CONFLICT", "Identity belongs to a different scan request"), List.of());
                }
            }
            McpRenderDomain.Context initial = render.context();
            // Rejects the request when the caller's expectedState no longer matches the render
            // context.
            McpRenderDomain.requireExpected(args.get("expectedState"), initial.state());
            if (!"always".equals(args.get("restorePolicy"))) throw new IllegalArgumentException("Restoration is mandatory");
            int width = McpRenderDomain.dimension(args.get("width"));
            int height = McpRenderDomain.dimension(args.get("height"));
            var crop = args.containsKey("crop") ? McpRenderDomain.crop(args.get("crop"), width, height)
                    : new McpRenderDomain.Crop(0, 0, width, height);
            int timeMs = integer(args.get("timeBudgetMs"), 1, 30000);
            List<Pose> poses = parsePoses(args.get("poses"));
            // The long cast keeps the product from overflowing int before the comparison.
            if ((long) width * height * poses.size() > MAX_TOTAL_PIXELS) throw new IllegalArgumentException("Total pixel budget");
            // The serialized baseline parameter list may take at most 128 × 1024 = 131,072 UTF-8
            // bytes.
            if (Json.stringify(initial.parameters()).getBytes(StandardCharsets.UTF_8).length > 128 * 1024) {
                throw new IllegalArgumentException("Baseline parameter metadata budget");
            }
            var parameters = initial.model().parameters().all();
            var byId = new LinkedHashMap<String, Parameter>();
            var baseline = new LinkedHashMap<String, Float>();
            for (Parameter parameter : parameters) {
                String parameterId = text(parameter.id().value(), 4096);
                // Restoration and verification work by id, so two parameters with the same id
                // would make both ambiguous.
                if (byId.putIfAbsent(parameterId, parameter) != null) throw new UnsupportedOperationException("Ambiguous parameter IDs");
                float value = parameter.getValue();
                if (!Float.isFinite(value)) throw new IllegalArgumentException("Invalid baseline");
                baseline.put(parameterId, value);
            }
            // Collects the union of every pose's targets in first-seen order, which is also the
            // order in which parameters are written, restored and listed in frames.
            var targets = new LinkedHashSet<String>();
            poses.forEach(p -> targets.addAll(p.values().keySet()));
            // The union can exceed the cap even when each pose stays within it; for example, pose
            // A sets 4 parameters and pose B sets 3 others, giving 7 and a rejection.
            if (targets.size() > MAX_AXES) throw new IllegalArgumentException("Target axis budget");
            for (String target : targets) {
                Parameter parameter = byId.get(target);
                if (parameter == null) throw new NoSuchElementException("Unknown parameter");
                float min = parameter.getMinimumValue(), max = parameter.getMaximumValue();
                // The baseline must lie inside a finite native range, otherwise writing it back
                // during restoration could not be checked as a legal value.
                if (!Float.isFinite(min) || !Float.isFinite(max) || min > max
                        || baseline.get(target) < min || baseline.get(target) > max) {
                    throw new UnsupportedOperationException("Baseline cannot be safely restored within native parameter range");
                }
            }
            for (Pose pose : poses) for (var value : pose.values().entrySet()) {
                Parameter parameter = byId.get(value.getKey());
                if (parameter == null) throw new NoSuchElementException("Unknown parameter");
                if (value.getValue() < parameter.getMinimumValue() || value.getValue() > parameter.getMaximumValue()) {
                    throw new IllegalArgumentException("Parameter range exceeded");
                }
            }
            // This snapshot is the history scope that every later check inside the transaction
            // compares against.
            HistorySnapshot history = cubism.history().snapshot();
            requireBinding(history);
            AuthoringTransactionService transactions = cubism.authoringTransactions();
            job = new Job(id, signature, initial.state(), initial.parameters(), poses);
            // Serializes the job's planned RUNNING metadata with no frames yet, so oversized pose
            // lists are refused before admission.
            if (Json.stringify(job.metadata("RUNNING", false, null, null, null)).getBytes(StandardCharsets.UTF_8).length
                    > 128 * 1024) throw new IllegalArgumentException("Planned metadata budget");
            synchronized (jobs) {
                // Admission allows at most 64 entries in total and at most 2 whose images are
                // unreleased, and running jobs count toward the second limit. Release frees images
                // but keeps the entry, so the 64 cap counts every identity admitted in open sessions.
                if (jobs.size() >= MAX_JOBS || jobs.values().stream().filter(j -> !j.imagesReleased).count() >= MAX_IMAGE_JOBS) {
                    return envelope(error(id, "RESULT_STORE_FULL", "Scan retention is full; release completed images before another scan. Metadata identities are retained up to 64 operations per server"), List.of());
                }
                // Sets admitted in the same locked block as the put, so the catch knows whether a
                // job exists that must be finalized.
                jobs.put(key, job); admitted = true;
            }
            Job running = job;
            // Taken after admission, so time spent in preflight does not count against
            // timeBudgetMs.
            long start = clock.getAsLong();
            var result = transactions.execute(
                    AuthoringTransactionOptions.of("MCP pose grid (restore parameters)"), () -> {
                        // Rechecks the render state and history scope at the start of the
                        // transaction, because either could have changed between preflight and
                        // this point.
                        McpRenderDomain.requireExpected(initial.state(), render.context().state());
                        requireHistoryScope(history, cubism.history().snapshot());
                        // Holds the values the model should hold right now; it starts at the
                        // baseline and is replaced after each pose is written.
                        var expected = new LinkedHashMap<>(baseline);
                        try {
                            for (int i = 0; i < poses.size(); i++) {
                                running.boundary(cancellation, clock.getAsLong() - start, timeMs);
                                running.currentPose = i;
                                Pose pose = poses.get(i);
                                // Overlays the pose on the full baseline, so a parameter set by an
                                // earlier pose but absent from this one returns to its baseline;
                                // for example, pose 0 sets A=1 and pose 1 sets B=1, so pose 1
                                // renders with A back at baseline.
                                var desired = new LinkedHashMap<>(baseline); desired.putAll(pose.values());
                                // Verifies the model before writing, so an outside change since
                                // the last pose stops the scan instead of being overwritten.
                                requirePose(initial, history, expected, byId);
                                running.phase = "APPLYING_POSE";
                                for (String target : targets) {
                                    Parameter parameter = byId.get(target);
                                    // Writes only values that differ under Float.compare, which
                                    // also treats 0.0 and -0.0 as different.
                                    if (Float.compare(parameter.getValue(), desired.get(target)) != 0) parameter.setValue(desired.get(target));
                                }
                                expected = desired;
                                requirePose(initial, history, expected, byId);
                                running.boundary(cancellation, clock.getAsLong() - start, timeMs);
                                running.phase = "RENDERING";
                                // Reads the state fresh after the writes, so the capture's own
                                // expectedState check matches the posed model.
                                Map<String, Object> state = render.context().state();
                                Map<String, Object> capture = render.capture(Map.of(
                                        "expectedState", state, "width", width, "height", height,
                                        "crop", crop.metadata()));
                                Map<String, Object> metadata = structured(capture);
                                if (!Boolean.TRUE.equals(metadata.get("ok"))) throw new ScanFailed("RENDER_FAILED");
                                // Verifies again after rendering, so the parameters recorded with
                                // the frame still held when the capture finished.
                                requirePose(initial, history, expected, byId);
                                running.addFrame(i, pose, metadata, image(capture), expected, targets);
                                running.boundary(cancellation, clock.getAsLong() - start, timeMs);
                            }
                        } catch (RuntimeException failure) {
                            // ScanFailed carries its own code, such as CANCELLED or
                            // IMAGE_BUDGET_EXCEEDED; any other runtime failure is recorded as
                            // POSE_OPERATION_FAILED. The rethrow lets the transaction report the
                            // failure.
                            running.failureCode = failure instanceof ScanFailed failed
                                    ? failed.code : "POSE_OPERATION_FAILED";
                            throw failure;
                        } finally {
                            // Baseline values are restored whether the scan completed, failed or was cancelled.
                            running.phase = "RESTORING";
                            // If the document, model or history scope has changed, this throws
                            // SCOPE_CHANGED out of the finally block, and no restore writes are
                            // attempted.
                            requireScope(initial, history);
                            RuntimeException restoreFailed = null;
                            for (String target : targets) {
                                // Each target gets its own try so one failing write does not skip
                                // the rest; only the last failure is kept.
                                try {
                                    Parameter parameter = byId.get(target);
                                    if (Float.compare(parameter.getValue(), baseline.get(target)) != 0) parameter.setValue(baseline.get(target));
                                } catch (RuntimeException failure) { restoreFailed = failure; }
                            }
                            // RESTORE_FAILED replaces any earlier failure code, and throwing from
                            // finally replaces the exception in flight.
                            if (restoreFailed != null) { running.failureCode = "RESTORE_FAILED"; throw new ScanFailed("RESTORE_FAILED"); }
                            requirePose(initial, history, baseline, byId);
                        }
                        return true;
                    });
            // Only some transaction results carry a receipt; when there is none the field stays
            // null.
            Map<String, Object> receipt = result.receipt().map(McpPoseGridDomain::receipt).orElse(null);
            boolean restored = false;
            try {
                // Checks the baseline again outside the transaction; a failure here only leaves
                // restored false and does not propagate.
                requirePose(initial, history, baseline, byId);
                restored = true;
            } catch (RuntimeException unverifiedRestore) {
            }
            // Maps the transaction result: success gives COMPLETED; a rollback reports the stop
            // reason (CANCELLED or TIME_BUDGET_EXCEEDED) or FAILED; unavailable, stale or scope
            // rejections mean nothing was applied; anything else is OUTCOME_UNKNOWN.
            String outcome = result.successful() ? "COMPLETED" : switch (result.outcome()) {
                case ROLLED_BACK -> running.stopReason == null ? "FAILED" : running.stopReason;
                case UNAVAILABLE, REJECTED_STALE, REJECTED_SCOPE -> "NOT_APPLIED";
                default -> "OUTCOME_UNKNOWN";
            };
            // For example, a successful transaction whose baseline check failed becomes
            // RESTORE_UNVERIFIED; NOT_APPLIED and OUTCOME_UNKNOWN are left unchanged.
            if (!restored && !Set.of("NOT_APPLIED", "OUTCOME_UNKNOWN").contains(outcome)) outcome = "RESTORE_UNVERIFIED";
            running.complete(outcome, restored, result.outcome().name(), receipt,
                    result.diagnosticId().orElse(null));
            return running.result();
        } catch (RuntimeException validation) {
            // An exception after admission finalizes the job as OUTCOME_UNKNOWN, making it
            // terminal so RELEASE can later free its image slot.
            if (admitted) { job.complete("OUTCOME_UNKNOWN", false, null, null, null); return job.result(); }
            // ScanFailed is an IllegalStateException, so a preflight ScanFailed maps to
            // STALE_OR_UNAVAILABLE. SecurityException and permission exceptions are tested first.
            String code = validation instanceof SecurityException
                    || validation instanceof CubismPermissionException ? "PERMISSION_DENIED"
                    : validation instanceof UnsupportedOperationException ? "UNAVAILABLE"
                    : validation instanceof NoSuchElementException ? "NOT_FOUND"
                    : validation instanceof IllegalArgumentException ? "INVALID_ARGUMENT" : "STALE_OR_UNAVAILABLE";
            return envelope(error(id, code, "Scan preflight rejected; no parameter write was started"), List.of());
        }
    }

    /**
     * Only these three state keys and the history snapshot define scope here, so changes to other
     * state fields do not fail this check.
     */
    private void requireScope(McpRenderDomain.Context initial, HistorySnapshot history) {
        McpRenderDomain.Context now = render.context();
        for (String key : List.of("documentId", "modelId", "historyGeneration"))
            if (!Objects.equals(initial.state().get(key), now.state().get(key))) throw new ScanFailed("SCOPE_CHANGED");
        requireHistoryScope(history, cubism.history().snapshot());
    }

    /**
     * Requires every model parameter to match expected in both the render context rows and the
     * live handles. Because the counts are equal, the ids are unique and each id is in expected,
     * the two parameter sets match exactly.
     */
    private void requirePose(
            McpRenderDomain.Context initial, HistorySnapshot history, Map<String, Float> expected,
            Map<String, Parameter> handles) {
        requireScope(initial, history);
        McpRenderDomain.Context now = render.context();
        if (now.parameters().size() != handles.size()) throw new ScanFailed("PARAMETERS_CHANGED");
        var seen = new HashSet<String>();
        for (var row : now.parameters()) {
            String id = (String) row.get("id");
            if (!seen.add(id) || !expected.containsKey(id)
                    || Float.compare(((Number) row.get("value")).floatValue(), expected.get(id)) != 0
                    || Float.compare(handles.get(id).getValue(), expected.get(id)) != 0) {
                throw new ScanFailed("POSE_MISMATCH");
            }
        }
        // The second scope check catches a document or history change that happened while the rows
        // were being compared.
        requireScope(initial, history);
    }

    /**
     * Requires an available history with non-blank document and manager binding ids.
     */
    private static void requireBinding(HistorySnapshot value) {
        if (value.availability() == HistorySnapshot.Availability.AVAILABLE
                && !value.documentBindingId().isBlank() && !value.managerBindingId().isBlank()) return;
        throw new UnsupportedOperationException("No exact history binding");
    }

    /**
     * Requires the second snapshot to be bound, with the same generation and both binding ids as
     * the first.
     */
    private static void requireHistoryScope(HistorySnapshot a, HistorySnapshot b) {
        requireBinding(b);
        if (a.generation() != b.generation()
                || !a.documentBindingId().equals(b.documentBindingId())
                || !a.managerBindingId().equals(b.managerBindingId())) {
            throw new ScanFailed("SCOPE_CHANGED");
        }
    }

    /**
     * Runs pixel checks on a terminal job's retained images and reports lookup, state or analysis
     * failures as an error code, not an exception.
     */
    private Map<String, Object> validateRaster(Map<String, Object> args) {
        try {
            String id = text(args.get("operationId"), 128);
            Job job;
            synchronized (jobs) { job = jobs.get(new Key(McpRequestRegistry.currentSessionId(), id)); }
            if (job == null) throw McpRasterValidation.fail("NOT_FOUND");
            Map<String, Object> metadata;
            List<Map<String, Object>> images;
            synchronized (job) {
                if (!job.terminal) throw McpRasterValidation.fail("STILL_RUNNING");
                if (job.imagesReleased) throw McpRasterValidation.fail("IMAGES_RELEASED");
                metadata = job.completed;
                // Copies the list under the job's monitor, because release clears it in place.
                images = List.copyOf(job.images);
            }
            return envelope(McpRasterValidation.analyze(args, metadata, images), List.of());
        } catch (McpRasterValidation.Failure failure) {
            return envelope(Map.of("ok", false, "error", failure.code), List.of());
        } catch (RuntimeException failure) {
            return envelope(Map.of("ok", false, "error", "RASTER_CHECK_FAILED"), List.of());
        }
    }

    /**
     * Serves STATUS, CANCEL, RESULT and RELEASE with a closed schema whose only key is
     * operationId.
     */
    private Map<String, Object> query(String name, Map<String, Object> args) {
        try {
            fields(args, "operationId");
            String id = text(args.get("operationId"), 128);
            Job job;
            synchronized (jobs) { job = jobs.get(new Key(McpRequestRegistry.currentSessionId(), id)); }
            if (job == null) {
                // A missing entry may mean another session, a dropped session or a scan that was
                // never admitted, so the outcome is left unknown.
                var unknown = new LinkedHashMap<>(error(id, "NOT_FOUND", "No result in this session/server; absence does not prove unchanged host state"));
                unknown.put("outcome", "OUTCOME_UNKNOWN");
                return envelope(unknown, List.of());
            }
            // Cancel only sets the flag; a running scan notices it at its next boundary, and on a
            // terminal job the call just returns status.
            if (name.equals(CANCEL) && !job.terminal) job.cancel.set(true);
            // Release is refused while the job is running; on a terminal job it succeeds every
            // time it is called.
            if (name.equals(RELEASE) && !job.release()) {
                return envelope(error(id, "STILL_RUNNING", "Images cannot be released before the scan and restoration terminate"), List.of());
            }
            return name.equals(RESULT) ? job.result() : envelope(job.status(), List.of());
        } catch (RuntimeException invalid) {
            return envelope(error("", "INVALID_ARGUMENT", "Invalid scan query"), List.of());
        }
    }

    /**
     * Removing a session's entries is the only way to free capacity under the 64-job cap.
     */
    void dropSession(String session) {
        synchronized (jobs) { jobs.keySet().removeIf(key -> key.session.equals(session)); }
    }

    /**
     * Accepts 1 to 9 poses with unique labels of up to 64 characters. Each pose holds 1 to 6
     * edits, with no parameterId repeated inside a pose, and values are narrowed to float. A
     * double such as 1e39 becomes Infinity and is rejected as nonfinite.
     */
    private static List<Pose> parsePoses(Object raw) {
        if (!(raw instanceof List<?> values) || values.isEmpty() || values.size() > MAX_POSES) {
            throw new IllegalArgumentException("Pose count");
        }
        ArrayList<Pose> result = new ArrayList<>();
        var labels = new HashSet<String>();
        for (Object value : values) {
            Map<String, Object> pose = fields(value, "label", "values");
            String label = text(pose.get("label"), 64);
            if (!labels.add(label)) throw new IllegalArgumentException("Duplicate pose label");
            if (!(pose.get("values") instanceof List<?> parameters) || parameters.isEmpty()
                    || parameters.size() > MAX_AXES) throw new IllegalArgumentException("Pose values");
            var requested = new LinkedHashMap<String, Float>();
            for (Object parameter : parameters) {
                Map<String, Object> edit = fields(parameter, "parameterId", "value");
                String id = text(edit.get("parameterId"), 4096);
                if (!(edit.get("value") instanceof Number number) || !Float.isFinite(number.floatValue())) {
                    throw new IllegalArgumentException("Nonfinite pose value");
                }
                if (requested.putIfAbsent(id, number.floatValue()) != null) {
                    throw new IllegalArgumentException("Duplicate pose target");
                }
            }
            result.add(new Pose(label, Collections.unmodifiableMap(requested)));
        }
        return List.copyOf(result);
    }

    /**
     * Scopes operation ids per session, so two sessions may use the same id without conflict.
     */
    private record Key(String session, String id) {}

    private record Pose(String label, Map<String, Float> values) {}

    /**
     * Carries a result code that scan copies into failureCode and, for rollbacks, into the
     * reported outcome.
     */
    private static final class ScanFailed extends IllegalStateException {
        final String code;
        ScanFailed(String code) { super(code); this.code = code; }
    }

    /**
     * Mutable scan record written by the UI-thread scan and read by direct query threads: flags
     * and progress are volatile, while frames, images, bytes and completed are guarded by the
     * job's monitor.
     */
    private static final class Job {
        final String id;
        final String signature;
        final Map<String, Object> initialState;
        final List<Map<String, Object>> initialParameters;
        final int requested;
        final List<Pose> poses;
        final AtomicBoolean cancel = new AtomicBoolean();
        final List<Map<String, Object>> frames = new ArrayList<>();
        final List<Map<String, Object>> images = new ArrayList<>();
        volatile String phase = "STARTING";
        volatile String stopReason; volatile String failureCode; volatile int currentPose = -1;
        /**
         * Running total of retained image bytes, checked in addFrame and reset by release.
         */
        volatile boolean terminal; volatile boolean imagesReleased; Map<String, Object> completed; int bytes;
        Job(String id, String signature, Map<String, Object> state,
                List<Map<String, Object>> parameters, List<Pose> poses) {
            this.id = id; this.signature = signature; initialState = state; initialParameters = parameters;
            this.poses = poses; requested = poses.size();
        }
        /**
         * Setting cancel on a request cancellation lets status report cancelRequested. The long
         * multiply matters: a 30000 ms budget is 30,000,000,000 ns, beyond int range.
         */
        void boundary(McpRequestRegistry.Cancellation request, long elapsed, int budgetMs) {
            if (cancel.get() || request.cancelled()) { cancel.set(true); stopReason = "CANCELLED"; throw new ScanFailed("CANCELLED"); }
            if (elapsed >= budgetMs * 1_000_000L) { stopReason = "TIME_BUDGET_EXCEEDED"; throw new ScanFailed("TIME_BUDGET_EXCEEDED"); }
        }
        /**
         * Rejects a frame that would push retained images past 3,145,728 bytes, which is 3 × 1024
         * × 1024.
         */
        synchronized void addFrame(
                int index, Pose pose, Map<String, Object> capture, Map<String, Object> image,
                Map<String, Float> expected, Set<String> targets) {
            int size = ((Number) capture.get("byteLength")).intValue();
            if (bytes + size > 3145728) throw new ScanFailed("IMAGE_BUDGET_EXCEEDED");
            var frame = new LinkedHashMap<String, Object>();
            frame.put("index", index); frame.put("label", pose.label());
            // Content index 0 in the envelope is the JSON text entry, so the first image sits at
            // index 1.
            frame.put("imageContentIndex", images.size() + 1);
            frame.put("captureId", capture.get("captureId")); frame.put("capturedAt", capture.get("capturedAt"));
            frame.put("state", capture.get("state"));
            frame.put("parameters", targets.stream().map(t -> Map.of("id", t, "value", expected.get(t))).toList());
            frame.put("width", capture.get("width")); frame.put("height", capture.get("height"));
            for (String field : List.of("renderWidth", "renderHeight", "crop", "pixelCoordinates", "modelToPixelTransform")) {
                frame.put(field, capture.get(field));
            }
            frame.put("sha256", capture.get("sha256"));
            frame.put("byteLength", size);
            frames.add(Collections.unmodifiableMap(frame)); images.add(image); bytes += size;
            // If the frame pushes the metadata over the limit, the frame, its image and its byte
            // count are all removed before throwing, so the job keeps only frames that fit.
            if (Json.stringify(metadata("RUNNING", false, null, null, null)).getBytes(StandardCharsets.UTF_8).length > MAX_METADATA_BYTES - 4096) {
                frames.remove(frames.size() - 1); images.remove(images.size() - 1); bytes -= size;
                throw new ScanFailed("METADATA_BUDGET_EXCEEDED");
            }
        }
        synchronized void complete(String outcome, boolean restored, String tx, Map<String, Object> receipt, String diagnostic) { completed = metadata(outcome, restored, tx, receipt, diagnostic); terminal = true; phase = "TERMINAL"; }
        /**
         * Returns the final metadata once terminal, otherwise a live RUNNING view; the images are
         * copied, and the list is empty after release.
         */
        synchronized Map<String, Object> result() { return envelope(terminal ? completed : metadata("RUNNING", false, null, null, null), List.copyOf(images)); }
        /**
         * The first release on a terminal job clears the images and rewrites completed with each
         * frame's imageContentIndex set to null, since those indices no longer point at content.
         */
        synchronized boolean release() {
            if (!terminal) return false;
            if (!imagesReleased) {
                imagesReleased = true; images.clear(); bytes = 0;
                var result = new LinkedHashMap<>(completed); result.put("imagesReleased", true);
                result.put("frames", frames.stream().map(frame -> {
                    var copy = new LinkedHashMap<>(frame); copy.put("imageContentIndex", null);
                    return Collections.unmodifiableMap(copy);
                }).toList());
                completed = Collections.unmodifiableMap(result);
            }
            return true;
        }
        /**
         * A lightweight view without frames or images; outcome reads RUNNING until complete runs.
         */
        synchronized Map<String, Object> status() { var result = new LinkedHashMap<String, Object>(); result.put("ok", true); result.put("operationId", id); result.put("phase", phase); result.put("terminal", terminal); result.put("completedPoses", frames.size()); result.put("requestedPoses", requested); result.put("cancelRequested", cancel.get()); result.put("outcome", terminal ? completed.get("outcome") : "RUNNING"); result.put("imagesReleased", imagesReleased); return Collections.unmodifiableMap(result); }
        /**
         * ok requires both COMPLETED and restored. failedPoseIndex is set only when a failure code
         * exists and a pose had started; a cancel before pose 0 leaves currentPose at -1 and the
         * index null.
         */
        private Map<String, Object> metadata(String outcome, boolean restored, String tx, Map<String, Object> receipt, String diagnostic) { var result = new LinkedHashMap<String, Object>(); result.put("ok", outcome.equals("COMPLETED") && restored); result.put("operationId", id); result.put("outcome", outcome); result.put("initialState", initialState); result.put("initialParameters", initialParameters); result.put("requestedPoses", requested); result.put("poses", poses.stream().map(p -> Map.of("label", p.label(), "values", p.values().entrySet().stream().map(e -> Map.of("parameterId", e.getKey(), "value", e.getValue())).toList())).toList()); result.put("failureCode", failureCode); result.put("failedPoseIndex", failureCode == null || currentPose < 0 ? null : currentPose); result.put("frames", List.copyOf(frames)); result.put("parametersRestored", restored); result.put("imagesReleased", imagesReleased); result.put("transactionOutcome", tx); result.put("receipt", receipt); result.put("diagnosticId", diagnostic); return Collections.unmodifiableMap(result); }
    }
    /**
     * Every error reports NOT_APPLIED as its outcome.
     */
    private static Map<String, Object> error(String id, String code, String message) { return Map.of("ok", false, "operationId", id, "outcome", "NOT_APPLIED", "error", Map.of("code", code, "message", message)); }
    private static Map<String, Object> structured(Map<String, Object> envelope) { return (Map<String, Object>) envelope.get("structuredContent"); }
    /**
     * A capture must return exactly two content entries, the text first and the image second.
     */
    private static Map<String, Object> image(Map<String, Object> envelope) { var content = (List<Map<String, Object>>) envelope.get("content"); if (content.size() != 2) throw new ScanFailed("INVALID_CAPTURE_RESULT"); return content.get(1); }
    /**
     * isError comes from the original output's ok flag, and the images follow the JSON text entry.
     */
    private static Map<String, Object> envelope(Map<String, Object> output, List<Map<String, Object>> images) {
        Map<String, Object> safe = McpJsonSupport.encodable(output);
        var content = new ArrayList<Map<String, Object>>();
        content.add(Map.of("type", "text", "text", Json.stringify(safe)));
        content.addAll(images);
        return Map.of("content", List.copyOf(content), "structuredContent", safe, "isError", !Boolean.TRUE.equals(output.get("ok")));
    }
    /**
     * Flattens the transaction receipt; historyEntryId is null when the receipt carries none.
     */
    private static Map<String, Object> receipt(AuthoringTransactionReceipt value) { var result = new LinkedHashMap<String, Object>(); result.put("transactionId", value.transactionId()); result.put("historyEntryId", value.historyEntryId().orElse(null)); result.put("generationBefore", value.historyBefore().generation()); result.put("revisionBefore", value.historyBefore().revision()); result.put("revisionAfter", value.historyAfter().revision()); return Collections.unmodifiableMap(result); }
    /**
     * The key set must equal the given keys exactly, so a missing or extra key fails; the copy
     * keeps the input's iteration order.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Object raw, String... keys) { if (raw instanceof Map<?, ?> map && map.keySet().equals(Set.of(keys))) { var result = new LinkedHashMap<String, Object>(); map.forEach((k, v) -> result.put((String) k, v)); return result; } throw new IllegalArgumentException("Closed schema"); }
    /**
     * Requires a non-blank string of at most max UTF-16 units with no ISO control characters.
     */
    private static String text(Object raw, int max) { if (raw instanceof String s && !s.isBlank() && s.length() <= max && !s.chars().anyMatch(Character::isISOControl)) return s; throw new IllegalArgumentException("Invalid identity"); }
    /**
     * Parses through the number's decimal text, so 2.0 is accepted as 2 while 1.5 or an out-of-int
     * value fails; bounds are inclusive.
     */
    private static int integer(Object raw, int min, int max) { if (raw instanceof Number n) { int value; try { value = new BigDecimal(n.toString()).intValueExact(); } catch (ArithmeticException e) { throw new IllegalArgumentException(e); } if (value >= min && value <= max) return value; throw new IllegalArgumentException("Integer budget"); } throw new IllegalArgumentException("Integer required"); }
    private static String canonicalJson(Map<String, Object> value) { return Json.stringify(Map.of("value", canonical(value))); }
    /**
     * Sorts map keys recursively but keeps list order, so reordering poses changes the signature
     * while reordering keys does not.
     */
    @SuppressWarnings("unchecked") private static Object canonical(Object value) { if (value instanceof Map<?, ?> map) { var result = new TreeMap<String, Object>(); map.forEach((k,v) -> result.put((String) k, canonical(v))); return result; } if (value instanceof List<?> list) return list.stream().map(McpPoseGridDomain::canonical).toList(); return value; }
}
