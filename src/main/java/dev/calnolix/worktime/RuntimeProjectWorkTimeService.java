/*
 * Tracks how long each project stays active while the host editor is in the foreground, by polling
 * a HostSnapshotSource on a repeating scheduler timer. start() schedules tick(), which either
 * observes directly or hands the work to the shared host-read lane. observeSafely() then runs
 * observeOnce() and arms the next timer. Each observation credits the elapsed time to the project
 * seen on the previous tick, rebuilds the published snapshot, emits an activity event on change,
 * and writes JSON totals when they are dirty and enough ticks have passed. All mutable fields are
 * shared under the lifecycle monitor, and close() cancels the timer and persists one last time.
 */
package dev.calnolix.worktime;

import dev.calnolix.adapter.cubism.HostSnapshotSource;
import dev.calnolix.adapter.cubism.HostSnapshots;
import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.core.io.DurableFile;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.RuntimeTimerHandle;
import dev.calnolix.core.runtime.RuntimeTimerSubmission;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.hostread.SharedAsyncHostReadLane;
import dev.calnolix.runtime.json.RuntimeJson;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.CubismActivitySnapshot;
import dev.calnolix.sdk.cubism.DocumentSnapshot;
import dev.calnolix.sdk.cubism.ProjectContentSnapshot;
import dev.calnolix.sdk.cubism.ProjectSnapshot;
import dev.calnolix.sdk.cubism.event.CubismActivityChangedEvent;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTime;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeService;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeSnapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongSupplier;

public final class RuntimeProjectWorkTimeService implements ProjectWorkTimeService, AutoCloseable {
	public static final Duration DEFAULT_INTERVAL = Duration.ofSeconds(1);
	/**
	 * With the default one-second interval, a dirty state is written after 30 observations.
	 */
	public static final Duration PERSIST_INTERVAL = Duration.ofSeconds(30);
	/**
	 * Caps both loading and pre-image backup; a larger file is ignored, never read into memory.
	 */
	static final long MAX_PERSISTENCE_BYTES = 1024 * 1024;
	static final String CORRUPT_SUFFIX = ".corrupt.bak";

	private static final String FORMAT = "calnolix.project-work-time/v1";
	private static final String DIAGNOSTIC_COMPONENT = "project-work-time";
	/**
	 * Derived from DEFAULT_INTERVAL, not the configured interval, so one observation credits at
	 * most 3 s; a 10 s gap between ticks adds only 3 s.
	 */
	private static final long MAX_ELAPSED_NANOS = DEFAULT_INTERVAL.toNanos() * 3;
	/**
	 * A root object with any other field is rejected by parseValidDocument.
	 */
	private static final Set<String> ALLOWED_ROOT_FIELDS = Set.of("format", "projects");

	private final HostSnapshotSource source;
	private final RuntimeEventBroker eventBroker;
	private final RuntimeScheduler scheduler;
	private final SharedAsyncHostReadLane hostReads;
	private final Path persistenceFile;
	private final Clock clock;
	private final LongSupplier nanoClock;
	private final ObjectMapper mapper = RuntimeJson.strict();
	/**
	 * Guards every mutable field below; host reads and file I/O run outside it so they never hold
	 * the monitor.
	 */
	private final Object lifecycle = new Object();
	private final Duration interval;
	/**
	 * Keyed by projectKey(...) for readable projects or "native:" plus the session id for
	 * unreadable ones.
	 */
	private final Map<String, MutableProjectWorkTime> projects = new HashMap<>();

	private ProjectWorkTimeSnapshot current;
	private CubismActivitySnapshot activity;
	private RuntimeTimerHandle pendingTimer;
	private boolean started;
	private boolean closed;
	private boolean observedOnce;
	/**
	 * Active key at the previous observation, compared against the new one to detect a project
	 * switch.
	 */
	private String observedActivityProjectKey;
	private boolean foreground;
	/**
	 * Session id from source.activeProjectId(); activeProjectKey is the persistent key derived
	 * from it.
	 */
	private String activeProjectSessionId;
	private String activeProjectKey;
	/**
	 * Null while the active project could not be read, which forces a full read again on the next
	 * tick.
	 */
	private ProjectSnapshot activeProjectSnapshot;
	private long sessionForegroundNanos;
	/**
	 * Negative until the first observation, which therefore credits zero time.
	 */
	private long lastTickNanos = -1L;
	/**
	 * Counts observations since the last persist attempt; dirty is cleared only by a successful
	 * write.
	 */
	private long ticksSincePersist;
	private boolean dirty;

