package dev.calnolix.automesh.host;

import dev.calnolix.automesh.AutoMeshTarget;
import dev.calnolix.sdk.cubism.model.Drawable;

import java.util.Objects;

/**
 * A target resolved from a host funnel invocation. {@code editableMesh} and {@code completePack}
 * may be null.
 */
public record AutoMeshResolvedTarget(
        AutoMeshFunnel funnel,
        Drawable drawable,
        Object source,
        Object editableMesh,
        Object completePack) implements AutoMeshTarget {

    /**
     * A null funnel, drawable or source throws NullPointerException naming that component. The
     * other two components pass through unchecked.
     */
    public AutoMeshResolvedTarget {
        funnel = Objects.requireNonNull(funnel, "funnel");
        drawable = Objects.requireNonNull(drawable, "drawable");
        source = Objects.requireNonNull(source, "source");
    }
}
