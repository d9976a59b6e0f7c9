package dev.calnolix.bootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

// One woven class: what to load, the transformer that rewrites it, and how many matched sites
// are expected.
record WeaveTarget(
        Class<?> type, ClassFileTransformer transformer,
        int expectedMatches, IntSupplier matches, Supplier<String> failure) {
    static WeaveTarget single(
            Class<?> type, ClassFileTransformer transformer,
            int expectedMatches, IntSupplier matches, Supplier<String> failure) {
        return new WeaveTarget(type, transformer, expectedMatches, matches, failure);
    }

    // A transformer that is only registered: no target class and no expected site count.
    static WeaveTarget registeredOnly(ClassFileTransformer transformer) {
        // -1 marks no expected count; matches always reports 0 and failure null.
        return new WeaveTarget(null, transformer, -1, () -> 0, () -> null);
    }

    // Internal (slash-separated) name of a class.
    static String internalName(Class<?> type) {
        // Inverse of WeaveSource.load's conversion: "com.a.B" becomes "com/a/B".
        return type.getName().replace('.', '/');
    }

    <S extends ClassFileTransformer> S transformer(Class<S> expected) {
        // Throws ClassCastException when the transformer is of another type.
        return expected.cast(transformer);
    }
}
