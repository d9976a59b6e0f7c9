/*
 * Rewrites drawNormalPoint in the warp draw class so that, once the outside-of-parent normal
 * points are disabled, it also disables the outside selection points and returns. The constructor
 * captures the reviewed method shape from reference bytes. Each `transform` call for the owner
 * class checks the loader, the code source and that the loaded method shape equals the reviewed
 * one, then rewrites the class with ASM. Any refusal or error is stored in `failure` and the class
 * is left as loaded by returning null. A successful rewrite bumps `matches` and `sites`, which
 * callers read through the getters.
 */
package dev.calnolix.adapter.cubism.optimization.warpdraw;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.HostCodeSource;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Objects;

public final class WarpNormalPointElisionTransformer implements ClassFileTransformer {
    /**
     * Only one drawNormalPoint can carry this name and descriptor, and the method visitor injects
     * at most once, so the count is 0 or 1 and this check in effect rejects a missing anchor.
     */
    private static final int EXPECTED_SITES = 1;

    private final ClassLoader loader;
    private final Path artifact;
    private final List<String> methodShape;

    /**
     * Latest refusal reason, null until one happens; each later failure overwrites it, and
     * volatile lets readers on other threads see the newest write.
     */
    private volatile String failure;
    /**
     * Number of times the owner class was rewritten and returned.
     */
    private volatile int matches;
    /**
     * Total injected sites across those rewrites; with EXPECTED_SITES at 1 it moves in step with
     * matches.
     */
    private volatile int sites;

    public WarpNormalPointElisionTransformer(
        ClassLoader loader,
        Path artifact,
        byte[] reference,
        WarpNormalPointElisionTarget target
    ) {
        this.loader = Objects.requireNonNull(loader, "loader");
        // Stored absolute and normalized so the code-source comparison sees a single form of the
        // path.
        this.artifact = Objects.requireNonNull(artifact, "artifact")
            .toAbsolutePath()
            .normalize();
        Objects.requireNonNull(reference, "reference");
        Objects.requireNonNull(target, "target");
        // The reference bytes are read once here and only the resulting shape is kept, so the
        // array itself is not retained.
        this.methodShape = ReviewedMethodShape.read(
            reference,
            WarpNormalPointElisionTarget.OWNER,
            WarpNormalPointElisionTarget.DRAW_NORMAL_POINT_METHOD,
            WarpNormalPointElisionTarget.DRAW_NORMAL_POINT_DESCRIPTOR
        );
        // A null shape means the reference class lacks drawNormalPoint with this descriptor;
        // rejecting it here keeps transform from calling equals on null.
        if (methodShape == null) {
            throw new IllegalArgumentException("WarpDeformer_Draw.drawNormalPoint absent from reference");
        }
    }

    public String failure() {
        return failure;
    }

    public int matches() {
        return matches;
    }

    public int sites() {
        return sites;
    }

