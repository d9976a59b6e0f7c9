/*
 * Shows two compact status metrics, the active project's total time and the session's foreground
 * time, refreshed by a task that runs at a fixed one-second delay after enable. lifecycleLock
 * guards the shared lifecycle state. A generation counter tags each enable, so refresh runs and
 * status registrations from an older enable are discarded. init must run before enable, and
 * disable, shutdown and the disposable scope all lead into deactivate, which closes the task and
 * both registrations. The last published text for each metric is kept so that unchanged values are
 * not sent again.
 */
package dev.calnolix.plugin.projectworktime;

import dev.calnolix.sdk.cubism.worktime.ProjectWorkTime;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeService;
import dev.calnolix.sdk.cubism.worktime.ProjectWorkTimeSnapshot;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.task.FixedDelayTaskRequest;
import dev.calnolix.sdk.task.PluginTaskKind;
import dev.calnolix.sdk.task.PluginTaskPriority;
import dev.calnolix.sdk.task.PluginTaskScheduler;
import dev.calnolix.sdk.task.TaskHandle;
import dev.calnolix.sdk.task.TaskId;
import dev.calnolix.sdk.task.TaskSubmission;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.sdk.ui.UiHostCapabilityService;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Shows session and active-project work time as compact status metrics. */
public final class ProjectWorkTimePlugin implements CalnolixPlugin {
    /**
     * This is the fixed delay between refresh runs; the first run has zero initial delay.
     */
    static final Duration REFRESH_INTERVAL = Duration.ofSeconds(1);
    static final String SESSION_STATUS_ID = "project-work-time.session";
    static final String PROJECT_STATUS_ID = "project-work-time.project";
    private static final String TASK_ID = "project-work-time.refresh";

    /**
     * Guards enabled, generation, refreshTask, both registrations and both last texts. uiHost and
     * workTime are volatile instead, because refresh and publish read them outside the lock.
     */
    private final Object lifecycleLock = new Object();
    private PluginContext context;
    private PluginLogger logger;
    private volatile UiHostCapabilityService uiHost;
    private volatile ProjectWorkTimeService workTime;
    private TaskHandle refreshTask;
    private Registration sessionStatus;
    private Registration projectStatus;
    private String lastSessionText;
    private String lastProjectText;
    private boolean initialized;
    private boolean enabled;
    /**
     * Raised by enable, disableGeneration and deactivate. For example, enable sets it to 1 and
     * deactivate makes it 2, so a refresh that captured 1 returns without doing anything.
     */
    private long generation;

    @Override
    public void init(PluginContext pluginContext) {
        context = Objects.requireNonNull(pluginContext, "context");
        logger = pluginContext.logger();
        // Registering deactivate here means teardown also runs when the scope is disposed, not
        // only on disable or shutdown.
        context.disposableScope().register(this::deactivate);
        synchronized (lifecycleLock) {
            initialized = true;
        }
        logger.info("Project Work Time initialized");
    }

    @Override
    public void enable() {
        final long enableGeneration;
        synchronized (lifecycleLock) {
            if (!initialized) {
                throw new IllegalStateException("Project Work Time must be initialized before enable.");
            }
            if (enabled) {
                return;
            }
            enabled = true;
            // This value is the token that every refresh and publish from this enable carries.
            enableGeneration = ++generation;
        }
        // The lookups run outside the lock. When a service is missing or unavailable, the code
        // logs a warning and rolls back through disableGeneration.
        uiHost = context.services().find(UiHostCapabilityService.class).orElse(null);
        workTime = context.services().find(ProjectWorkTimeService.class).orElse(null);
        if (uiHost == null || !uiHost.isAvailable()) {
            logger.warn("project-work-time: status-bar service is unavailable; metrics are not shown");
            disableGeneration(enableGeneration);
            return;
        }
        if (workTime == null || !workTime.isAvailable()) {
            logger.warn("project-work-time: work-time tracker is unavailable; metrics are not shown");
            disableGeneration(enableGeneration);
            return;
        }
        final PluginTaskScheduler tasks = context.tasks();
        if (!tasks.isAvailable()) {
            logger.warn("project-work-time: task scheduler is unavailable; metrics are not refreshed");
            disableGeneration(enableGeneration);
            return;
        }
        final TaskSubmission submission;
        try {
            // The callback argument is ignored; each run is bound to enableGeneration.
            submission = tasks.scheduleWithFixedDelay(new FixedDelayTaskRequest(
                    new TaskId(TASK_ID),
                    PluginTaskKind.LOW_FREQUENCY_REFRESH,
                    PluginTaskPriority.LOW,
                    Duration.ZERO,
                    REFRESH_INTERVAL,
                    ignored -> refresh(enableGeneration)));
        } catch (RuntimeException rejected) {
            logger.warn("project-work-time: refresh task rejected: "
                    + rejected.getClass().getSimpleName());
            disableGeneration(enableGeneration);
            return;
        }
        if (!submission.accepted()) {
            logger.warn("project-work-time: refresh task not accepted: "
                    + submission.rejectionReason().map(Object::toString).orElse("unknown"));
            disableGeneration(enableGeneration);
            return;
        }
        // deactivate may have run while the task was being submitted. In that case the generation
        // no longer matches, so the new handle is closed at once instead of stored, and no task is
        // left scheduled with nothing to stop it.
        synchronized (lifecycleLock) {
            if (enabled && generation == enableGeneration) {
                refreshTask = submission.handle();
            } else {
                submission.handle().close();
            }
        }
        logger.info("Project Work Time enabled");
    }

