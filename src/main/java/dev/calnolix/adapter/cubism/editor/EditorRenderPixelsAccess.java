/*
 * Renders one frame of an Editor model through host members that the resolver looks up by alias,
 * and copies the result into ARGB pixels. renderPixels checks authorization, the Cubism version
 * and the size on the calling thread, then hands renderOnEdt to EditorHostThread.dispatch.
 * renderOnEdt snapshots the source's instance list and current instance, renders and copies the
 * raster. afterEachCall always runs afterwards: it flushes the image and checks that nothing moved
 * during the render. Every failure is raised as one exception, with later ones attached as
 * suppressed.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorRenderPixelsSelectorContract;
import dev.calnolix.sdk.cubism.model.CubismRenderedPixels;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reads native Editor render pixels with identity and model-instance fencing.
 */
final class EditorRenderPixelsAccess {

    /**
     * Each alias is only a key handed to the resolver to invoke, construct or type-check a host
     * member or class.
     */
    private static final String INSTANCES_ALIAS =
            "cubism.editor-model.model-source.model-instances";
    private static final String CURRENT_INSTANCE_ALIAS =
            "cubism.editor-model.model-source.current-instance";
    private static final String PARAMETER_SET_ALIAS =
            "cubism.editor-model.model.parameter-set";
    private static final String PARAMETER_SET_CLASS_ALIAS =
            "cubism.editor-model.parameter-set.class";
    private static final String COLOR_CREATE_ALIAS =
            "cubism.editor-model.color.create";
    private static final String COLOR_CLASS_ALIAS =
            "cubism.editor-model.color.class";
    private static final String RENDER_ALIAS =
            "cubism.editor-model.model-source.get-rendered-image";
    private static final String IMAGE_CLASS_ALIAS =
            "cubism.editor-model.writable-image.class";
    private static final String IMAGE_RASTER_ALIAS =
            "cubism.editor-model.writable-image.j-buffered-image";
    private static final String IMAGE_FLUSH_ALIAS =
            "cubism.editor-model.writable-image.flush";

    private final VerifiedMemberResolver resolver;
    /**
     * The guard is checked both before rendering and again afterwards, so a model that stops being
     * current during the render is caught.
     */
    private final EditorParameterCombinedAccess.ModelGuard modelGuard;