	public RuntimeProjectWorkTimeService(
			final HostSnapshotSource source,
			final RuntimeEventBroker eventBroker,
			final RuntimeScheduler scheduler,
			final Path persistenceFile,
			final Clock clock) {
		this(
				source,
				eventBroker,
				scheduler,
				(SharedAsyncHostReadLane) null,
				persistenceFile,
				clock,
				DEFAULT_INTERVAL,
				System::nanoTime);
	}

	public RuntimeProjectWorkTimeService(
			final HostSnapshotSource source,
			final RuntimeEventBroker eventBroker,
			final RuntimeScheduler scheduler,
			final SharedAsyncHostReadLane hostReads,
			final Path persistenceFile,
			final Clock clock) {
		this(
				source,
				eventBroker,
				scheduler,
				hostReads,
				persistenceFile,
				clock,
				DEFAULT_INTERVAL,
				System::nanoTime);
	}

	RuntimeProjectWorkTimeService(
			final HostSnapshotSource source,
			final RuntimeEventBroker eventBroker,
			final RuntimeScheduler scheduler,
			final Path persistenceFile,
			final Clock clock,
			final Duration interval) {
		this(
				source,
				eventBroker,
				scheduler,
				(SharedAsyncHostReadLane) null,
				persistenceFile,
				clock,
				interval,
				System::nanoTime);
	}

	RuntimeProjectWorkTimeService(
			final HostSnapshotSource source,
			final RuntimeEventBroker eventBroker,
			final RuntimeScheduler scheduler,
			final SharedAsyncHostReadLane hostReads,
			final Path persistenceFile,
			final Clock clock,
			final Duration interval,
			final LongSupplier nanoClock) {
		this.source = Objects.requireNonNull(source, "source");
		this.eventBroker = Objects.requireNonNull(eventBroker, "eventBroker");
		this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
		this.hostReads = hostReads;
		this.persistenceFile = Objects.requireNonNull(persistenceFile, "persistenceFile");
		this.clock = Objects.requireNonNull(clock, "clock");
		this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
		this.interval = Objects.requireNonNull(interval, "interval");
		// Zero or negative intervals are rejected because the timer would never advance
		// meaningfully.
		if (interval.isZero() || interval.isNegative()) {
			throw new IllegalArgumentException("interval must be positive");
		}
		final Instant now = clock.instant();
		activity = CubismActivitySnapshot.inactive(now);
		current = ProjectWorkTimeSnapshot.empty(now);
		// Loads stored totals before any tick; a read failure is logged and keeps whatever entries
		// were already added.
		loadPersistedProjects();
	}

	@Override
	public ProjectWorkTimeSnapshot snapshot() {
		synchronized (lifecycle) {
			return current;
		}
	}

	@Override
	public boolean isAvailable() {
		synchronized (lifecycle) {
			return !closed;
		}
	}

	/**
	 * Idempotent, and a no-op after close(); scheduling happens outside the monitor.
	 */
	public void start() {
		synchronized (lifecycle) {
			if (closed || started) {
				return;
			}
			started = true;
		}
		scheduleNext(interval);
	}

	/**
	 * The handle is kept only when accepted and not closed meanwhile, so close() can cancel the
	 * one outstanding timer.
	 */
	private void scheduleNext(final Duration delay) {
		final RuntimeTimerSubmission submission = scheduler.schedule(delay, this::tick);
		synchronized (lifecycle) {
			if (!closed && submission.accepted()) {
				pendingTimer = submission.handle();
			}
		}
	}

	/**
	 * Clearing pendingTimer lets armNext schedule again; if the lane refuses the offer, the next
	 * tick is armed here so polling continues, otherwise observeSafely arms it in its finally
	 * block.
	 */
	void tick() {
		synchronized (lifecycle) {
			if (closed) {
				return;
			}
			pendingTimer = null;
		}
		if (hostReads == null) {
			observeSafely();
			return;
		}
		if (!hostReads.offerSessionObservation(this::observeSafely)) {
			armNext();
		}
	}

