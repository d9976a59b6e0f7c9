/*
 * Finds the editor's entry class in the host class loader without initializing it, then obtains a
 * System.Logger named "Calnolix" for that class's module from the platform LoggerFinder. write
 * prefixes each line with its bracketed component and maps the kernel levels to platform levels.
 * close drops the logger, and any later write throws IllegalStateException.
 */
package dev.calnolix.kernel;

import dev.calnolix.mapping.verification.CubismHostEntry;

import java.util.Objects;

/**
 * Writes framework lines into the editor's own log: the platform logger of the editor's module,
 * found through the editor's entry class in its class loader. A bridge serves one short use and is
 * closed after it.
 */
final class CubismLoggerBridge implements AutoCloseable {
    /**
     * The name passed to the LoggerFinder.
     */
    private static final String LOGGER_NAME = "Calnolix";

    /**
     * Not final: close sets it to null, and that is the closed marker write checks.
     */
    private System.Logger logger;

    private CubismLoggerBridge(System.Logger logger) {
        this.logger = logger;
    }

    /**
     * Connects to the logger of the editor loaded by hostClassLoader.
     *
     * @throws ClassNotFoundException when the loader holds no editor
     */
    static CubismLoggerBridge connect(ClassLoader hostClassLoader) throws ReflectiveOperationException {
        Objects.requireNonNull(hostClassLoader, "hostClassLoader");
        // Passing false loads the class without running its static initializers.
        Class<?> entry = Class.forName(CubismHostEntry.CLASS_NAME, false, hostClassLoader);
        return new CubismLoggerBridge(System.LoggerFinder.getLoggerFinder()
                .getLogger(LOGGER_NAME, entry.getModule()));
    }

    void write(KernelLog.Level level, String component, String message, Throwable failure) {
        // The field is read once into a local, so the null check and the log call use the same
        // value.
        System.Logger target = logger;
        if (target == null) {
            throw new IllegalStateException("Cubism logger bridge is closed");
        }
        // Component and message are bounded by KernelLogFormatter's caps before they reach the
        // editor log.
        String line = "[" + KernelLogFormatter.safe(component, KernelLogFormatter.MAX_COMPONENT_CHARS)
                + "] " + KernelLogFormatter.safe(message, KernelLogFormatter.MAX_MESSAGE_CHARS);
        // The switch is exhaustive, so a new kernel level will not compile until it is mapped
        // here; WARN becomes WARNING.
        System.Logger.Level mapped = switch (level) {
            case DEBUG -> System.Logger.Level.DEBUG;
            case INFO -> System.Logger.Level.INFO;
            case WARN -> System.Logger.Level.WARNING;
            case ERROR -> System.Logger.Level.ERROR;
        };
        if (failure == null) {
            target.log(mapped, line);
        } else {
            // The captured cleanThrowable is logged in place of the original failure object.
            target.log(mapped, line, KernelLogFormatter.capture(failure).cleanThrowable());
        }
    }

    @Override
    public void close() {
        // Calling close twice is harmless; both calls leave the field null.
        logger = null;
    }
}
