package dev.calnolix.plugin.turbomesh.domain.regions;

/**
 * BoundaryPath.role() yields only OUTLINE or TEXTURE_LINE.
 */
public enum ConstraintRole {
    /** A boundary against the exterior label 0. */
    OUTLINE,
    /** A boundary between two labelled regions. */
    TEXTURE_LINE,
    /** A direction hint; not seeded into the boundary distance field. */
    DIRECTION_LINE
}