	// Observation failures are logged at debug; the next tick is armed either way.
	private void observeSafely() {
		try {
			observeOnce();
		} catch (Throwable failure) {
			// Fatal errors propagate, but the finally block still arms the next tick first.
			FatalErrors.rethrowIfFatal(failure);
			RuntimeDiagnostics.debug(
					DIAGNOSTIC_COMPONENT, "Activity observation failed safely: " + failure.getClass().getName());
		} finally {
			armNext();
		}
	}

	/**
	 * Runs in three locked phases with host reads between them; closed is rechecked in each phase
	 * because close() may run while a read is in progress.
	 */
	private void observeOnce() {
		synchronized (lifecycle) {
			if (closed) {
				return;
			}
		}
		// Sampled before the host probes, so slow reads do not shorten the credited interval.
		final long nowNanos = nanoClock.getAsLong();
		final boolean nextForeground;
		final Optional<String> nextProjectId;
		try {
			nextForeground = source.isForeground();
			nextProjectId = source.activeProjectId();
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			RuntimeDiagnostics.debug(
					DIAGNOSTIC_COMPONENT,
					"Activity probe failed safely: " + failure.getClass().getName());
			// A failed probe changes no state, including lastTickNanos, so the next successful
			// tick credits the gap, capped by MAX_ELAPSED_NANOS.
			return;
		}
		ProjectSnapshot fullProject = null;
		final boolean readFullProject;
		synchronized (lifecycle) {
			if (closed) {
				return;
			}
			final String nextId = nextProjectId.orElse(null);
			// A full read is needed only when the session id changed or the previous full read for
			// this id failed.
			readFullProject = nextId != null
					&& (!Objects.equals(nextId, activeProjectSessionId) || activeProjectSnapshot == null);
		}
		if (readFullProject) {
			try {
				final HostSnapshotSource.HostProject hostProject = source.activeProject().orElse(null);
				fullProject = hostProject == null ? null : HostSnapshots.project(hostProject);
			} catch (Throwable failure) {
				FatalErrors.rethrowIfFatal(failure);
				// Keep accruing time even if the full-project read fails.
				RuntimeDiagnostics.debug(
						DIAGNOSTIC_COMPONENT,
						"Project identity read failed safely: " + failure.getClass().getName());
			}
		}

		final boolean persistDue;
		synchronized (lifecycle) {
			if (closed) {
				return;
			}
			// Time is credited before foreground and project are updated, so the span between
			// ticks goes to the state seen on the previous tick; last 1,000,000,000 and now
			// 2,500,000,000 credit 1.5 s.
			final long elapsed =
					lastTickNanos < 0L ? 0L : Math.min(nowNanos - lastTickNanos, MAX_ELAPSED_NANOS);
			lastTickNanos = nowNanos;
			addElapsed(elapsed);

			final String nextId = nextProjectId.orElse(null);
			// With no project the active state is cleared; a readable project gets its content
			// key; a new but unreadable id gets a native key; the same id that still fails to read
			// keeps the current key.
			if (nextId == null) {
				clearActiveProject();
			} else if (readFullProject && fullProject != null) {
				activateProject(fullProject, nextId);
			} else if (!Objects.equals(nextId, activeProjectSessionId)) {
				activateUnreadableProject(nextId);
			}
			foreground = nextForeground;
			final Instant observedAt = clock.instant();
			final CubismActivitySnapshot nextActivity = new CubismActivitySnapshot(
					nextForeground, Optional.ofNullable(activeProjectSnapshot), observedAt);
			// The first observation never publishes; later ones publish on a foreground flip or a
			// change of project key.
			final boolean activityChanged =
					observedOnce
							&& (nextActivity.editorForeground() != activity.editorForeground()
									|| !Objects.equals(activeProjectKey, observedActivityProjectKey));
			final CubismActivitySnapshot previousActivity = activity;
			activity = nextActivity;
			observedActivityProjectKey = activeProjectKey;
			observedOnce = true;
			current = buildSnapshot(observedAt);
			if (activityChanged && eventBroker.hasObserversFor(CubismActivityChangedEvent.class)) {
				eventBroker.publishRuntime(new CubismActivityChangedEvent(previousActivity, nextActivity));
			}
			ticksSincePersist++;
			// The counter keeps growing while clean, so with a 1 s interval and 40 clean ticks the
			// next dirty tick persists at once.
			persistDue = dirty && ticksSincePersist * interval.toNanos() >= PERSIST_INTERVAL.toNanos();
		}
		if (persistDue) {
			persist();
			synchronized (lifecycle) {
				// Reset even if the write failed; dirty stays set, so the write is retried after
				// another persist interval.
				ticksSincePersist = 0L;
			}
		}
	}

