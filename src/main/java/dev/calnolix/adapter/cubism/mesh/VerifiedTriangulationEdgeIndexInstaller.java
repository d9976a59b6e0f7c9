/*
 * Installs a load-time bytecode transformer for the triangulation triangle-list class, but only
 * when neither that class nor the transformer's membership class has been loaded yet, and returns
 * an Installation handle. Every path reports a fixed code through FatalErrors.reportSafely and
 * yields a status. Declined handles carry no transformer, so their outcome queries answer NONE and
 * their diagnostics an empty string. The handle's close removes the transformer at most once, and
 * a testing entry runs a fresh transformer directly over supplied class bytes.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** 验证后的 {@code TriangleList} 边索引 transformer 安装门面。 */
public final class VerifiedTriangulationEdgeIndexInstaller {

    /** 目标类名，用于已加载检查和测试转换。 */
    private static final String TARGET_CLASS_NAME = "com.live2d.graphics3d.editableMesh.triangulation.TriangleList";

    private VerifiedTriangulationEdgeIndexInstaller() {
    }

    /** 安装结果状态。 */
    public enum Status {
        INSTALLED,
        TARGET_ALREADY_LOADED,
        INSTALL_FAILED,
        CLOSED
    }

    /** 原子单次关闭边界：只有第一个 {@link #close()} 调用可反注册。 */
    public static final class Installation implements AutoCloseable {
        private final Status status;
        private final Instrumentation instrumentation;
        private final TriangulationEdgeIndexTransformer transformer;
        /**
         * Live status: it starts as the constructor status and is swapped to CLOSED by close, and
         * status() reads this rather than the fixed field.
         */
        private final AtomicReference<Status> current;

        private Installation(Status status, Instrumentation instrumentation,
                             TriangulationEdgeIndexTransformer transformer) {
            this.status = status;
            this.instrumentation = instrumentation;
            this.transformer = transformer;
            this.current = new AtomicReference<>(status);
        }

        static Installation installed(Instrumentation instrumentation,
                                      TriangulationEdgeIndexTransformer transformer) {
            return new Installation(Status.INSTALLED, instrumentation, transformer);
        }

        static Installation declined(Status status) {
            // No instrumentation or transformer is kept, so the accessors fall back to NONE or an
            // empty string and close only records CLOSED.
            return new Installation(status, null, null);
        }

        public Status status() {
            return this.current.get();
        }

        public TriangulationEdgeIndexTransformer.Outcome transformOutcome() {
            return this.transformer == null
                    ? TriangulationEdgeIndexTransformer.Outcome.NONE
                    : this.transformer.outcome();
        }

        public String diagnostic() {
            return this.transformer == null ? "" : this.transformer.diagnostic();
        }

        public TriangulationEdgeIndexTransformer.Outcome membershipTransformOutcome() {
            return this.transformer == null
                    ? TriangulationEdgeIndexTransformer.Outcome.NONE
                    : this.transformer.membershipOutcome();
        }

        public String membershipDiagnostic() {
            return this.transformer == null ? "" : this.transformer.membershipDiagnostic();
        }

        public TriangulationEdgeIndexTransformer.Outcome freshEdgeTransformOutcome() {
            return this.transformer == null
                    ? TriangulationEdgeIndexTransformer.Outcome.NONE
                    : this.transformer.freshEdgeOutcome();
        }

        public String freshEdgeDiagnostic() {
            return this.transformer == null ? "" : this.transformer.freshEdgeDiagnostic();
        }

        public TriangulationEdgeIndexTransformer.Outcome lazyEdgeTransformOutcome() {
            return this.transformer == null
                    ? TriangulationEdgeIndexTransformer.Outcome.NONE
                    : this.transformer.lazyEdgeOutcome();
        }

        public String lazyEdgeDiagnostic() {
            return this.transformer == null ? "" : this.transformer.lazyEdgeDiagnostic();
        }

        @Override
        public void close() {
            // getAndSet lets just one caller observe INSTALLED; with two concurrent closes the
            // second sees CLOSED and returns without a second removal.
            Status previous = this.current.getAndSet(Status.CLOSED);
            if (previous != Status.INSTALLED || this.instrumentation == null || this.transformer == null) {
                return;
            }
            try {
                this.instrumentation.removeTransformer(this.transformer);
            } catch (RuntimeException ignored) {
                // 移除失败时忽略；上面的状态已经记录 CLOSED。
            }
        }
    }

    /** 安装单次 transformer；任何失败都返回已拒绝的安装状态。 */
    public static Installation install(Instrumentation instrumentation, Consumer<String> diagnostic) {
        // Both arguments are required, and a null fails immediately, before any class scan or
        // diagnostic.
        Objects.requireNonNull(instrumentation, "instrumentation");
        Objects.requireNonNull(diagnostic, "diagnostic");
        // Checked before the transformer exists because it is registered without retransformation,
        // so a class already defined would never pass through it.
        if (targetAlreadyLoaded(instrumentation)) {
            FatalErrors.reportSafely(diagnostic,
                    "TRIANGULATION_EDGE_INDEX_TARGET_ALREADY_LOADED");
            return Installation.declined(Status.TARGET_ALREADY_LOADED);
        }
        TriangulationEdgeIndexTransformer transformer = new TriangulationEdgeIndexTransformer(
                code -> FatalErrors.reportSafely(diagnostic, code),
                TriangulationDefinitionLifecycle.ownedBy(instrumentation));
        try {
            // Passing false registers it as not retransform-capable, so only classes defined after
            // this call are offered to it.
            instrumentation.addTransformer(transformer, false);
            FatalErrors.reportSafely(diagnostic,
                    "TRIANGULATION_EDGE_INDEX_INSTALLED");
            return Installation.installed(instrumentation, transformer);
        } catch (RuntimeException failure) {
            FatalErrors.reportSafely(diagnostic,
                    "TRIANGULATION_EDGE_INDEX_INSTALL_FAILED");
            return Installation.declined(Status.INSTALL_FAILED);
        }
    }

    private static boolean targetAlreadyLoaded(Instrumentation instrumentation) {
        try {
            // Scans every loaded class, and a match on either the target name or the membership
            // class name declines installation.
            for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
                if (TARGET_CLASS_NAME.equals(loaded.getName())
                        || TriangulationEdgeIndexTransformer.MEMBERSHIP_CLASS_NAME
                        .equals(loaded.getName())) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException uncertain) {
            // 无法证明首次加载，不能安全安装延迟 transformer。
            return true;
        }
    }

    /**
     * Runs a transformer built with its no-argument constructor over the given bytes as the target
     * class, using the slash-separated internal name the transformer API takes and null for the
     * loader and the redefined class.
     */
    public static byte[] transformForTesting(byte[] classFileBuffer, ProtectionDomain domain) {
        return new TriangulationEdgeIndexTransformer().transform(null,
                TARGET_CLASS_NAME.replace('.', '/'), null, domain, classFileBuffer);
    }
}
