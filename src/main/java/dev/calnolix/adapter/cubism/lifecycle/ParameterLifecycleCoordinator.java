/*
 * Delivers parameter value changes to two audiences in order: first as a ParameterValueEvent.On
 * through the attached broker when it has observers, then to plugin hooks. observed lets the host
 * skip watching parameters when neither audience exists. Both paths stop after close, and
 * unchanged values are filtered out before either.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.event.ParameterValueEvent;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.util.List;
import java.util.Objects;

/**
 * Reports parameter value changes of the active model to plugins: as a {@link ParameterValueEvent}
 * through the event broker, and to the {@code onParameterValueChanged(Parameter, float, float)}
 * hook of plugins that declare one. A value written to the same value is no change.
 */
public final class ParameterLifecycleCoordinator implements AutoCloseable {
    private static final String DIAGNOSTIC = "parameter-lifecycle";

    private final PluginHookTable valueHooks =
            new PluginHookTable("onParameterValueChanged", Parameter.class, float.class, float.class);
    /**
     * Replaced by each attachEventBroker; while null, only hooks are served.
     */
    private volatile RuntimeEventBroker broker;
    private volatile boolean closed;

    public void attachEventBroker(RuntimeEventBroker broker) {
        this.broker = Objects.requireNonNull(broker, "broker");
    }

    /** Whether any plugin would receive a change now, so the host need not be watched otherwise. */
    public boolean observed() {
        // Read once so the null check and the observer query use the same broker.
        RuntimeEventBroker current = broker;
        return !closed && (!valueHooks.isEmpty()
                || current != null && current.hasObserversFor(ParameterValueEvent.On.class));
    }

    public void publishValueChanged(Parameter parameter, float oldValue, float newValue) {
        Objects.requireNonNull(parameter, "parameter");
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so a change
        // from 0.0 to -0.0 is reported while NaN to NaN is not.
        if (closed || Float.compare(oldValue, newValue) == 0) {
            return;
        }
        RuntimeEventBroker current = broker;
        // The event is built only when the broker has observers for ParameterValueEvent.On.
        if (current != null && current.hasObserversFor(ParameterValueEvent.On.class)) {
            try {
                current.publishExact(new ParameterValueEvent.On(parameter, oldValue, newValue));
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(DIAGNOSTIC, "Parameter value event could not be published", failure);
            }
        }
        // Hooks run even when the event could not be published.
        valueHooks.dispatch(parameter, oldValue, newValue);
    }

    void registerHooks(PluginEventOwnerKey owner, List<? extends CalnolixPlugin> entrypoints, PluginLogger logger) {
        valueHooks.register(owner, entrypoints, logger);
    }

    void unregisterHooks(PluginEventOwnerKey owner) {
        valueHooks.unregister(owner);
    }

    @Override
    public void close() {
        // Set before the table closes so concurrent publishers and observed stop at once.
        closed = true;
        valueHooks.close();
    }
}