	// Schedules the next tick unless closed or a timer is already pending.
	private void armNext() {
		synchronized (lifecycle) {
			if (closed || pendingTimer != null) {
				return;
			}
		}
		scheduleNext(interval);
	}

	/**
	 * Caller holds the monitor; time counts only while foregrounded with an active project,
	 * raising the session total and the project's session and total together.
	 */
	private void addElapsed(final long elapsedNanos) {
		if (elapsedNanos <= 0L || !foreground || activeProjectKey == null) {
			return;
		}
		sessionForegroundNanos = saturatedAdd(sessionForegroundNanos, elapsedNanos);
		if (activeProjectKey != null) {
			final MutableProjectWorkTime project = projects.get(activeProjectKey);
			if (project != null) {
				project.sessionNanos = saturatedAdd(project.sessionNanos, elapsedNanos);
				project.totalNanos = saturatedAdd(project.totalNanos, elapsedNanos);
				project.lastActiveAt = clock.instant();
				dirty = true;
			}
		}
	}

	/**
	 * Only the overall session counter is reset; per-project session time is kept for the
	 * snapshot.
	 */
	private void clearActiveProject() {
		if (activeProjectKey != null) {
			sessionForegroundNanos = 0L;
		}
		activeProjectSessionId = null;
		activeProjectKey = null;
		activeProjectSnapshot = null;
	}

	private void activateProject(final ProjectSnapshot project, final String sessionId) {
		final String key = projectKey(project);
		activateProject(key, project.name(), sessionId, project);
	}

	/**
	 * If the same session id later becomes readable, a separate content-keyed entry is created and
	 * the native entry keeps its own time.
	 */
	private void activateUnreadableProject(final String sessionId) {
		final String key = "native:" + sessionId;
		activateProject(key, "Untitled", sessionId, null);
	}

	private void activateProject(
			final String key,
			final String name,
			final String sessionId,
			final ProjectSnapshot snapshot) {
		activeProjectSessionId = sessionId;
		activeProjectKey = key;
		activeProjectSnapshot = snapshot;
		// Existing entries keep their totals; only a newly created one marks the state dirty.
		projects.computeIfAbsent(key, ignored -> {
			dirty = true;
			return new MutableProjectWorkTime(key, name);
		});
		final MutableProjectWorkTime project = projects.get(key);
		// A blank or null name never replaces a stored one.
		if (project != null && name != null && !name.isBlank() && !name.equals(project.name)) {
			// Take over a changed readable name and mark the state for persistence.
			project.name = name;
			dirty = true;
		}
	}

	/**
	 * Entries with no time are left out unless active; order is total time descending, then name,
	 * then key, so two 5 s projects "A" and "B" list A first.
	 */
	private ProjectWorkTimeSnapshot buildSnapshot(final Instant observedAt) {
		final List<ProjectWorkTime> values = new ArrayList<>(projects.size());
		for (final MutableProjectWorkTime project : projects.values()) {
			if (project.totalNanos <= 0L && project.sessionNanos <= 0L && !project.key.equals(activeProjectKey)) {
				continue;
			}
			values.add(new ProjectWorkTime(
					project.key,
					project.name,
					Duration.ofNanos(project.sessionNanos),
					Duration.ofNanos(project.totalNanos),
					project.lastActiveAt));
		}
		values.sort(Comparator.comparing(ProjectWorkTime::totalTime)
				.reversed()
				.thenComparing(ProjectWorkTime::projectName)
				.thenComparing(ProjectWorkTime::projectKey));
		final Optional<ProjectWorkTime> active = values.stream()
				.filter(project -> project.projectKey().equals(activeProjectKey))
				.findFirst();
		return new ProjectWorkTimeSnapshot(
				foreground, Duration.ofNanos(sessionForegroundNanos), active, values, observedAt);
	}

