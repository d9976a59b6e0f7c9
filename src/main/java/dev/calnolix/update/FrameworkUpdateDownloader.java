/*
 * Downloads a signed manifest, its envelope and the content-addressed objects that a delta plan
 * needs into a size-limited cache, checking each by length and SHA-256. Optionally it stages the
 * result as a durable task. download, stage and recover all go through operation, which checks the
 * candidate against the verification context and builds an Operation. Operation.start arms an
 * overall deadline, submits run to the io executor and returns a future that stop can cancel or
 * fail. run fetches and verifies the documents, checks the object closure against discovery, plans
 * the delta, then fetches the missing objects with resumable range requests. When staging, run
 * rechecks everything before it claims the commit and publishes the task. The worker thread, the
 * timer and callers that cancel share state through the control monitor and volatile flags.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.node.ArrayNode;
import dev.calnolix.core.io.Sha256;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public final class FrameworkUpdateDownloader {
    private final Path cacheRoot;
    private final FrameworkUpdateSource source;
    private final UpdateManifestVerifier verifier;
    private final ExecutorService io;
    private final ScheduledExecutorService timer;
    private final Duration deadline;
    /**
     * Byte limit handed to every FrameworkUpdateCache this class opens.
     */
    private final long quota;
    /**
     * Hook that receives named fault points such as "before-stage-prepare" and is also passed to
     * each cache; the default is a no-op.
     */
    private final FrameworkUpdateCache.Faults faults;
    public FrameworkUpdateDownloader(Path cacheRoot,
            FrameworkUpdateSource source,
            UpdateManifestVerifier verifier,
            ExecutorService io,
            ScheduledExecutorService timer) {
        // Uses a 10-minute session deadline, the largest value the full constructor accepts.
        this(cacheRoot, source, verifier, io, timer, Duration.ofMinutes(10));
    }

    FrameworkUpdateDownloader(Path cacheRoot,
            FrameworkUpdateSource source,
            UpdateManifestVerifier verifier,
            ExecutorService io,
            ScheduledExecutorService timer,
            Duration deadline) {
        // Default quota 2L << 30 is 2,147,483,648 bytes, and the default fault hook does nothing.
        this(cacheRoot, source, verifier, io, timer, deadline, 2L << 30, faultPoint -> { });
    }

    FrameworkUpdateDownloader(Path cacheRoot,
            FrameworkUpdateSource source,
            UpdateManifestVerifier verifier,
            ExecutorService io,
            ScheduledExecutorService timer,
            Duration deadline,
            long quota,
            FrameworkUpdateCache.Faults faults) {
        this.quota = quota;
        this.faults = Objects.requireNonNull(faults, "faults");
        // Normalising to an absolute path lets the startsWith checks in operation compare like
        // with like.
        this.cacheRoot = cacheRoot.toAbsolutePath().normalize();
        this.source = Objects.requireNonNull(source, "source");
        this.verifier = Objects.requireNonNull(verifier, "verifier");
        this.io = Objects.requireNonNull(io, "io");
        this.timer = Objects.requireNonNull(timer, "timer");
        this.deadline = Objects.requireNonNull(deadline, "deadline");
        // The deadline must lie in (0, 10 minutes]; for example, 11 minutes or Duration.ZERO is
        // rejected here.
        if (deadline.isZero() || deadline.isNegative() || deadline.compareTo(Duration.ofMinutes(10)) > 0)
            throw new IllegalArgumentException("Invalid session deadline");
    }

    /**
     * Plain download with no task store, so the result's staged field is always empty.
     */
    CompletableFuture<Downloaded> download(UpdateDiscovery.Candidate candidate, UpdateVerificationContext context,
            Path installationRoot, Consumer<Progress> progress) {
        return operation(candidate, context, installationRoot, progress, false, false, null);
    }

    /**
     * Same pipeline plus a task store, so a successful run publishes a staged task.
     */
    CompletableFuture<Downloaded> stage(UpdateDiscovery.Candidate candidate, UpdateVerificationContext context,
            Path installationRoot, Consumer<Progress> progress) {
        return operation(candidate, context, installationRoot, progress, true, false, null);
    }

    /**
     * Staging in recovery mode: fetch will not touch the network and accepts only entries already
     * verified in the cache, and taskId must equal the id the task store derives.
     */
    CompletableFuture<Downloaded> recover(String taskId, UpdateDiscovery.Candidate candidate,
            UpdateVerificationContext context, Path installationRoot, Consumer<Progress> progress) {
        return operation(candidate, context, installationRoot, progress, true, true, taskId);
    }

    /**
     * Runs on the io executor with its own short-lived cache; an IOException is wrapped so that
     * the returned future completes exceptionally.
     */
    public CompletableFuture<Void> discard(String taskId) {
        return CompletableFuture.runAsync(() -> {
            try (FrameworkUpdateCache cache = new FrameworkUpdateCache(cacheRoot, quota, faults)) {
                FrameworkUpdateTaskStore.discard(cache, taskId);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }, io);
    }

    private CompletableFuture<Downloaded> operation(UpdateDiscovery.Candidate candidate,
            UpdateVerificationContext context, Path installationRoot, Consumer<Progress> progress, boolean staging,
            boolean recoveryRequested, String recoveryTaskId) {
        // A candidate with no incremental capability throws NoSuchElementException right away
        // instead of failing the returned future.
        UpdateIncrementalDiscovery capability = candidate.incremental().orElseThrow();
        // All four identity fields (version, channel, build number, source revision) must match
        // what the context expects.
        if (!capability.version().equals(context.expectedVersion())
                || !capability.channel().equals(context.expectedChannel())
                || capability.buildNumber() != context.expectedBuildNumber()
                || !capability.sourceRevision().equals(context.expectedSourceRevision()))
            throw new IllegalArgumentException("Candidate/context identity mismatch");
        Path installation = installationRoot.toAbsolutePath().normalize();
        // Rejects nesting in either direction; for example, cache /opt/app/cache under
        // installation /opt/app fails.
        if (cacheRoot.startsWith(installation) || installation.startsWith(cacheRoot))
            throw new IllegalArgumentException("Resource cache must be separate from installation");
        // A task store exists only when staging, and its id is computed from the capability,
        // context and installation.
        FrameworkUpdateTaskStore task = staging ? new FrameworkUpdateTaskStore(capability, context, installation) : null;
        // Every caller that sets recoveryRequested also sets staging, so task is non-null here.
        if (recoveryRequested && !task.id.equals(recoveryTaskId))
            throw new IllegalArgumentException("Task authority/binding changed");
        return new Operation(capability, context, installation, Objects.requireNonNull(progress, "progress"), task,
                recoveryRequested).start();
    }

    /**
     * State for one request, shared by the worker thread, the timer callbacks and cancellers of
     * the returned future.
     */
    private final class Operation {
        private final UpdateIncrementalDiscovery capability;
        private final UpdateVerificationContext context;
        private final Path installation;
        private final Consumer<Progress> progress;
        /**
         * Monitor that guards worker, timeout, connection and responseBody, and orders the
         * cancelled and committing changes against stop.
         */
        private final Object control = new Object();
        private final Result result = new Result();
        /**
         * Set only by stop; active turns it into a CancellationException at the next checkpoint.
         */
        private volatile boolean cancelled;
        /**
         * Set inside the commit claim; once true, stop refuses to cancel.
         */
        private volatile boolean committing;
        /**
         * Set by the cache.replace callback once the task file is in place. After that a failure
         * still completes with the staged result, and active ignores a timer that has shut down.
         */
        private volatile boolean published;
        /**
         * Becomes true only if cache.replace returns normally, and is reported as
         * directoryDurabilityConfirmed.
         */
        private boolean durable;
        private Downloaded completed;
        private final FrameworkUpdateTaskStore task;
        private final boolean recovery;
        /**
         * Hashes reported VERIFIED after the plan is known, used by emit to total the task's
         * verified bytes.
         */
        private final java.util.Set<String> verifiedObjects = new java.util.HashSet<>();
        /**
         * Null until planning finishes, so emit reports zero task progress until then.
         */
        private FrameworkDeltaPlanner.Plan targetPlan;

        private long taskTotal;
        private Future<?> worker;
        private ScheduledFuture<?> timeout;
        private HttpURLConnection connection;
        private InputStream responseBody;

        private Operation(UpdateIncrementalDiscovery capability, UpdateVerificationContext context, Path installation,
                Consumer<Progress> progress, FrameworkUpdateTaskStore task, boolean recovery) {
            this.task = task;
            this.recovery = recovery;
            this.capability = capability;
            this.context = context;
            this.installation = installation;
            this.progress = progress;
        }

        /**
         * Both the timer and the worker are registered under control. A stop fired early by the
         * timer therefore waits until worker is set and can still interrupt it. If scheduling or
         * submission throws, the deadline is cancelled and the future fails.
         */
        private CompletableFuture<Downloaded> start() {
            synchronized (control) {
                try {
                    timeout = timer.schedule(() -> stop(true), deadline.toNanos(), TimeUnit.NANOSECONDS);
                    worker = io.submit(this::run);
                } catch (RuntimeException failure) {
                    if (timeout != null)
                        timeout.cancel(false);
                    result.completeExceptionally(failure);
                }
            }
            return result;
        }

        private void run() {
            try {
                if (SwingUtilities.isEventDispatchThread())
                    throw new IOException("Download IO cannot run on EDT");
                // The first cancellation checkpoint, taken before any filesystem or network work.
                active();
                context.revalidate();
                FrameworkUpdateCache.installationAncestors(installation);
                Downloaded downloaded;
                try (FrameworkUpdateCache cache = new FrameworkUpdateCache(cacheRoot, quota, faults)) {
                    // The document hashes are pinned in the cache before the task begins or
                    // anything is fetched.
                    cache.pin("document", capability.manifest().sha256());
                    cache.pin("document", capability.envelope().sha256());
                    if (task != null)
                        task.begin(cache, recovery);
                    // Installed files are checked against the trusted old hashes before any
                    // download.
                    validateInstalledEvidence();
                    Path manifest = fetch(cache, "document", capability.manifest().sha256(),
                            capability.manifest().bytes());
                    Path envelope = fetch(cache, "document", capability.envelope().sha256(),
                            capability.envelope().bytes());
                    active();
                    // Verifies the bytes re-read from the cache, at their exact expected lengths,
                    // against the current time.
                    TrustedUpdateManifest trusted = verifier.verify(documentBytes(manifest, capability.manifest().bytes()),
                            documentBytes(envelope, capability.envelope().bytes()), context, Instant.now());
                    // The TreeMap removes duplicate hashes and sorts them, so the inventory below
                    // has a fixed order, while total counts every entry. For example, two 10-byte
                    // entries with the same hash give one closure key and a total of 20.
                    Map<String, Long> closure = new TreeMap<>();
                    long total = 0;
                    for (UpdateManifestEntry entry : trusted.entries()) {
                        total += entry.bytes();
                        Long old = closure.putIfAbsent(entry.sha256(), entry.bytes());
                        // The boxed old value unboxes for a numeric comparison, so equal lengths
                        // for a repeated hash pass.
                        if (old != null && old != entry.bytes())
                            throw new IOException("Conflicting object lengths");
                    }
                    // 1L << 30 caps the expanded manifest at 1,073,741,824 bytes.
                    if (total > 1L << 30)
                        throw new IOException("Manifest expanded size exceeds session budget");
                    ArrayNode inventory = UpdateFileSupport.JSON.createArrayNode();
                    // Builds a JSON array of {bytes, sha256} in sorted hash order, and its digest
                    // must equal the discovery's objectsSha256.
                    closure.forEach((hash, bytes) -> inventory.addObject().put("bytes", bytes).put("sha256", hash));
                    if (!Sha256.hex(UpdateFileSupport.JSON.writeValueAsBytes(inventory)).equals(capability.objectsSha256()))
                        throw new IOException("Discovery object closure mismatch");
                    closure.keySet().forEach(hash -> cache.pin("object", hash));
                    if (task != null)
                        task.references(cache, closure);
                    FrameworkDeltaPlanner.Plan plan = FrameworkDeltaPlanner.plan(installation, trusted);
                    targetPlan = plan;
                    // The first TASK event after this reports zero received against the manifest's
                    // full total.
                    taskTotal = total;
                    emit(Phase.TASK, "", 0, 0);
                    // The LinkedHashMap keeps plan order and keeps each downloaded hash once.
                    Map<String, Long> needed = new LinkedHashMap<>();
                    for (FrameworkDeltaPlanner.Decision decision : plan.decisions())
                        if (decision.action() == FrameworkDeltaPlanner.Action.DOWNLOAD)
                            needed.put(decision.entry().sha256(), decision.entry().bytes());
                    // Adds up only the bytes still missing from the cache, so preflight can check
                    // the quota before any object download starts.
                    long growth = 0;
                    for (Map.Entry<String, Long> item : needed.entrySet())
                        growth += additional(cache, "object", item.getKey(), item.getValue());
                    cache.preflight(growth);
                    Map<String, Path> objects = new LinkedHashMap<>();
                    for (Map.Entry<String, Long> item : needed.entrySet())
                        objects.put(item.getKey(), fetch(cache, "object", item.getKey(), item.getValue()));
                    // Rechecks every object after all fetches, since an earlier object could
                    // change while a later one was downloading.
                    for (Map.Entry<String, Long> item : needed.entrySet()) {
                        active();
                        if (!cache.verified(objects.get(item.getKey()), item.getValue(), item.getKey()))
                            throw new IOException("Cached object changed during session");
                    }
                    active();
                    emit(Phase.TASK, "", 0, 0);
                    // Set before staging so that stagedResult has data if publication succeeds but
                    // a later step throws.
                    completed = new Downloaded(manifest, envelope, plan, objects, Optional.empty());
                    if (task != null) {
                        // Re-verifies the documents and requires the installation to yield exactly
                        // the same plan before staging.
                        TrustedUpdateManifest finalTrusted = verifier.verify(
                                documentBytes(manifest, capability.manifest().bytes()),
                                documentBytes(envelope, capability.envelope().bytes()), context, Instant.now());
                        if (!cache.verified(manifest, capability.manifest().bytes(), capability.manifest().sha256())
                                || !cache.verified(envelope, capability.envelope().bytes(), capability.envelope().sha256())
                                || !FrameworkDeltaPlanner.plan(installation, finalTrusted).equals(plan))
                            throw new IOException("Documents or installation changed before staging");
                        faults.hit("before-stage-prepare");
                        Path prepared = task.prepare(cache);
                        faults.hit("before-commit-claim");
                        // After prepare, the documents, installed evidence, plan and objects are
                        // all checked again.
                        if (!cache.verified(manifest, capability.manifest().bytes(), capability.manifest().sha256())
                                || !cache.verified(envelope, capability.envelope().bytes(), capability.envelope().sha256()))
                            throw new IOException("Signed documents changed during commit preparation");
                        validateInstalledEvidence();
                        if (!FrameworkDeltaPlanner.plan(installation, finalTrusted).equals(plan))
                            throw new IOException("Installation changed during commit preparation");
                        for (Map.Entry<String, Long> item : needed.entrySet())
                            if (!cache.verified(objects.get(item.getKey()), item.getValue(), item.getKey()))
                                throw new IOException("Object changed during commit preparation");
                        context.revalidate();
                        // Under control, the callback first checks for cancellation and then sets
                        // committing, so a stop either wins before this point or is refused after
                        // it.
                        context.claimCommit(() -> {
                            synchronized (control) {
                                active();
                                committing = true;
                            }
                        });
                        // The callback marks publication as soon as the prepared task occupies its
                        // final path, even if replace later throws.
                        cache.replace(prepared, FrameworkUpdateTaskStore.path(cache, task.id, false),
                                () -> published = true);
                        durable = true;
                        completed = stagedResult();
                    }
                    downloaded = completed;
                }
                // Completing under control with a final active check keeps this from racing a
                // concurrent stop that completes the result itself.
                synchronized (control) {
                    active();
                    result.complete(downloaded);
                }
            } catch (Throwable failure) {
                // Fatal errors are rethrown. If the task was already published, the run still
                // succeeds: for example, replace publishes and then throws, giving a staged result
                // with durable false.
                FatalErrors.rethrowIfFatal(failure);
                if (published) {
                    result.complete(stagedResult());
                    return;
                }
                // stop may already have completed the future with a cancellation or timeout, so
                // this is skipped then.
                if (!result.isDone())
                    result.completeExceptionally(failure);
            } finally {
                // Runs on every exit, so the deadline timer never outlives the worker and no
                // response stays open.
                if (timeout != null)
                    timeout.cancel(false);
                closeResponse();
            }
        }

        /**
         * Each trusted entry must resolve to a regular, single-link file of at most 512L << 20
         * (536,870,912) bytes whose hash matches. A missing file gives null attributes and fails
         * too.
         */
        private void validateInstalledEvidence() throws IOException, InterruptedException {
            for (Map.Entry<String, String> entry : context.installedFrameworkHashes().entrySet()) {
                active();
                Path path = installation.resolve(entry.getKey());
                FrameworkUpdateCache.installationAncestors(path.getParent());
                java.nio.file.attribute.BasicFileAttributes attributes = FrameworkUpdateCache.attributes(path);
                if (attributes == null || !attributes.isRegularFile() || attributes.isSymbolicLink() || attributes.isOther()
                        || attributes.size() > 512L << 20 || !FrameworkUpdateCache.singleLink(path)
                        || !FrameworkUpdateCache.hash(path, attributes.size()).equals(entry.getValue()))
                    throw new IOException("Trusted old installation evidence no longer matches");
            }
        }

        /**
         * Copies the completed download and adds the task id and whether the replace finished.
         */
        private Downloaded stagedResult() {
            return new Downloaded(completed.manifest(), completed.envelope(), completed.plan(),
                    completed.objects(), Optional.of(new StagedTask(task.id, durable)));
        }

        /**
         * Estimates the bytes that fetch will still add. Example: with size 1000 and a 400-byte
         * part holding a strong ETag, it returns 600. An absent or oversized part, or a weak or
         * missing ETag, counts the full 1000.
         */
        private long additional(FrameworkUpdateCache cache, String kind, String hash, long size)
                throws IOException, InterruptedException {
            if (cache.verified(cache.path(kind, hash, "verified"), size, hash))
                return 0;
            Path part = cache.path(kind, hash, "part");
            if (!cache.present(part) || !strong(cache.etag(cache.path(kind, hash, "etag"))) || Files.size(part) > size)
                return size;
            return size - Files.size(part);
        }

        /**
         * Returns the verified cache path for a hash. There are at most 4 attempts, with at most 1
         * restart when the server invalidates a resume and at most 2 retries for transient
         * failures. Recovery never downloads.
         */
        private Path fetch(FrameworkUpdateCache cache, String kind, String hash, long size)
                throws IOException, InterruptedException {
            active();
            cache.pin(kind, hash);
            Path verified = cache.path(kind, hash, "verified");
            if (cache.verified(verified, size, hash)) {
                emit(Phase.VERIFIED, hash, size, size);
                return verified;
            }
            if (recovery)
                throw new IOException("Recovery resource missing or corrupt");
            cache.remove(verified);
            Path part = cache.path(kind, hash, "part");
            Path validator = cache.path(kind, hash, "etag");
            int restarts = 0;
            int retries = 0;
            for (int attempt = 0; attempt < 4; attempt++) {
                active();
                // A partial file can be resumed only with a strong ETag for If-Range and no more
                // bytes than expected; otherwise it is dropped and the download starts again at
                // zero.
                long offset = cache.present(part) ? Files.size(part) : 0;
                String etag = cache.etag(validator);
                if (offset > size || !strong(etag)) {
                    cache.remove(part);
                    cache.remove(validator);
                    offset = 0;
                    etag = null;
                }
                // A part that is already complete and correct is promoted without any request.
                if (offset == size && cache.verified(part, size, hash)) {
                    cache.replace(part, verified);
                    cache.remove(validator);
                    emit(Phase.VERIFIED, hash, size, size);
                    return verified;
                }
                // A full-length part that fails verification is discarded rather than resumed.
                if (offset == size) {
                    cache.remove(part);
                    cache.remove(validator);
                    offset = 0;
                    etag = null;
                }
                HttpURLConnection opened = source.open(kind, hash);
                // The connection is recorded under control for closeResponse. If a stop has
                // already happened, it is disconnected and active throws before the per-request
                // timer is armed.
                synchronized (control) {
                    if (cancelled) {
                        opened.disconnect();
                        active();
                    }
                    connection = opened;
                }
                // The per-request limit is 30 seconds, checked between reads. When the timer
                // fires, it calls stop(true) and fails the whole operation.
                long requestEnd = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
                ScheduledFuture<?> requestTimeout = timer.schedule(() -> stop(true), 30, TimeUnit.SECONDS);
                try {
                    // No redirects, no caches, 5-second connect and read timeouts, and an
                    // uncompressed body, so byte counts match the object size.
                    opened.setInstanceFollowRedirects(false);
                    opened.setUseCaches(false);
                    opened.setConnectTimeout(5_000);
                    opened.setReadTimeout(5_000);
                    opened.setRequestMethod("GET");
                    opened.setRequestProperty("Accept-Encoding", "identity");
                    opened.setRequestProperty("Connection", "close");
                    if (offset > 0) {
                        // Example: offset 400 sends "bytes=400-", and If-Range makes the server
                        // send the full body instead if the ETag no longer matches.
                        opened.setRequestProperty("Range", "bytes=" + offset + "-");
                        opened.setRequestProperty("If-Range", etag);
                    }
                    active();
                    int status;
                    try {
                        status = opened.getResponseCode();
                    } catch (IOException failure) {
                        throw transientNetwork(failure);
                    }
                    active();
                    if (opened.getHeaderField("Content-Encoding") != null
                            && !"identity".equalsIgnoreCase(opened.getHeaderField("Content-Encoding")))
                        throw new IOException("Encoded framework response rejected");
                    // These statuses are retried, with a delay taken from Retry-After.
                    if (java.util.Set.of(408, 429, 500, 502, 503, 504).contains(status))
                        throw new TransientFailure("Temporary HTTP status " + status,
                                retryAfter(opened.getHeaderField("Retry-After")));
                    String returnedEtag = opened.getHeaderField("ETag");
                    // When resuming, a 200, a 416, or a 206 with a different ETag means the part
                    // can't be extended. Since && binds tighter than ||, the ETag test applies
                    // only to 206. The part is discarded once, and the restart uses up an attempt.
                    if (offset > 0 && (status == 200 || status == 416 || status == 206
                            && !Objects.equals(etag, returnedEtag))) {
                        if (++restarts > 1)
                            throw new IOException("Resource restart budget exhausted");
                        cache.remove(part);
                        cache.remove(validator);
                        emit(Phase.RESTARTING, hash, 0, size);
                        continue;
                    }
                    if (offset > 0) {
                        // Example: offset 400 and size 1000 require the header "bytes
                        // 400-999/1000" exactly.
                        if (status != 206 || !("bytes " + offset + "-" + (size - 1) + "/" + size)
                                .equals(opened.getHeaderField("Content-Range")))
                            throw new IOException("Invalid resumed response range");
                    } else if (status != 200 || opened.getHeaderField("Content-Range") != null)
                        throw new IOException("Unexpected framework response status/range");
                    // An unknown length (-1) or any value other than the remaining byte count is
                    // rejected.
                    if (opened.getContentLengthLong() != size - offset)
                        throw new IOException("Resource length mismatch");
                    if (!cache.present(part))
                        cache.create(part);
                    // Only a strong ETag is kept for a later resume; without one, the next attempt
                    // starts over.
                    if (strong(returnedEtag))
                        cache.etag(validator, returnedEtag);
                    else
                        cache.remove(validator);
                    // Checks the quota for just the bytes this response should add.
                    cache.preflight(size - offset);
                    InputStream input;
                    try {
                        input = opened.getInputStream();
                    } catch (IOException failure) {
                        throw transientNetwork(failure);
                    }
                    // The body is registered for closeResponse; a cancellation that happened
                    // meanwhile closes it and stops here.
                    synchronized (control) {
                        if (cancelled) {
                            input.close();
                            active();
                        }
                        responseBody = input;
                    }
                    emit(Phase.RECEIVING, hash, offset, size);
                    try (InputStream stream = input;
                         OutputStream output = Files.newOutputStream(part, StandardOpenOption.APPEND,
                                 LinkOption.NOFOLLOW_LINKS)) {
                        byte[] buffer = new byte[32_768];
                        // count starts at the resume offset, so progress and overrun checks use
                        // absolute positions.
                        long count = offset;
                        while (true) {
                            int read;
                            try {
                                read = input.read(buffer);
                            } catch (IOException failure) {
                                throw transientNetwork(failure);
                            }
                            if (read == -1)
                                break;
                            active();
                            if (System.nanoTime() >= requestEnd)
                                throw new IOException("Resource request deadline exceeded");
                            // An overrun is refused before writing, and removing the validator
                            // makes the next attempt discard the part.
                            if (read > size - count) {
                                cache.remove(validator);
                                throw new IOException("Resource exceeds expected length");
                            }
                            output.write(buffer, 0, read);
                            count += read;
                            emit(Phase.RECEIVING, hash, count, size);
                        }
                        // A short body is transient: the bytes written stay on disk and the next
                        // attempt resumes from them.
                        if (count != size)
                            throw new TransientFailure("Resource ended early; partial retained", 0);
                    }
                    active();
                    // A digest mismatch discards the part and is not transient, so it fails fetch
                    // straight away.
                    if (!cache.verified(part, size, hash)) {
                        cache.remove(part);
                        cache.remove(validator);
                        throw new IOException("Resource digest mismatch");
                    }
                    cache.replace(part, verified);
                    cache.remove(validator);
                    emit(Phase.VERIFIED, hash, size, size);
                    return verified;
                } catch (TransientFailure failure) {
                    requestTimeout.cancel(false);
                    closeResponse();
                    // Gives up on the third transient failure or on the last attempt. Otherwise it
                    // waits 100 ms, then 200 ms, or longer if the server's delay is larger.
                    if (++retries > 2 || attempt == 3)
                        throw failure;
                    emit(Phase.RETRYING, hash, cache.present(part) ? Files.size(part) : 0, size);
                    backoff(Math.max(100L << (retries - 1), failure.delayMillis));
                } finally {
                    requestTimeout.cancel(false);
                    closeResponse();
                    opened.disconnect();
                }
            }
            // Reached when restarts have used up all four attempts.
            throw new IOException("Resource restart budget exhausted");
        }

        /**
         * Sleeps by waiting on a no-op task on the timer, capped at 2 seconds plus 250 ms of
         * grace. A timer failure becomes an IOException, and an interrupt from stop ends the wait.
         */
        private void backoff(long millis) throws IOException, InterruptedException {
            active();
            Future<?> wait = timer.schedule(() -> { }, Math.min(2_000, millis), TimeUnit.MILLISECONDS);
            try {
                wait.get(Math.min(2_000, millis) + 250, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.ExecutionException | TimeoutException
                     | java.util.concurrent.CancellationException failure) {
                throw new IOException("Retry timer unavailable", failure);
            } finally {
                wait.cancel(false);
            }
            active();
        }

        /**
         * Calls the consumer on the worker thread and checks for cancellation before and after, so
         * a consumer that cancels takes effect at once. Task progress counts bytes of REUSE
         * decisions plus bytes of decisions whose object has been verified; for example, 300
         * reused and 700 verified give 1000.
         */
        private void emit(Phase phase, String hash, long received, long total) {
            active();
            if (phase == Phase.VERIFIED && targetPlan != null)
                verifiedObjects.add(hash);
            long verified = 0;
            if (targetPlan != null)
                for (FrameworkDeltaPlanner.Decision decision : targetPlan.decisions())
                    if (decision.action() == FrameworkDeltaPlanner.Action.REUSE
                            || verifiedObjects.contains(decision.entry().sha256()))
                        verified += decision.entry().bytes();
            progress.accept(new Progress(phase, hash, received, total, phase == Phase.VERIFIED ? total : 0, verified,
                    taskTotal));
            active();
        }

        /**
         * The one checkpoint used throughout. A timer shutdown is fatal until publication, and
         * cancellation or a thread interrupt raises CancellationException.
         */
        private void active() {
            if (timer.isShutdown() && !published)
                throw new IllegalStateException("Download timer shut down");
            if (cancelled || Thread.currentThread().isInterrupted())
                throw new java.util.concurrent.CancellationException("Framework download cancelled");
        }

        /**
         * Does nothing once the result is done or the commit has been claimed. A timeout fails the
         * future with an IOException, while a caller's cancel marks it cancelled. Both interrupt
         * the worker.
         */
        private boolean stop(boolean timedOut) {
            synchronized (control) {
                if (result.isDone() || committing)
                    return false;
                cancelled = true;
                if (timedOut)
                    result.completeExceptionally(new IOException("Download deadline exceeded"));
                else
                    result.cancelResult();
                if (worker != null)
                    worker.cancel(true);
                if (timeout != null)
                    timeout.cancel(false);
                return true;
            }
        }

        /**
         * Takes and clears both handles under the lock, then disconnects and closes outside it. A
         * second call finds null fields and does nothing.
         */
        private void closeResponse() {
            InputStream input;
            HttpURLConnection opened;
            synchronized (control) {
                input = responseBody;
                opened = connection;
                responseBody = null;
                connection = null;
            }
            if (opened != null)
                opened.disconnect();
            if (input != null)
                try {
                    input.close();
                } catch (IOException ignored) {
                }
        }

        /**
         * Every cancel of the returned future goes through stop, so cancel returns false once
         * committing.
         */
        private final class Result extends CompletableFuture<Downloaded> {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return stop(false);
            }

            private void cancelResult() {
                // The only way to reach the real cancellation, used only by stop.
                super.cancel(true);
            }
        }
    }

    public enum Phase { RECEIVING, RESTARTING, VERIFIED, RETRYING, TASK }

    /** Phase progress for exact bytes accepted by the current resource attempt. */
    public record Progress(Phase phase, String sha256, long received, long total, long verified,
            long taskVerified, long taskTotal) { }
    /** Durable staging handle retained after publication. */
    public record StagedTask(String id, boolean directoryDurabilityConfirmed) { }

    /** Fully downloaded and verified documents plus object handles. */
    public record Downloaded(Path manifest, Path envelope, FrameworkDeltaPlanner.Plan plan,
            Map<String, Path> objects, Optional<StagedTask> staged) {
        /**
         * Map.copyOf gives callers an immutable map and rejects null keys or values.
         */
        public Downloaded { objects = Map.copyOf(objects); }
    }

    @SuppressWarnings("serial")
    private static final class TransientFailure extends IOException {
        private final long delayMillis;

        private TransientFailure(String message, long delayMillis) {
            super(message);
            this.delayMillis = delayMillis;
        }
    }

    /**
     * Socket errors, timeouts and EOF become retryable; any other IOException is returned
     * unchanged and ends the fetch.
     */
    private static IOException transientNetwork(IOException failure) {
        if (failure instanceof java.net.SocketException || failure instanceof java.net.SocketTimeoutException
                || failure instanceof java.io.EOFException)
            return new TransientFailure("Temporary network failure", 0);
        return failure;
    }

    /**
     * Returns a delay between 0 and 2000 ms. Example: "1" gives 1000, "5" gives 2000 and "-3"
     * gives 0. An overflowing number falls through to HTTP-date parsing, and anything unparseable
     * gives 0.
     */
    private static long retryAfter(String header) {
        if (header == null)
            return 0;
        try {
            return Math.min(2_000, Math.max(0, Math.multiplyExact(Long.parseLong(header), 1_000)));
        } catch (NumberFormatException | ArithmeticException ignored) {
            try {
                Instant date = java.time.ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                return Math.min(2_000, Math.max(0, Duration.between(Instant.now(), date).toMillis()));
            } catch (java.time.DateTimeException failure) {
                return 0;
            }
        }
    }

    /**
     * Reads up to size + 1 bytes, so a file that grew is caught as well as one that shrank; for
     * example, expected size 100 reads at most 101. Math.toIntExact throws for sizes beyond the
     * int range.
     */
    private static byte[] documentBytes(Path path, long size) throws IOException {
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            byte[] bytes = input.readNBytes(Math.toIntExact(size) + 1);
            if (bytes.length != size)
                throw new IOException("Cached document length changed");
            return bytes;
        }
    }

    /**
     * Accepts only a quoted ETag of at most 512 characters with no W/ prefix and no inner double
     * quote; weak or unquoted validators are treated as absent.
     */
    private static boolean strong(String etag) {
        return etag != null && etag.length() <= 512 && etag.matches("\"[\\x21\\x23-\\x7E]*\"");
    }
}