    /** Creates Editor render-pixels access. */
    EditorRenderPixelsAccess(
            VerifiedMemberResolver resolver,
            EditorParameterCombinedAccess.ModelGuard modelGuard) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.modelGuard = Objects.requireNonNull(modelGuard, "modelGuard");
    }

    /** Renders one native Editor frame and copies its pixels. */
    CubismRenderedPixels renderPixels(
            String identity,
            Object source,
            Object model,
            int width,
            int height) {
        // All checks run before dispatch, so a rejected call never reaches the host thread.
        requireAuthorization();
        if (EditorRenderPixelsSelectorContract.SUPPORTED_CUBISM_VERSIONS.stream()
                .noneMatch(resolver::isExactCubismVersion)) {
            throw new UnsupportedOperationException(
                    "Cubism native model rendering is unavailable on Cubism "
                            + resolver.cubismVersion() + ".");
        }
        // Each side must be 1 to 2048, and the product is widened to long so it cannot overflow.
        // For example, 2048x2048 gives 4,194,304 and passes, while 0x10 or 3000x1 is rejected.
        if (width < 1 || width > 2_048 || height < 1 || height > 2_048
                || (long) width * (long) height > 4_194_304L) {
            throw new IllegalArgumentException(
                    "render dimensions out of bounds: " + width + "x" + height);
        }
        return EditorHostThread.dispatch(
                "Cubism model native pixel render",
                () -> renderOnEdt(identity, source, model, width, height));
    }

    /**
     * Runs the native render and reads its raster, with afterEachCall in finally so cleanup and
     * the change checks happen whether the render succeeds or fails.
     */
    private CubismRenderedPixels renderOnEdt(
            String identity,
            Object source,
            Object model,
            int width,
            int height) {
        modelGuard.requireCurrent(identity, model);
        // The snapshots are taken outside the try. If they fail, no image exists yet and no
        // cleanup runs.
        List<Object> instancesBefore = instanceSnapshot(source);
        Object currentBefore = currentInstance(source);
        Object image = null;
        RuntimeException primary = null;
        try {
            // The parameter set comes from the current instance captured above, which is the same
            // one afterEachCall compares against.
            Object parameters = resolver.invoke(PARAMETER_SET_ALIAS, currentBefore);
            requireInstance(PARAMETER_SET_CLASS_ALIAS, parameters,
                    "Editor current parameter set is unavailable.");
            // A colour built from four zero components is passed as the render background.
            Object background = resolver.construct(
                    COLOR_CREATE_ALIAS, 0.0f, 0.0f, 0.0f, 0.0f);
            requireInstance(COLOR_CLASS_ALIAS, background,
                    "Editor render background color is invalid.");
            // image is assigned here so the finally block can flush it even when a later check
            // throws.
            image = resolver.invoke(
                    RENDER_ALIAS, source, width, height, parameters, background, null);
            if (image == null) {
                throw unavailable("Editor native render returned no image.");
            }
            requireInstance(IMAGE_CLASS_ALIAS, image,
                    "Editor native render returned an unexpected image type.");
            Object raster = resolver.invoke(IMAGE_RASTER_ALIAS, image);
            if (!(raster instanceof BufferedImage buffered)) {
                throw unavailable("Editor rendered raster is unavailable.");
            }
            if (buffered.getWidth() != width || buffered.getHeight() != height) {
                throw unavailable("Editor rendered raster size mismatch: "
                        + buffered.getWidth() + "x" + buffered.getHeight());
            }
            // getRGB copies into a new row-major array with a scan size of width, so pixel (x, y)
            // sits at index y*width+x. For example, in a 4x2 frame, (1, 1) is index 5.
            int[] argb = buffered.getRGB(0, 0, width, height, null, 0, width);
            return new CubismRenderedPixels(width, height, argb);
        } catch (RuntimeException failure) {
            primary = failure;
            throw failure;
        } finally {
            try {
                afterEachCall(image, source, identity, model, instancesBefore, currentBefore);
            } catch (RuntimeException cleanup) {
                if (primary == null) {
                    throw cleanup;
                }
                primary.addSuppressed(cleanup);
            }
        }
    }

    /**
     * Each step has its own try so that all of them run. The first failure becomes the thrown
     * exception and later ones are added to it as suppressed.
     */
    private void afterEachCall(
            Object image,
            Object source,
            String identity,
            Object model,
            List<Object> instancesBefore,
            Object currentBefore) {
        RuntimeException failure = null;
        if (image != null) {
            try {
                resolver.invoke(IMAGE_FLUSH_ALIAS, image);
            } catch (RuntimeException e) {
                failure = accumulate(failure, unavailable(
                        "Editor rendered image release failed.", e));
            }
        }
        try {
            List<Object> instancesAfter = instanceSnapshot(source);
            // The size comparison comes first because identityOrderMatches indexes the after list
            // by the before list's positions.
            if (instancesAfter.size() != instancesBefore.size()
                    || !identityOrderMatches(instancesBefore, instancesAfter)) {
                failure = accumulate(failure, unavailable(
                        "Editor model-instance list changed across native render."));
            }
        } catch (RuntimeException e) {
            failure = accumulate(failure, e);
        }
        try {
            // Reference comparison, so swapping in a different but equal instance still counts as
            // a change.
            if (currentInstance(source) != currentBefore) {
                failure = accumulate(failure, unavailable(
                        "Editor current model instance changed across native render."));
            }
        } catch (RuntimeException e) {
            failure = accumulate(failure, e);
        }
        try {
            modelGuard.requireCurrent(identity, model);
        } catch (RuntimeException e) {
            failure = accumulate(failure, e);
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Keeps the first failure as the primary one. For example, a flush failure followed by a
     * changed list throws the flush error with the list error suppressed.
     */
    private static RuntimeException accumulate(
            RuntimeException failure, RuntimeException next) {
        if (failure == null) {
            return next;
        }
        failure.addSuppressed(next);
        return failure;
    }

    private void requireAuthorization() {
        if (!resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.render.read",
                EditorRenderPixelsSelectorContract.REQUIRED_ALIASES)) {
            throw new UnsupportedOperationException(
                    "Cubism native model rendering is unavailable "
                            + "without exact verified host evidence.");
        }
    }

    /**
     * The instances are copied into a new list, so the comparison after the render sees the
     * earlier contents rather than the live collection. A result that is not Iterable is rejected.
     */
    private List<Object> instanceSnapshot(Object source) {
        Object raw = resolver.invoke(INSTANCES_ALIAS, source);
        if (raw instanceof Iterable<?> iterable) {
            List<Object> snapshot = new ArrayList<>();
            for (Object instance : iterable) {
                snapshot.add(instance);
            }
            return snapshot;
        }
        throw unavailable("Editor model-instance list is unavailable.");
    }

    private Object currentInstance(Object source) {
        return resolver.invoke(CURRENT_INSTANCE_ALIAS, source);
    }

    /**
     * Compares by identity (!=), not equals. The caller must ensure after has at least as many
     * elements as before.
     */
    private static boolean identityOrderMatches(List<Object> before, List<Object> after) {
        for (int index = 0; index < before.size(); index++) {
            if (before.get(index) != after.get(index)) {
                return false;
            }
        }
        return true;
    }

    private void requireInstance(String classAlias, Object value, String message) {
        if (!resolver.isInstance(classAlias, value)) {
            throw unavailable(message);
        }
    }

    private static IllegalStateException unavailable(String message) {
        return new IllegalStateException(message);
    }

    private static IllegalStateException unavailable(String message, Throwable cause) {
        return new IllegalStateException(message, cause);
    }
}
