/*
 * Rewrites one host view class so that its input method starts with a call to the symmetry bridge.
 * transform matches the profile's view class and weave rewrites the bytes with ASM; a successful
 * weave marks NativeWarpAltMirrorBridge installed. composedInputIngressShape runs the same weave
 * on given bytes and reads back the resulting method shape.
 */
package dev.calnolix.adapter.cubism.warpalt;

import dev.calnolix.adapter.cubism.optimization.HostClassWriters;
import dev.calnolix.adapter.cubism.optimization.ReviewedMethodShape;
import dev.calnolix.agent.shaded.asm.ClassReader;
import dev.calnolix.agent.shaded.asm.ClassVisitor;
import dev.calnolix.agent.shaded.asm.ClassWriter;
import dev.calnolix.agent.shaded.asm.Label;
import dev.calnolix.agent.shaded.asm.MethodVisitor;
import dev.calnolix.agent.shaded.asm.Opcodes;
import dev.calnolix.agent.shaded.asm.Type;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Objects;

/**
 * Weaves the warp alt-mirror input ingress into the editor's view: the input method first asks
 * {@link NativeArtMeshSymmetryBridge#input(Object, Object)} whether the mirror gizmo claimed the
 * event, and returns at once when it did. Other optimizations that rewrite the same method accept
 * the woven shape this produces.
 */
public final class WarpAltMirrorNativeMethodTransformer implements ClassFileTransformer {
    private static final String BRIDGE = Type.getInternalName(NativeArtMeshSymmetryBridge.class);
    /**
     * The bridge's input takes two Object parameters, the view and the event, and returns a
     * boolean.
     */
    private static final String INPUT_DESCRIPTOR = "(Ljava/lang/Object;Ljava/lang/Object;)Z";

    private final WarpAltMirrorHostProfile profile;

    public WarpAltMirrorNativeMethodTransformer(WarpAltMirrorHostProfile profile) {
        this.profile = Objects.requireNonNull(profile, "profile");
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // className arrives as an internal name, so viewOwner is compared in that form; any other
        // class gets null and keeps its bytes.
        if (!profile.viewOwner().equals(className)) {
            return null;
        }
        byte[] woven = weave(profile, classfileBuffer, loader);
        // The bridge is marked installed only when a matching method was found and rewritten.
        if (woven != null) {
            NativeWarpAltMirrorBridge.markInstalled();
        }
        return woven;
    }

    /** The shape of the input method once the ingress is woven into the reference bytes. */
    public static List<String> composedInputIngressShape(WarpAltMirrorHostProfile profile, byte[] viewReference,
            ClassLoader loader) {
        byte[] woven = weave(profile, viewReference, loader);
        return woven == null ? null : ReviewedMethodShape.read(
                woven, profile.viewOwner(), profile.inputMethod(), profile.inputDescriptor());
    }

    /**
     * Null when the class has no input method of the profile's descriptor, or the method is
     * static or takes no event.
     */
    static byte[] weave(WarpAltMirrorHostProfile profile, byte[] classFile, ClassLoader loader) {
        Type[] arguments = Type.getArgumentTypes(profile.inputDescriptor());
        Type returned = Type.getReturnType(profile.inputDescriptor());
        // The descriptor is checked before the class is read. The event must be an object
        // reference, so it sits in slot 1 and loads with ALOAD, and the early return below only
        // finishes void or boolean methods. An array parameter does not count as an object here.
        if (arguments.length == 0 || arguments[0].getSort() != Type.OBJECT
                || (returned.getSort() != Type.VOID && returned.getSort() != Type.BOOLEAN)) {
            return null;
        }
        ClassReader reader = new ClassReader(classFile);
        ClassWriter writer = HostClassWriters.newFrameWriter(reader, loader);
        // A one-element array lets the anonymous visitor record a match through an effectively
        // final variable.
        boolean[] woven = new boolean[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                    String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Static methods have no this in slot 0, so they are skipped together with every
                // other name or descriptor.
                if ((access & Opcodes.ACC_STATIC) != 0 || !profile.inputMethod().equals(name)
                        || !profile.inputDescriptor().equals(descriptor)) {
                    return visitor;
                }
                woven[0] = true;
                return new MethodVisitor(Opcodes.ASM9, visitor) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        // The inserted prologue calls input(this, event). IFEQ jumps to proceed
                        // when it returns false (0), and the original body runs unchanged. When it
                        // returns true the method ends at once, returning true from a boolean
                        // method or nothing from a void one.
                        Label proceed = new Label();
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "input", INPUT_DESCRIPTOR, false);
                        super.visitJumpInsn(Opcodes.IFEQ, proceed);
                        if (returned.getSort() == Type.BOOLEAN) {
                            super.visitInsn(Opcodes.ICONST_1);
                            super.visitInsn(Opcodes.IRETURN);
                        } else {
                            super.visitInsn(Opcodes.RETURN);
                        }
                        super.visitLabel(proceed);
                    }
                };
            }
        }, 0);
        // Bytes come back only when a matching method was visited; otherwise the result is null
        // and the written output is discarded.
        return woven[0] ? writer.toByteArray() : null;
    }
}
