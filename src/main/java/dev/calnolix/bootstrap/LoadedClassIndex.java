/*
 * Freezes one array of loaded classes and builds an immutable map from binary name to classes, so
 * lookups by name need no scan. One name can map to several classes defined by different loaders.
 * Queries that filter by loader together with a predicate scan the array instead.
 */
package dev.calnolix.bootstrap;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** One loaded-class snapshot, indexed by binary name. */
final class LoadedClassIndex {
    /**
     * Kept raw for predicate scans, size() and all(); null entries may be present and are skipped
     * by every reader.
     */
    private final Class<?>[] classes;
    private final Map<String, List<Class<?>>> byName;

    private LoadedClassIndex(Class<?>[] classes) {
        this.classes = classes;
        byName = index(classes);
    }

    static LoadedClassIndex snapshot(Instrumentation instrumentation) {
        return new LoadedClassIndex(instrumentation.getAllLoadedClasses());
    }

    private static Map<String, List<Class<?>>> index(Class<?>[] classes) {
        Map<String, List<Class<?>>> names = new HashMap<>(classes.length * 2);
        for (Class<?> loaded : classes) {
            if (loaded != null) {
                // Lists start with capacity 1 because a name usually has a single defining loader.
                names.computeIfAbsent(loaded.getName(), ignored -> new ArrayList<>(1)).add(loaded);
            }
        }
        // Lists and map are made immutable, so the lists returned by named() cannot change the
        // index.
        names.replaceAll((name, owners) -> List.copyOf(owners));
        return Map.copyOf(names);
    }

    /**
     * Loaders are compared by identity; passing null selects classes whose getClassLoader() is
     * null, such as bootstrap classes. The result is a new mutable list.
     */
    List<Class<?>> select(ClassLoader loader, Predicate<Class<?>> filter) {
        List<Class<?>> selected = new ArrayList<>();
        for (Class<?> loaded : classes) {
            if (loaded != null && loaded.getClassLoader() == loader && filter.test(loaded)) {
                selected.add(loaded);
            }
        }
        return selected;
    }

    /** Returns the loaded classes with exactly the given names that were defined by the loader. */
    List<Class<?>> select(Collection<String> binaryNames, ClassLoader loader) {
        // A name given twice in the input yields its matches twice.
        List<Class<?>> selected = new ArrayList<>(binaryNames.size());
        for (String binaryName : binaryNames) {
            for (Class<?> loaded : named(binaryName)) {
                if (loaded.getClassLoader() == loader) {
                    selected.add(loaded);
                }
            }
        }
        return selected;
    }

    /** Returns true if any class in the snapshot has this name. */
    boolean containsName(String binaryName) {
        return byName.containsKey(binaryName);
    }

    boolean containsName(String binaryName, ClassLoader loader) {
        // Matches by loader identity, so a same-named class from a parent or child loader does not
        // count.
        for (Class<?> loaded : named(binaryName)) {
            if (loaded.getClassLoader() == loader) {
                return true;
            }
        }
        return false;
    }

    List<Class<?>> named(String binaryName) {
        return byName.getOrDefault(binaryName, List.of());
    }

    int size() {
        return classes.length;
    }

    /** Returns a copy of the snapshot's classes. */
    Class<?>[] all() {
        return classes.clone();
    }
}
