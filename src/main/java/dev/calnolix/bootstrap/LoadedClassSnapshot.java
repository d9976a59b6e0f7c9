/*
 * Captures the loaded-class index on first demand and keeps it until a check finds a given class
 * missing from it; the next current() then captures again. Both methods lock the instance, so
 * capture and invalidation never interleave.
 */
package dev.calnolix.bootstrap;

import java.lang.instrument.Instrumentation;

final class LoadedClassSnapshot {
    private final Instrumentation instrumentation;

    private LoadedClassIndex captured;

    LoadedClassSnapshot(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    synchronized LoadedClassIndex current() {
        if (captured == null) {
            // A null instrumentation fails only here, at first use, not at construction.
            if (instrumentation == null) {
                throw new IllegalStateException("loaded-class snapshot requires instrumentation");
            }
            captured = LoadedClassIndex.snapshot(instrumentation);
        }
        return captured;
    }

    synchronized void invalidateUnlessContains(Iterable<Class<?>> types) {
        if (captured == null) {
            return;
        }
        for (Class<?> type : types) {
            // A single class missing by name and defining loader, such as one loaded after
            // capture, discards the whole index.
            if (type != null && !captured.containsName(type.getName(), type.getClassLoader())) {
                captured = null;
                return;
            }
        }
    }
}