	/**
	 * Contents "b", "a", "a" in directory /p give "a", character 31, "b", then "|/p"; a missing
	 * directory leaves the key ending in "|".
	 */
	private static String projectKey(final ProjectSnapshot project) {
		final String directory = project.projectDirectory().map(Path::toString).orElse("");
		// Prefer content names; fall back to open document names, then to the project name.
		final List<String> contentNames = project.contents().stream()
				.map(ProjectContentSnapshot::name)
				.filter(name -> name != null && !name.isBlank())
				.distinct()
				.sorted()
				.toList();
		final List<String> documentNames = project.documents().stream()
				.map(DocumentSnapshot::name)
				.filter(name -> name != null && !name.isBlank())
				.distinct()
				.sorted()
				.toList();
		final List<String> stableNames = contentNames.isEmpty() ? documentNames : contentNames;
		final String stableBase =
				stableNames.isEmpty() ? project.name() : String.join(Character.toString((char) 31), stableNames);
		// The directory tells apart projects with the same names.
		return stableBase + "|" + directory;
	}

	/**
	 * Both inputs are non-negative here, so a negative sum can only mean overflow and is clamped
	 * to Long.MAX_VALUE.
	 */
	private static long saturatedAdd(final long left, final long right) {
		final long result = left + right;
		return result < 0L ? Long.MAX_VALUE : result;
	}

	/**
	 * Returns null for a non-object root, unknown root fields, a wrong format tag or a non-object
	 * projects field; malformed JSON throws instead.
	 */
	private JsonNode parseValidDocument(final byte[] bytes) throws IOException {
		final JsonNode root = mapper.readTree(bytes);
		if (root == null || !root.isObject()) {
			return null;
		}
		for (final Iterator<String> fieldNames = root.fieldNames(); fieldNames.hasNext(); ) {
			if (!ALLOWED_ROOT_FIELDS.contains(fieldNames.next())) {
				return null;
			}
		}
		if (!FORMAT.equals(root.path("format").asText(null)) || !root.path("projects").isObject()) {
			return null;
		}
		return root;
	}

