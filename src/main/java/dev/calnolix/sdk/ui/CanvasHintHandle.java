package dev.calnolix.sdk.ui;

import dev.calnolix.sdk.plugin.Registration;

/** A shown canvas hint; closing it removes the hint. */
public interface CanvasHintHandle extends Registration {
}
