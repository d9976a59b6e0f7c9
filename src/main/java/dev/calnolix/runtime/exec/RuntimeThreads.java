/*
 * Builds thread factories and executors with uniform naming and daemon threads for runtime work. A
 * thread factory either numbers its threads from its own counter or gives them all one fixed name.
 * It can also run a hook before each task or set a context class loader on each thread. The lane
 * builders take such a factory and create pools whose core and maximum sizes are equal, backed by
 * unbounded or bounded queues. Serial lanes and the serial timer are the one-worker case of the
 * fixed and scheduled builders, and a full bounded queue makes `execute` throw instead of
 * blocking.
 */
package dev.calnolix.runtime.exec;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/** Stable thread-name policy and lane factories for runtime work. */
public final class RuntimeThreads {
    public static final String THREAD_NAME_PREFIX = "calnolix";

    private static final String NAME_SEPARATOR = "-";
    /**
     * Every lane built here has equal core and maximum sizes, so no thread ever exceeds the core
     * and this zero keep-alive never reclaims one.
     */
    private static final long NO_IDLE_KEEP_ALIVE_MILLIS = 0L;
    /**
     * Also serves as the smallest allowed worker count, core thread count and queue capacity.
     */
    private static final int SINGLE_WORKER = 1;
    private static final int FIRST_THREAD_NUMBER = 1;

    /**
     * Matches any single character other than an ASCII letter, digit, underscore, dot or hyphen,
     * so "my app/1" becomes "my_app_1".
     */
    private static final Pattern UNSAFE_NAME_CHARACTER =
            Pattern.compile("[^A-Za-z0-9_.-]");
    private static final String SAFE_NAME_REPLACEMENT = "_";
    /**
     * AbortPolicy throws RejectedExecutionException from `execute` when a bounded queue is full or
     * the pool is shut down; it holds no state, so one instance is shared by all lanes.
     */
    private static final RejectedExecutionHandler REJECT_WHEN_SATURATED =
            new ThreadPoolExecutor.AbortPolicy();

    private RuntimeThreads() {
    }

    /**
     * Classes loaded by the bootstrap loader report a null loader, so those owners resolve to the
     * system class loader instead.
     */
    public static ClassLoader contextClassLoader(Class<?> owner) {
        return resolveContextClassLoader(
                Objects.requireNonNull(owner, "owner").getClassLoader());
    }

    static ClassLoader resolveContextClassLoader(ClassLoader definingLoader) {
        return definingLoader != null
                ? definingLoader
                : ClassLoader.getSystemClassLoader();
    }

    /**
     * Each unsafe character is replaced on its own, so the length is kept: "a b:c" becomes
     * "a_b_c".
     */
    public static String sanitizeNameFragment(String value) {
        return UNSAFE_NAME_CHARACTER
                .matcher(Objects.requireNonNull(value, "value"))
                .replaceAll(SAFE_NAME_REPLACEMENT);
    }

    /**
     * Passes a no-op hook, so threads run their task and nothing else.
     */
    public static ThreadFactory daemonThreads(String prefix) {
        return daemonThreads(prefix, () -> {
        });
    }

