/*
 * Names four coarse shape families, one of them NONE.
 */
package dev.calnolix.plugin.turbomesh.domain.regions;

/**
 * Coarse shape families.
 */
public enum ShapeFamily {

    CONCENTRIC_RINGS,
    SPINDLE_ARCS,
    STRAIGHT_GUIDES,
    NONE
}
