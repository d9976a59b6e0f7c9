/*
 * Holds a generation's editor facade, or null when no editor host is connected, and turns that
 * null into a CubismEditorApiUnavailableException at the point of use, so callers never receive a
 * null facade.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.CubismFacade;

/**
 * The editor services of one generation, reached through {@code PluginContext.cubism()}. Without a
 * connected editor there is no facade, and asking for it fails.
 */
record CubismContextServices(CubismFacade cubismFacade) implements PluginCapabilityBundle {

    /**
     * The null facade marks the no-editor case that facade() rejects.
     */
    static CubismContextServices unavailable() {
        return new CubismContextServices(null);
    }

    CubismFacade facade() {
        if (cubismFacade == null) {
            throw new CubismEditorApiUnavailableException("No Cubism Editor host is connected");
        }
        return cubismFacade;
    }

    /** The facade is handed out by the context itself, not through the service directory. */
    @Override
    public void registerServices(RuntimePluginServiceDirectory directory) {
    }
}
