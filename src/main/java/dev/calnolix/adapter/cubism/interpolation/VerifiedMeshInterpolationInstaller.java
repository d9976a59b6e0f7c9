/*
 * Registers a class-file transformer through an agent's Instrumentation and sets static switches
 * on three bridge classes, which the rewritten code can read. A process-wide flag allows only one
 * active installation. install returns null when another installation is live, when both
 * optimizations are off, when a target class is already loaded, or when setup throws. In each of
 * these cases it clears the flag and, on a setup failure, resets every switch. On success it
 * returns an Installation, and closing that Installation resets the switches, removes the
 * transformer and frees the flag so a later install can succeed.
 */
package dev.calnolix.adapter.cubism.interpolation;

import java.lang.instrument.Instrumentation;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Installs the verified mesh-interpolation patch.
 * At most one installation may be active in the process.
 */
public final class VerifiedMeshInterpolationInstaller {
    /**
     * Set by the compareAndSet in install and cleared on every refusal, on rollback and in close,
     * so at most one Installation is live at a time.
     */
    private static final AtomicBoolean OWNED = new AtomicBoolean();

    private VerifiedMeshInterpolationInstaller() {
    }

    public static final class Installation implements AutoCloseable {
        private final Instrumentation instrumentation;
        private final MeshInterpolationTransformer transformer;
        /**
         * Guards close so that only the first call resets switches and frees OWNED. Without it, a
         * repeated close could clear OWNED while a later installation holds it.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        Installation(Instrumentation instrumentation, MeshInterpolationTransformer transformer) {
            this.instrumentation = instrumentation;
            this.transformer = transformer;
        }

        public boolean patched() {
            return transformer.patched();
        }

        public boolean serializationPatched() {
            return transformer.serializationPatched();
        }

        @Override
        public void close() {
            // Second and later calls do nothing.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            NativeMeshInterpolationBridge.enabled(false);
            NativeMeshInterpolationBridge.coefficientDefault(false);
            DerivedCacheSerializationBridge.enabled(false);
            DerivedCacheSerializationBridge.ready(false);
            DerivedCacheSerializationBridge.modelRootOnly(false);
            DerivedCacheSerializationBridge.gridEnabled(false);
            NativeXmlStreamingBridge.enabled(false);
            // The finally block frees OWNED even when removeTransformer throws, so a failed
            // removal cannot block every future install.
            try {
                instrumentation.removeTransformer(transformer);
            } catch (RuntimeException ignored) {
                // The switches above are already off.
            } finally {
                OWNED.set(false);
            }
        }
    }

    /**
     * Default entry point: interpolation is on, serialization is on only if that system property
     * is "true", and product mode is off. Grid projection and streaming therefore follow their own
     * properties, and model-root-only and coefficientDefault stay false.
     */
    public static Installation install(Instrumentation instrumentation, Consumer<String> diagnostic) {
        return install(instrumentation, diagnostic, true,
                Boolean.getBoolean("calnolix.meshInterpolation.serializationProjection"),
                false);
    }

    /** Installs the chosen optimizations in product mode. */
    public static Installation install(
            Instrumentation instrumentation,
            Consumer<String> diagnostic,
            boolean interpolationOptimization,
            boolean serializationOptimization) {
        // Product mode turns on coefficientDefault (with interpolation) and model-root-only. With
        // serialization on, it also turns on grid projection and XML streaming without reading
        // their system properties.
        return install(instrumentation, diagnostic, interpolationOptimization, serializationOptimization, true);
    }

    private static Installation install(
            Instrumentation instrumentation,
            Consumer<String> diagnostic,
            boolean interpolationOptimization,
            boolean serializationOptimization,
            boolean productMode) {
        Objects.requireNonNull(instrumentation);
        Objects.requireNonNull(diagnostic);
        // Ownership is claimed first. If a live installation holds the flag, this returns null and
        // touches no switch.
        if (!OWNED.compareAndSet(false, true)) {
            return null;
        }
        // With nothing to patch, the claim is released at once.
        if (!interpolationOptimization && !serializationOptimization) {
            OWNED.set(false);
            return null;
        }
        MeshInterpolationTransformer transformer =
                new MeshInterpolationTransformer(diagnostic, serializationOptimization, interpolationOptimization);
        boolean registered = false;
        try {
            // The transformer is added as non-retransforming, so a target class that is already
            // defined would never pass through it. Finding one refuses the whole installation.
            for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
                if ((interpolationOptimization && loaded.getName().equals(
                        "com.live2d.cubism.doc.model.interpolator.extendedInterpolation.CExtendedInterpolationExtension"))
                        || (serializationOptimization && (loaded.getName().equals(
                        "com/live2d/serialize/UUSerialize".replace('/', '.'))
                        || loaded.getName().equals(
                        "com/live2d/serialize/impl/PropertySet".replace('/', '.'))))) {
                    // A target class is already loaded and cannot be patched
                    // any more, so refuse the installation.
                    OWNED.set(false);
                    return null;
                }
            }
            // Not retransformation-capable: only classes defined from now on
            // pass through the transformer.
            instrumentation.addTransformer(transformer, false);
            // Records that the transformer was added, so the rollback knows it must remove it.
            registered = true;
            NativeMeshInterpolationBridge.enabled(interpolationOptimization);
            NativeMeshInterpolationBridge.coefficientDefault(productMode && interpolationOptimization);
            // ready starts false on every install; no code here sets it true.
            DerivedCacheSerializationBridge.ready(false);
            DerivedCacheSerializationBridge.modelRootOnly(productMode);
            DerivedCacheSerializationBridge.enabled(serializationOptimization);
            // Product mode enables the Grid projection; otherwise a system
            // property opts in.
            DerivedCacheSerializationBridge.gridEnabled(serializationOptimization && (productMode
                    || Boolean.getBoolean("calnolix.meshInterpolation.serializationGridProjection")));
            // Product mode enables XML streaming; otherwise a system property
            // opts in.
            NativeXmlStreamingBridge.enabled(serializationOptimization && (productMode
                    || Boolean.getBoolean("calnolix.meshInterpolation.serializationStreaming")));
            return new Installation(instrumentation, transformer);
        } catch (RuntimeException | LinkageError failure) {
            // This rollback resets the same switches as close and frees the claim, leaving the
            // process as if install had not run. LinkageError is caught too, for a bridge class
            // that fails to load or initialize.
            if (registered) {
                try {
                    instrumentation.removeTransformer(transformer);
                } catch (RuntimeException ignored) {
                    // The switches below still disable every hook.
                }
            }
            NativeMeshInterpolationBridge.enabled(false);
            NativeMeshInterpolationBridge.coefficientDefault(false);
            DerivedCacheSerializationBridge.enabled(false);
            DerivedCacheSerializationBridge.ready(false);
            DerivedCacheSerializationBridge.modelRootOnly(false);
            DerivedCacheSerializationBridge.gridEnabled(false);
            NativeXmlStreamingBridge.enabled(false);
            OWNED.set(false);
            return null;
        }
    }
}