	/**
	 * NOFOLLOW_LINKS makes a symbolic link count as not regular, so it is ignored rather than
	 * followed.
	 */
	private void loadPersistedProjects() {
		if (!Files.exists(persistenceFile, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		try {
			if (!Files.isRegularFile(persistenceFile, LinkOption.NOFOLLOW_LINKS)) {
				RuntimeDiagnostics.warn(DIAGNOSTIC_COMPONENT, "Ignoring work-time state that is not a regular file");
				return;
			}
			if (Files.size(persistenceFile) > MAX_PERSISTENCE_BYTES) {
				RuntimeDiagnostics.warn(
						DIAGNOSTIC_COMPONENT,
						"Ignoring work-time state above the " + MAX_PERSISTENCE_BYTES + " byte read limit");
				return;
			}
			final JsonNode root = parseValidDocument(Files.readAllBytes(persistenceFile));
			if (root == null) {
				RuntimeDiagnostics.warn(DIAGNOSTIC_COMPONENT, "Ignoring work-time state with an unknown format");
				return;
			}
			final JsonNode stored = root.path("projects");
			stored.fields().forEachRemaining(entry -> {
				final JsonNode value = entry.getValue();
				final long total = value.path("totalNanos").asLong(0L);
				final String name = value.path("name").asText("").trim();
				// Entries with a blank key, a non-positive total or a blank name are dropped;
				// loaded projects start with zero session time.
				if (entry.getKey().isBlank() || total <= 0L || name.isEmpty()) {
					return;
				}
				// A missing or unparseable timestamp becomes Instant.EPOCH.
				final Instant lastActive = parseInstant(value.path("lastActiveAt").asText(""));
				projects.put(entry.getKey(), new MutableProjectWorkTime(entry.getKey(), name, 0L, total, lastActive));
			});
		} catch (IOException | RuntimeException failure) {
			RuntimeDiagnostics.warn(
					DIAGNOSTIC_COMPONENT,
					"Work-time state could not be read safely: " + failure.getClass().getName());
		}
	}

	private static Instant parseInstant(final String value) {
		if (value.isBlank()) {
			return Instant.EPOCH;
		}
		try {
			return Instant.parse(value);
		} catch (DateTimeParseException invalid) {
			return Instant.EPOCH;
		}
	}

	/**
	 * Copies entries under the monitor, then serializes and writes without it; session time is not
	 * stored and entries with no total are omitted.
	 */
	private void persist() {
		final Map<String, MutableProjectWorkTime> copy = new HashMap<>();
		synchronized (lifecycle) {
			for (final Map.Entry<String, MutableProjectWorkTime> entry : projects.entrySet()) {
				copy.put(entry.getKey(), entry.getValue().copy());
			}
		}
		final ObjectNode root = mapper.createObjectNode();
		root.put("format", FORMAT);
		final ObjectNode stored = root.putObject("projects");
		for (final Map.Entry<String, MutableProjectWorkTime> entry : copy.entrySet()) {
			final MutableProjectWorkTime project = entry.getValue();
			if (project.totalNanos <= 0L) {
				continue;
			}
			final ObjectNode value = stored.putObject(entry.getKey());
			value.put("name", project.name);
			value.put("totalNanos", project.totalNanos);
			value.put("lastActiveAt", project.lastActiveAt.toString());
		}
		try {
			final Path parent = persistenceFile.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			// Runs before the replace so an existing file that is not a valid document survives as
			// a backup.
			preserveUnreadableState();
			DurableFile.at(persistenceFile).replace(mapper.writeValueAsBytes(root));
			synchronized (lifecycle) {
				dirty = false;
			}
		} catch (IOException failure) {
			RuntimeDiagnostics.warn(
					DIAGNOSTIC_COMPONENT,
					"Work-time state could not be persisted safely: " + failure.getClass().getName());
		}
	}

	// Copies an existing state file that is not a valid document to the `.corrupt.bak` sibling before it is replaced.
	private void preserveUnreadableState() {
		final byte[] existing;
		try {
			if (!Files.isRegularFile(persistenceFile, LinkOption.NOFOLLOW_LINKS)
					|| Files.size(persistenceFile) > MAX_PERSISTENCE_BYTES) {
				return;
			}
			existing = Files.readAllBytes(persistenceFile);
		} catch (IOException | RuntimeException unavailable) {
			RuntimeDiagnostics.debug(
					DIAGNOSTIC_COMPONENT,
					"Work-time state pre-image could not be read: " + unavailable.getClass().getName());
			return;
		}
		// Only an existing file that fails validation is backed up; a valid document is simply
		// overwritten.
		try {
			if (parseValidDocument(existing) != null) {
				return;
			}
		} catch (IOException | RuntimeException ignored) {
			// Unparseable state is backed up below.
		}
		try {
			DurableFile.at(persistenceFile.resolveSibling(persistenceFile.getFileName().toString() + CORRUPT_SUFFIX))
					.replace(existing);
		} catch (IOException | RuntimeException unwritable) {
			RuntimeDiagnostics.debug(
					DIAGNOSTIC_COMPONENT,
					"Work-time state pre-image could not be preserved: " + unwritable.getClass().getName());
		}
	}

	/**
	 * Idempotent; the timer is cancelled outside the monitor, an in-flight observation stops at
	 * its next closed check, and the final persist runs even when nothing is dirty.
	 */
	@Override
	public void close() {
		final RuntimeTimerHandle timer;
		synchronized (lifecycle) {
			if (closed) {
				return;
			}
			closed = true;
			timer = pendingTimer;
			pendingTimer = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		persist();
	}

	/**
	 * Holds per-project counters under the service monitor; the constructor keeps session
	 * non-negative, total at least session, and lastActiveAt non-null.
	 */
	private static final class MutableProjectWorkTime {
		private final String key;
		private String name;
		private long sessionNanos;
		private long totalNanos;
		private Instant lastActiveAt;

		private MutableProjectWorkTime(final String key, final String name) {
			this(key, name, 0L, 0L, Instant.EPOCH);
		}

		private MutableProjectWorkTime(
				final String key,
				final String name,
				final long sessionNanos,
				final long totalNanos,
				final Instant lastActiveAt) {
			this.key = key;
			this.name = name;
			this.sessionNanos = Math.max(0L, sessionNanos);
			this.totalNanos = Math.max(Math.max(0L, totalNanos), this.sessionNanos);
			this.lastActiveAt = lastActiveAt == null ? Instant.EPOCH : lastActiveAt;
		}

		/**
		 * Detached copy used by persist() so serialization can run without holding the monitor.
		 */
		private MutableProjectWorkTime copy() {
			return new MutableProjectWorkTime(key, name, sessionNanos, totalNanos, lastActiveAt);
		}
	}
}