    @Override
    public byte[] transform(
        Module module,
        ClassLoader actualLoader,
        String name,
        Class<?> type,
        ProtectionDomain domain,
        byte[] bytes
    ) {
        // Null bytes or any other class name are not handled: returning null tells the
        // instrumentation API to keep the class unchanged, and no failure is recorded.
        if (bytes == null || !WarpNormalPointElisionTarget.OWNER.equals(name)) {
            return null;
        }
        // The right class name under a different loader instance or from a different location is a
        // copy that is not patched, and this is recorded as a failure.
        if (actualLoader != loader || !HostCodeSource.matchesArtifact(domain, artifact)) {
            failure = "unexpected loader or code source for " + name;
            return null;
        }
        // Any difference from the reviewed shape aborts the rewrite, including the method being
        // absent, since read then returns something that is not equal to a non-null shape.
        if (!methodShape.equals(ReviewedMethodShape.read(
            bytes,
            WarpNormalPointElisionTarget.OWNER,
            WarpNormalPointElisionTarget.DRAW_NORMAL_POINT_METHOD,
            WarpNormalPointElisionTarget.DRAW_NORMAL_POINT_DESCRIPTOR
        ))) {
            failure = "WarpDeformer_Draw.drawNormalPoint method shape mismatch";
            return null;
        }

        try {
            var reader = new ClassReader(bytes);
            // The inserted branch and early return need new stack map frames, so the writer comes
            // from HostClassWriters and is given the reader and the host loader.
            var writer = HostClassWriters.newFrameWriter(reader, loader);
            // A one-element array lets the anonymous visitor count sites in a value that is local
            // to this call.
            int[] localSites = {0};
            // EXPAND_FRAMES hands frames to the visitors in uncompressed form while the method
            // body is being rewritten.
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(
                    int access,
                    String methodName,
                    String descriptor,
                    String signature,
                    String[] exceptions
                ) {
                    MethodVisitor mv = super.visitMethod(
                        access,
                        methodName,
                        descriptor,
                        signature,
                        exceptions
                    );
                    // Only the method whose name and descriptor both match gets the wrapping
                    // visitor; every other method is copied through unchanged.
                    if (
                        WarpNormalPointElisionTarget.DRAW_NORMAL_POINT_METHOD.equals(methodName)
                            && WarpNormalPointElisionTarget.DRAW_NORMAL_POINT_DESCRIPTOR.equals(descriptor)
                    ) {
                        return wrapDrawNormalPoint(mv, localSites);
                    }
                    return mv;
                }
            }, ClassReader.EXPAND_FRAMES);
            // A count of zero means the anchor pattern was missing; the rewritten bytes are
            // discarded and the original class loads as is.
            if (localSites[0] != EXPECTED_SITES) {
                failure = "WarpDeformer_Draw site count mismatch: " + localSites[0];
                return null;
            }
            // The counters change only after the output bytes exist, so a failed rewrite never
            // counts as a match.
            byte[] output = writer.toByteArray();
            matches++;
            sites += localSites[0];
            return output;
        } catch (Exception | LinkageError rejected) {
            failure = rejected.toString();
            return null;
        }
    }

    /**
     * Matching works in two stages: first the developer-setting
     * getHighLightOutsideOfParentDeformer()Z call arms the visitor, then the next points-entity
     * setEnabled(Z) call becomes the site. For example, the sequence
     * getHighLightOutsideOfParentDeformer, then setEnabled, places the new block right after
     * setEnabled.
     */
    private static MethodVisitor wrapDrawNormalPoint(MethodVisitor downstream, int[] sites) {
        return new MethodVisitor(Opcodes.ASM9, downstream) {
            private boolean afterHighlightCheck;
            private boolean injected;

            @Override
            public void visitMethodInsn(
                int opcode,
                String owner,
                String name,
                String descriptor,
                boolean isInterface
            ) {
                // The original instruction is always forwarded first, so the injected block
                // follows it rather than replacing it.
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                if (
                    !injected
                        && opcode == Opcodes.INVOKEVIRTUAL
                        && WarpNormalPointElisionTarget.DEVELOPER_SETTING_OWNER.equals(owner)
                        && WarpNormalPointElisionTarget.HIGHLIGHT_OUTSIDE_METHOD.equals(name)
                        && WarpNormalPointElisionTarget.BOOLEAN_GETTER_DESCRIPTOR.equals(descriptor)
                ) {
                    // This only arms the second stage; a setEnabled seen before this getter does
                    // not count as a site.
                    afterHighlightCheck = true;
                    return;
                }

                if (
                    afterHighlightCheck
                        && !injected
                        && opcode == Opcodes.INVOKEVIRTUAL
                        && WarpNormalPointElisionTarget.SIMPLE_POINTS_OWNER.equals(owner)
                        && WarpNormalPointElisionTarget.SET_ENABLED_METHOD.equals(name)
                        && WarpNormalPointElisionTarget.SET_ENABLED_DESCRIPTOR.equals(descriptor)
                ) {
                    // Setting this before emitting means the block is inserted once per method,
                    // and later getter or setEnabled calls pass through untouched.
                    injected = true;
                    sites[0]++;
                    Label continueWhenEnabled = new Label();

                    // When the outside-of-parent normal points are disabled, disable the
                    // outside selection points as well and return early.
                    super.visitVarInsn(Opcodes.ALOAD, 0);
                    super.visitFieldInsn(
                        Opcodes.GETFIELD,
                        WarpNormalPointElisionTarget.OWNER,
                        WarpNormalPointElisionTarget.OUTSIDE_NORMAL_POINT_FIELD,
                        WarpNormalPointElisionTarget.SIMPLE_POINTS_DESCRIPTOR
                    );
                    super.visitMethodInsn(
                        Opcodes.INVOKEVIRTUAL,
                        WarpNormalPointElisionTarget.SIMPLE_POINTS_OWNER,
                        WarpNormalPointElisionTarget.GET_ENABLED_METHOD,
                        "()Z",
                        false
                    );
                    // IFNE skips the new block when getEnabled returned true, so the enabled path
                    // runs the original code unchanged.
                    super.visitJumpInsn(Opcodes.IFNE, continueWhenEnabled);
                    // Slot 0 holds this in an instance method, so both GETFIELDs read the current
                    // instance's fields.
                    super.visitVarInsn(Opcodes.ALOAD, 0);
                    super.visitFieldInsn(
                        Opcodes.GETFIELD,
                        WarpNormalPointElisionTarget.OWNER,
                        WarpNormalPointElisionTarget.OUTSIDE_SELECT_POINT_FIELD,
                        WarpNormalPointElisionTarget.SIMPLE_POINTS_DESCRIPTOR
                    );
                    super.visitInsn(Opcodes.ICONST_0);
                    super.visitMethodInsn(
                        Opcodes.INVOKEVIRTUAL,
                        WarpNormalPointElisionTarget.SIMPLE_POINTS_OWNER,
                        WarpNormalPointElisionTarget.SET_ENABLED_METHOD,
                        WarpNormalPointElisionTarget.SET_ENABLED_DESCRIPTOR,
                        false
                    );
                    // A plain RETURN fits the void descriptor; on this path every original
                    // instruction after the setEnabled site is skipped.
                    super.visitInsn(Opcodes.RETURN);
                    // The label lands on the instruction that originally followed setEnabled,
                    // which is where the enabled path resumes.
                    super.visitLabel(continueWhenEnabled);
                }
            }
        };
    }
}