    private void refresh(long refreshGeneration) {
        synchronized (lifecycleLock) {
            if (!enabled || generation != refreshGeneration) {
                return;
            }
        }
        // The volatile fields are copied to locals so that the null check and the reads below see
        // the same pair of services.
        final ProjectWorkTimeService service = workTime;
        final UiHostCapabilityService statusHost = uiHost;
        if (service == null || statusHost == null) {
            return;
        }
        final ProjectWorkTimeSnapshot snapshot;
        try {
            snapshot = service.snapshot();
        } catch (RuntimeException failure) {
            // Keep the last rendered value and retry on the next refresh.
            logger.warn("project-work-time: snapshot read failed safely: "
                    + failure.getClass().getSimpleName());
            return;
        }
        // Both texts are built before publishing, so a snapshot read failure above leaves both
        // metrics untouched.
        final String sessionText = sessionText(snapshot.sessionForegroundTime());
        final String projectText = projectText(snapshot.activeProject());
        // Publish Project before Session. Unchanged values are not republished.
        publish(PROJECT_STATUS_ID, projectText, false, refreshGeneration);
        publish(SESSION_STATUS_ID, sessionText, true, refreshGeneration);
    }

    private void publish(
            String id,
            String text,
            boolean sessionMetric,
            long refreshGeneration) {
        // The text comparison skips calls to the host that would change nothing. For example, if
        // the session still reads "Session 00:05:12", it is not sent again.
        synchronized (lifecycleLock) {
            if (!enabled || generation != refreshGeneration
                    || text.equals(sessionMetric ? lastSessionText : lastProjectText)) {
                return;
            }
        }
        final Registration next;
        try {
            // The host is called outside the lock, so a deactivate can run meanwhile. That is why
            // the generation is checked a second time below.
            next = uiHost.notifyStatus(new StatusNotification(
                    id,
                    "INFO",
                    text,
                    StatusNotification.Presentation.COMPACT_METRIC));
        } catch (RuntimeException failure) {
            logger.warn("project-work-time: status update failed safely: "
                    + failure.getClass().getSimpleName());
            return;
        }
        final boolean accepted;
        final Registration previous;
        // The new registration and its text are recorded only if this enable is still current, and
        // the replaced registration is handed out to be closed.
        synchronized (lifecycleLock) {
            accepted = enabled && generation == refreshGeneration;
            if (!accepted) {
                previous = null;
            } else if (sessionMetric) {
                previous = sessionStatus;
                sessionStatus = next;
                lastSessionText = text;
            } else {
                previous = projectStatus;
                projectStatus = next;
                lastProjectText = text;
            }
        }
        // Closing happens outside the lock. Either the just-created registration is closed,
        // because it was superseded, or the one it replaced is closed, so the plugin holds at most
        // one registration per metric.
        if (!accepted) {
            next.close();
        } else if (previous != null) {
            previous.close();
        }
    }

    private String sessionText(Duration duration) {
        return context.localization().text("status.session", "Session") + " " + format(duration);
    }

    private String projectText(Optional<ProjectWorkTime> activeProject) {
        final String project = context.localization().text("status.project", "Project");
        // When no project is active, the localized placeholder takes the place of a formatted
        // time.
        final String value = activeProject
                .map(ProjectWorkTime::totalTime)
                .map(ProjectWorkTimePlugin::format)
                .orElseGet(() -> context.localization().text("status.no-project", "--:--:--"));
        return project + " " + value;
    }

    static String format(Duration duration) {
        // Negative durations are clamped to zero, and hours do not wrap at 24. For example, 3725 s
        // gives 1 hour, 125 / 60 = 2 minutes and 5 seconds, so "01:02:05"; 90000 s gives
        // "25:00:00". Locale.ROOT keeps the digits ASCII.
        final long totalSeconds = Math.max(0, duration.getSeconds());
        final long hours = totalSeconds / 3_600;
        final long minutes = (totalSeconds % 3_600) / 60;
        final long seconds = totalSeconds % 60;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void disable() {
        deactivate();
    }

    @Override
    public void shutdown() {
        deactivate();
    }

    private void deactivate() {
        synchronized (lifecycleLock) {
            // Before init there is nothing to tear down. Repeated calls after init only raise the
            // generation again and skip the null handles.
            if (!initialized) {
                return;
            }
            enabled = false;
            // Raising the generation here turns any refresh already running or queued into a no-op
            // at its next check.
            generation++;
            closeQuietly(refreshTask);
            refreshTask = null;
            closeQuietly(sessionStatus);
            closeQuietly(projectStatus);
            sessionStatus = null;
            projectStatus = null;
            // Clearing the cached texts makes the next enable publish both metrics fresh.
            lastSessionText = null;
            lastProjectText = null;
        }
        if (logger != null) {
            logger.info("Project Work Time disabled");
        }
    }

    private void disableGeneration(long expectedGeneration) {
        synchronized (lifecycleLock) {
            // The rollback applies only if nothing changed since that enable. A newer enable, or a
            // deactivate that already raised the generation, is left as it is.
            if (generation == expectedGeneration) {
                enabled = false;
                generation++;
            }
        }
    }

    /**
     * Close failures are logged and swallowed so that deactivate still goes on to close the
     * remaining handles.
     */
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (RuntimeException failure) {
            logger.warn("project-work-time: status cleanup failed safely: "
                    + failure.getClass().getSimpleName());
        } catch (Exception failure) {
            logger.warn("project-work-time: status cleanup failed safely: "
                    + failure.getClass().getSimpleName());
        }
    }
}
