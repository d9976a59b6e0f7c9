package dev.calnolix.ui.resource;

import dev.calnolix.sdk.ui.resource.UiIconRef;

import java.util.Optional;

import javax.swing.Icon;

/** Looks an editor icon up in the host at one reviewed display-scale variant. */
@FunctionalInterface
public interface NativeIconResolver {
    /**
     * @param scalePercent one of the reviewed variants {@link DisplayScaleSampler} yields
     * @return the host's icon, empty when the host has none for the reference
     */
    Optional<Icon> resolve(UiIconRef icon, boolean disabled, int scalePercent);
}
