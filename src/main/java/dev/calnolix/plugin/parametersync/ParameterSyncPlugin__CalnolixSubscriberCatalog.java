/*
 * Binds ParameterSyncPlugin's event handler to the event bus. register adds one subscriber for
 * ParameterValueEvent.On at normal priority, and each dispatched event is cast and passed to the
 * plugin's onParameterChanged.
 */
package dev.calnolix.plugin.parametersync;

import dev.calnolix.sdk.cubism.event.ParameterValueEvent;
import dev.calnolix.sdk.event.EventPriority;
import dev.calnolix.sdk.event.EventSubscriberRegistrar;
import dev.calnolix.sdk.event.GeneratedSubscriberCatalog;

import java.util.Objects;

/**
 * Generated subscriber catalog for ParameterSyncPlugin.
 */
public final class ParameterSyncPlugin__CalnolixSubscriberCatalog implements GeneratedSubscriberCatalog<ParameterSyncPlugin> {
    public Class<ParameterSyncPlugin> entrypointType() {
        return ParameterSyncPlugin.class;
    }

    @Override
    public void register(ParameterSyncPlugin target, EventSubscriberRegistrar registrar) {
        Objects.requireNonNull(target);
        // The string names the handler method signature; the lambda casts each event to
        // ParameterValueEvent.On before calling it.
        registrar.register(dev.calnolix.sdk.cubism.event.ParameterValueEvent.On.class, EventPriority.NORMAL, 0, "dev.calnolix.plugin.parametersync.ParameterSyncPlugin#onParameterChanged(dev.calnolix.sdk.cubism.event.ParameterValueEvent.On):void", event -> target.onParameterChanged((dev.calnolix.sdk.cubism.event.ParameterValueEvent.On) event));
    }
}