    /**
     * Threads are named prefix, hyphen, number, so prefix "calnolix-io" yields "calnolix-io-1",
     * then "calnolix-io-2". The hook runs on the new thread just before the task, and if it
     * throws, the task never runs. The prefix is used as given, not sanitized.
     */
    public static ThreadFactory daemonThreads(
            String prefix,
            Runnable beforeTask) {
        Objects.requireNonNull(prefix, "prefix");
        Objects.requireNonNull(beforeTask, "beforeTask");
        // The counter is captured by this factory alone, so separate factories number
        // independently, and getAndIncrement hands concurrent newThread calls distinct numbers.
        AtomicInteger threadNumber = new AtomicInteger(FIRST_THREAD_NUMBER);
        return runnable -> {
            Thread thread = new Thread(
                    () -> {
                        beforeTask.run();
                        runnable.run();
                    },
                    prefix + NAME_SEPARATOR + threadNumber.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Reuses the counting factory for names and daemon status, then sets the loader before the
     * pool starts the thread.
     */
    public static ThreadFactory daemonThreads(
            String prefix,
            ClassLoader contextClassLoader) {
        Objects.requireNonNull(contextClassLoader, "contextClassLoader");
        ThreadFactory named = daemonThreads(prefix);
        return runnable -> {
            Thread thread = named.newThread(runnable);
            thread.setContextClassLoader(contextClassLoader);
            return thread;
        };
    }

    /**
     * Every thread from this factory shares one name, so names do not tell threads apart when a
     * pool creates more than one.
     */
    public static ThreadFactory daemonThreadsWithFixedName(String name) {
        Objects.requireNonNull(name, "name");
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static ThreadFactory daemonThreadsWithFixedName(
            String name,
            ClassLoader contextClassLoader) {
        Objects.requireNonNull(contextClassLoader, "contextClassLoader");
        ThreadFactory named = daemonThreadsWithFixedName(name);
        return runnable -> {
            Thread thread = named.newThread(runnable);
            thread.setContextClassLoader(contextClassLoader);
            return thread;
        };
    }

    /**
     * With an unbounded queue, `execute` is rejected only after shutdown, never for lack of room.
     */
    public static ThreadPoolExecutor serialLane(ThreadFactory threadFactory) {
        return serialLane(new LinkedBlockingQueue<>(), threadFactory);
    }

    /**
     * Uses a bounded linked queue; once it holds queueCapacity waiting tasks, the next `execute`
     * throws.
     */
    public static ThreadPoolExecutor serialLane(
            int queueCapacity,
            ThreadFactory threadFactory) {
        return serialLane(linkedQueue(queueCapacity), threadFactory);
    }

    public static ThreadPoolExecutor serialLane(
            BlockingQueue<Runnable> queue,
            ThreadFactory threadFactory) {
        return fixedLane(SINGLE_WORKER, queue, threadFactory);
    }

    public static ThreadPoolExecutor fixedLane(
            int workers,
            int queueCapacity,
            ThreadFactory threadFactory) {
        // The array-backed queue allocates storage for its full capacity up front.
        return fixedLane(workers, arrayQueue(queueCapacity), threadFactory);
    }

    public static ThreadPoolExecutor fixedLane(
            int workers,
            BlockingQueue<Runnable> queue,
            ThreadFactory threadFactory) {
        // Workers are checked before the queue and factory null checks, so a bad count is reported
        // first.
        if (workers < SINGLE_WORKER) {
            throw new IllegalArgumentException(
                    "workers must be positive: " + workers);
        }
        // ThreadPoolExecutor starts core threads only as tasks arrive, so no thread exists until
        // the first `execute`.
        return new ThreadPoolExecutor(
                workers,
                workers,
                NO_IDLE_KEEP_ALIVE_MILLIS,
                TimeUnit.MILLISECONDS,
                Objects.requireNonNull(queue, "queue"),
                Objects.requireNonNull(threadFactory, "threadFactory"),
                REJECT_WHEN_SATURATED);
    }

    public static ScheduledThreadPoolExecutor scheduledLane(
            int coreThreads,
            ThreadFactory threadFactory) {
        // Canceled tasks stay queued until their delay elapses, because removal on cancel is left
        // off.
        return scheduledLane(coreThreads, threadFactory, false);
    }

    public static ScheduledThreadPoolExecutor scheduledLane(
            int coreThreads,
            ThreadFactory threadFactory,
            boolean removeCanceledTasks) {
        if (coreThreads < SINGLE_WORKER) {
            throw new IllegalArgumentException(
                    "coreThreads must be positive: " + coreThreads);
        }
        ScheduledThreadPoolExecutor lane = new ScheduledThreadPoolExecutor(
                coreThreads,
                Objects.requireNonNull(threadFactory, "threadFactory"));
        // When true, cancel removes the task from the queue at once, so canceled long-delay tasks
        // do not pile up.
        lane.setRemoveOnCancelPolicy(removeCanceledTasks);
        return lane;
    }

    public static ScheduledThreadPoolExecutor serialTimer(
            ThreadFactory threadFactory) {
        return scheduledLane(SINGLE_WORKER, threadFactory, true);
    }

    /**
     * Capacity must be at least one; ArrayBlockingQueue allocates its backing array for the whole
     * capacity immediately.
     */
    public static BlockingQueue<Runnable> arrayQueue(int capacity) {
        if (capacity < SINGLE_WORKER) {
            throw new IllegalArgumentException(
                    "capacity must be positive: " + capacity);
        }
        return new ArrayBlockingQueue<>(capacity);
    }

    /**
     * Same bound as `arrayQueue`, but LinkedBlockingQueue allocates nodes only as elements are
     * added.
     */
    public static BlockingQueue<Runnable> linkedQueue(int capacity) {
        if (capacity < SINGLE_WORKER) {
            throw new IllegalArgumentException(
                    "capacity must be positive: " + capacity);
        }
        return new LinkedBlockingQueue<>(capacity);
    }
}
