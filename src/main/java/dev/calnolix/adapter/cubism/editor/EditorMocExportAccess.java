/*
 * Runs the host's official MOC exporter on the open model and copies its output into a
 * CubismMocExport. exportMoc requires an exactly supported Cubism version and the feature
 * authorization, then runs the work on the host thread. exportOnEdt checks the model guard and
 * records the instance list, the current instance, the texture manager and the atlas list. It then
 * builds native export settings from the caller's settings and runs the exporter. A finally block
 * verifies that none of those recorded identities changed. copy turns the native bytes and images
 * into plain arrays and enforces size budgets on both.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorMocExportSelectorContract;
import dev.calnolix.sdk.cubism.model.CubismExportTexture;
import dev.calnolix.sdk.cubism.model.CubismMocExport;
import dev.calnolix.sdk.cubism.model.CubismMocExportSettings;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class EditorMocExportAccess {
    /**
     * These member keys are read once before the export and again afterwards, so the two reads can
     * be compared.
     */
    private static final String INSTANCES = "cubism.editor-model.model-source.model-instances";
    private static final String CURRENT = "cubism.editor-model.model-source.current-instance";
    private static final String MANAGER = "cubism.texture-atlas.model-source.texture-manager";
    private static final String ATLASES = "cubism.texture-atlas.texture-manager.atlases";

    private final VerifiedMemberResolver resolver;
    private final EditorParameterCombinedAccess.ModelGuard modelGuard;

    EditorMocExportAccess(VerifiedMemberResolver resolver, EditorParameterCombinedAccess.ModelGuard modelGuard) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.modelGuard = Objects.requireNonNull(modelGuard, "modelGuard");
    }

    CubismMocExport exportMoc(String identity, Object source, Object model, CubismMocExportSettings settings) {
        Objects.requireNonNull(settings, "settings");
        // This throws when no supported version matches exactly, or when the read feature is not
        // authorized.
        if (EditorMocExportSelectorContract.SUPPORTED_CUBISM_VERSIONS.stream()
                .noneMatch(resolver::isExactCubismVersion)
                || !resolver.authorizesFeature("adapter.editor-model.readwrite",
                "cubism.editor-model.moc-export.read", EditorMocExportSelectorContract.REQUIRED_ALIASES)) {
            throw new UnsupportedOperationException("Official MOC 5.3 export is unavailable on Cubism "
                    + resolver.cubismVersion() + "; the host exporter has no MOC 5.3 format.");
        }
        return EditorHostThread.dispatch("Cubism official MOC export",
                () -> exportOnEdt(identity, source, model, settings));
    }

    private CubismMocExport exportOnEdt(String identity, Object source, Object model,
            CubismMocExportSettings settings) {
        modelGuard.requireCurrent(identity, model);
        // The lists are copied so that the later comparison is against a fixed copy, not the live
        // host list.
        var instances = snapshot(resolver.invoke(INSTANCES, source));
        var current = resolver.invoke(CURRENT, source);
        var manager = resolver.invoke(MANAGER, source);
        var atlases = snapshot(resolver.invoke(ATLASES, manager));
        // The atlas count must be between 1 and 32.
        if (atlases.isEmpty() || atlases.size() > 32) {
            throw new IllegalStateException("Official MOC export requires a bounded, populated texture atlas library.");
        }
        // primary records a failure from the export so that a later failure in the check can be
        // merged with it instead of hiding it.
        Throwable primary = null;
        try {
            var nativeSettings = resolver.construct("cubism.editor-model.official-export.settings-create");
            // The export format comes from a static host field; every other setting is copied from
            // the caller's settings one field at a time.
            resolver.invoke("cubism.editor-model.official-export.set-format", nativeSettings,
                    resolver.readStaticField("cubism.editor-model.official-export.format-530"));
            resolver.invoke("cubism.editor-model.official-export.set-origin-x", nativeSettings, settings.originX());
            resolver.invoke("cubism.editor-model.official-export.set-origin-y", nativeSettings, settings.originY());
            resolver.invoke("cubism.editor-model.official-export.set-pixels-per-unit", nativeSettings, settings.pixelsPerUnit());
            resolver.invoke("cubism.editor-model.official-export.set-invisible-part", nativeSettings, settings.includeInvisibleParts());
            resolver.invoke("cubism.editor-model.official-export.set-sketch-part", nativeSettings, settings.includeSketchParts());
            resolver.invoke("cubism.editor-model.official-export.set-invisible-mesh", nativeSettings, settings.includeInvisibleMeshes());
            resolver.invoke("cubism.editor-model.official-export.set-invisible-alias", nativeSettings, settings.includeInvisibleAliases());
            resolver.invoke("cubism.editor-model.official-export.set-extend-edge", nativeSettings, settings.extendEdgeColors());
            var exporter = resolver.construct("cubism.editor-model.official-export.exporter-create");
            resolver.invoke("cubism.editor-model.official-export.exporter-settings", exporter, nativeSettings);
            var result = resolver.invoke("cubism.editor-model.official-export.export", exporter, source, null);
            if (result == null) throw new IllegalStateException("Official exporter returned no result.");
            // copy runs inside the try, so its failures are also followed by the membership check.
            return copy(result, settings);
        } catch (RuntimeException | Error failure) {
            primary = failure;
            throw failure;
        } finally {
            // The export must leave the active model and its resource lists untouched.
            try {
                modelGuard.requireCurrent(identity, model);
                // Every comparison is by identity, and the lists are compared element by element
                // in order.
                if (resolver.invoke(CURRENT, source) != current
                        || !sameIdentities(instances, snapshot(resolver.invoke(INSTANCES, source)))
                        || resolver.invoke(MANAGER, source) != manager
                        || !sameIdentities(atlases, snapshot(resolver.invoke(ATLASES, manager)))) {
                    throw new IllegalStateException("Official export changed the active model or its resource membership.");
                }
            } catch (RuntimeException | Error failure) {
                // After a successful export, a failed check is thrown alone and the result is
                // discarded; after a failed export, both failures are merged and propagated.
                if (primary == null) {
                    throw failure;
                }
                primary = FatalErrors.mergeForCleanup(primary, failure);
                throw FatalErrors.propagate(primary);
            }
        }
    }

    private CubismMocExport copy(Object result, CubismMocExportSettings settings) {
        var rawBytes = resolver.invoke("cubism.editor-model.official-export.moc-bytes", result);
        if (!(rawBytes instanceof List<?> bytes)) {
            throw new IllegalStateException("Official exporter returned a non-list MOC byte container: "
                    + (rawBytes == null ? "null" : rawBytes.getClass().getName()) + ".");
        }
        int byteCount = bytes.size();
        // The length must be at least 64 bytes and at most 268435456, which is 256 MiB.
        if (byteCount < 64 || byteCount > 268435456) {
            throw new IllegalStateException("Official exporter returned invalid or oversized MOC data: length="
                    + byteCount + ", maximum=268435456.");
        }
        byte[] moc = new byte[byteCount];
        int index = 0;
        for (Object value : bytes) {
            // Each element must be a Byte; the index guard catches a list that grows while it is
            // being copied.
            if (!(value instanceof Byte b) || index >= moc.length) {
                throw new IllegalStateException("Official MOC byte list is malformed.");
            }
            moc[index++] = b;
        }
        // This catches a list that shrank while it was being copied.
        if (index != moc.length) {
            throw new IllegalStateException("Official MOC byte count changed.");
        }
        var rawTextures = resolver.invoke("cubism.editor-model.official-export.texture-images", result);
        // At most 32 images are accepted; an empty list is allowed.
        if (!(rawTextures instanceof List<?> images) || images.size() > 32) {
            throw new IllegalStateException("Official exporter returned invalid or oversized texture data.");
        }
        var textures = new ArrayList<CubismExportTexture>();
        long pixels = 0;
        for (Object image : images) {
            // This guards against the image list growing past 32 while it is iterated.
            if (textures.size() >= 32) throw new IllegalStateException("Official texture count changed beyond budget.");
            int width = dimension(resolver.invoke("cubism.editor-model.image-resource.width", image));
            int height = dimension(resolver.invoke("cubism.editor-model.image-resource.height", image));
            // The running total is a long and is capped at 33554432 pixels; two 4096x4096 textures
            // reach the cap exactly, and a single 8192x8192 texture already exceeds it.
            pixels += (long) width * height;
            if (pixels > 32L * 1024 * 1024) throw new IllegalStateException("Official texture pixel budget exceeded.");
            var nativeImage = resolver.invoke("cubism.editor-model.image-resource.image", image);
            var rawRaster = resolver.invoke("cubism.editor-model.writable-image.j-buffered-image", nativeImage);
            // The raster must be a BufferedImage whose size matches the width and height the
            // resource reported.
            if (!(rawRaster instanceof BufferedImage raster) || raster.getWidth() != width || raster.getHeight() != height) {
                throw new IllegalStateException("Official texture raster dimensions differ from its resource.");
            }
            textures.add(new CubismExportTexture(width, height,
                    raster.getRGB(0, 0, width, height, null, 0, width)));
        }
        return new CubismMocExport(moc, textures, settings);
    }

    private static int dimension(Object value) {
        // A dimension must be an Integer from 1 to 8192.
        if (!(value instanceof Integer size) || size < 1 || size > 8192) {
            throw new IllegalStateException("Official texture dimension is invalid.");
        }
        return size;
    }

    private static List<?> snapshot(Object value) {
        if (!(value instanceof List<?> list)) throw new IllegalStateException("Native model list is unavailable.");
        return new ArrayList<>(list);
    }

    /**
     * Lists match only when they have the same length and the same object at each position.
     */
    private static boolean sameIdentities(List<?> left, List<?> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) if (left.get(i) != right.get(i)) return false;
        return true;
    }
}
