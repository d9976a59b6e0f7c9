/*
 * Adapts a getter and setter pair into the binding that settings controls read when a page opens
 * and write when it is applied; the factory rejects null functions at once.
 */
package dev.calnolix.sdk.ui.settings;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Reads a setting's current value for display and saves the value the user applied.
 *
 * @param <T> value type
 */
public interface SettingsBinding<T> {
    /** @return current value */
    T get();

    /** @param value value the user applied */
    void set(T value);

    /**
     * @return binding over the two functions
     */
    static <T> SettingsBinding<T> of(final Supplier<? extends T> getter, final Consumer<? super T> setter) {
        Objects.requireNonNull(getter, "getter");
        Objects.requireNonNull(setter, "setter");
        // The anonymous binding holds no value of its own: every get calls the supplier again, and
        // every set goes straight to the consumer.
        return new SettingsBinding<>() {
            @Override
            public T get() {
                return getter.get();
            }

            @Override
            public void set(final T value) {
                setter.accept(value);
            }
        };
    }
}
