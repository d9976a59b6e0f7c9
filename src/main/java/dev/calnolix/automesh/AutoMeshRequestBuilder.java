package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshRequest;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.Drawable;

import java.util.Map;
import java.util.Objects;

/**
 * Builds auto mesh requests for a single target drawable.
 */
public final class AutoMeshRequestBuilder {
    private static final int SINGLE_KEYFORM_COUNT = 1;
    private static final int MINIMUM_MULTI_KEYFORM_COUNT = 2;

    /**
     * Builds one request from a target drawable and parameter values.
     *
     * @param target the drawable whose geometry and texture are used
     * @param parameterValues algorithm-parameter values
     * @return request for the target
     * @throws NullPointerException if {@code target} is {@code null}
     * @throws NullPointerException if {@code parameterValues} is {@code null}
     */
    public AutoMeshRequest build(final Drawable target, final Map<String, String> parameterValues) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(parameterValues, "parameterValues");
        final ArtMeshGeometry geometry = target.geometry();
        return new AutoMeshRequest(
                target.id().value(),
                geometry,
                target.texturePixels(),
                keyformCount(target),
                parameterValues,
                0);
    }

    /**
     * Never below one, even when the snapshot holds no forms.
     */
    private static int keyformCount(final Drawable target) {
        try {
            // Drawables that do not support an authoring snapshot throw
            // UnsupportedOperationException and fall back to the binding check.
            return Math.max(target.authoringSnapshot().forms().size(), SINGLE_KEYFORM_COUNT);
        } catch (final UnsupportedOperationException unavailable) {
            // Without an authoring snapshot, parameter bindings imply at least two keyforms.
            return hasParameterBindings(target)
                    ? MINIMUM_MULTI_KEYFORM_COUNT
                    : SINGLE_KEYFORM_COUNT;
        }
    }

    /**
     * Unsupported binding lookup counts as having no bindings, giving a single keyform.
     */
    private static boolean hasParameterBindings(final Drawable target) {
        try {
            return !target.getParameterBindings().isEmpty();
        } catch (final UnsupportedOperationException unavailable) {
            return false;
        }
    }
}
